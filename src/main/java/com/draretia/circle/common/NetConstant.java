/*
 * Holds, as fixed strings, the request addresses the app's network code uses. Most are built by
 * concatenation from IP through DOMAIN, and a second layer is built from DOMAIN_TIAN_DAI, so the
 * host and context path are set in one place. A few values hold only a path with no scheme or
 * host, and a few name another host outright and do not follow IP. Every field is a static final
 * String set from constant expressions, so the compiler inlines the values into code that reads
 * them, and that code has to be recompiled when a value here changes.
 */
package com.draretia.circle.common;

public class NetConstant {
    public static final String IP = "www.circle-portal.example";
    public static final String DOMAIN = "https://" + IP + "/Circle";
    public static final String RETRIEVE_PWD = DOMAIN + "/mobile/verification_code.jspx"; // 找回密码：验证用户
    public static final String URL_GET_USER_INFO = DOMAIN + "/mobile/member/userinfo2.jspx"; // 获取用户信息
    public static final String USER_INFO_UPDATE = DOMAIN + "/mobile/member/userinfo_update2.jspx";
    /**
     * Uses a host of its own and carries its key in the query string, so changing IP or DOMAIN
     * does not move it.
     */
    public static final String WEATHER_ICON_URL = "http://api.avatardata.cn/WeatherWord/IconList?key=YOUR_AVATARDATA_KEY";
    /**
     * Already has a query part, so any further parameter has to be joined with "&" rather than
     * "?".
     */
    public static final String URL_LOGIN = DOMAIN + "/login.jspx?returnUrl=mobile";
    /**
     * Ends with an empty city parameter, so text appended here becomes its value; nothing in the
     * concatenation encodes that text.
     */
    public static final String WEATHER_URL = DOMAIN
            + "/mobile/get_weather.jhtml?city=";
    public static final String NEWS = DOMAIN
            + "/mobile/news/queryNewsList.jhtml";
    /**
     * Ends in "id=" like NOTIFICATION_DETAIL, and both sit under "/front" while their list
     * endpoints NEWS and NOTI sit under "/mobile".
     */
    public static final String NEWS_DETAIL = DOMAIN
            + "/front/news/queryMobileContent.jhtml?id=";
    public static final String NOTI = DOMAIN
            + "/mobile/notice/queryNoticeList.jhtml";
    public static final String NOTIFICATION_DETAIL = DOMAIN
            + "/front/notice/queryMobileContent.jhtml?id=";
    public static final String SUBMIT_USER_OPINION = DOMAIN
            + "/mobile/member/commit_feedback.jspx";
    public static final String GET_PUBLIC_MESSAGE = DOMAIN
            + "/mobile/member/get_feedback_list.jspx";
    public static final String GET_MY_MESSAGE = DOMAIN
            + "/mobile/member/get_my_feedback_list.jspx";
    public static final String GET_NEWS_NOTI = DOMAIN + "/mobile/news.jhtml"; // 最新动态
    public static final String GET_SHANGMAO_NOTI = DOMAIN
            + "/mobile/news_business.jspx"; // 商贸动态
    public static final String DOWNLOAD = DOMAIN + "/mobile/app_address.jhtml"; // 下载地址
    public static final String UPDATE_VERSION = DOMAIN + "/mobile/member/update_apk.jhtml";
    public static final String SEARCH = DOMAIN + "/mobile/search.jhtml";
    public static final String UPLOAD_APPLY_COMMENT = DOMAIN
            + "/mobile/member/content_update.jhtml";
    // 找回密码第二步
    public static final String RESET_PASSWORD = DOMAIN
            + "/memberMobile/resetCheckPwd.jspx";
    /**
     * Sits under "/memberMobile" like RESET_PASSWORD, RESET_SUBMIT and REGISTER, while
     * RETRIEVE_PWD sits under "/mobile", so the two retrieve-password entries are separate
     * endpoints.
     */
    public static final String RETRI_PWD = DOMAIN
            + "/memberMobile/forgotPassword.jhtml"; // 找回密码
    // 找回密码第三步
    public static final String RESET_SUBMIT = DOMAIN
            + "/memberMobile/resetSavePwd.jspx"; // 保存密码
    /**
     * Holds only a path with no scheme or host, as do OPEN_ACCOUNT, ACCOUNT_MANAGER and
     * GRC_FINANCE_URL; all four start with the "/i2dbank-portal4h" segment also seen in
     * IS_OR_NOT_OPEN.
     */
    public static final String GET_SIGN_TIME = "/i2dbank-portal4h/thirdcust/getSignTime.jhtml"; // 签名
    // 注册
    public static final String REGISTER = DOMAIN
            + "/memberMobile/doRegister.jhtml";

    // 获取验证码
    public static final String GET_CODE = DOMAIN
            + "/common/sms/sendRegisterMsg.jhtml";
    /**
     * Differs from GET_CODE only in the last path segment; both sit under "/common/sms".
     */
    public static final String GET_FORGET_PWD_CODE = DOMAIN
            + "/common/sms/sendForgetPwdMsg.jhtml";
    public static final String OPEN_ACCOUNT = "/i2dbank-portal4h/account/openAccountPrompt.jhtml";
    // 注销账户
    public static final String LOGOUT = DOMAIN + "/mobile/member/logout.jspx";
    public static final String UP_LOAD_APPLY = DOMAIN
            + "/mobile/o_upload_attachment.jhtml";
    public static final String DELETE_ATTACH = DOMAIN + "/member/attachmentdelete.jspx";
    public static final String ACCOUNT_MANAGER = "/i2dbank-portal4h/acctmanage/eAcctHome.jhtml";
    // 天贷通用请求地址
    public static final String DOMAIN_TIAN_DAI = DOMAIN + "/mobile/member/pay/";

    /**
     * Goes through "/mobile/member/workflow/" like the lookups and task endpoints below it, while
     * UP_LOAD_APPLY, which UpLoadManager posts attachments to, sits directly under "/mobile".
     */
    public static final String UP_LOAD_APPLY_NEW = DOMAIN + "/mobile/member/workflow/save_apply2.jspx";

    /**
     * This and the next five entries differ only in the name before "_type.jspx", all under the
     * same workflow path.
     */
    public static final String SHESHI_BAOXIU_XIALA = DOMAIN + "/mobile/member/workflow/ssbx_type.jspx";
    public static final String YOUCHANG_DATA = DOMAIN + "/mobile/member/workflow/ycfw_type.jspx";
    public static final String ZHAOSHANG_DATA = DOMAIN + "/mobile/member/workflow/zsfw_type.jspx";
    public static final String KAIPU_DATA = DOMAIN + "/mobile/member/workflow/kpqj_type.jspx";
    public static final String ZULIN_DATA = DOMAIN + "/mobile/member/workflow/zljyfw_type.jspx";
    public static final String ADVISE_COMPLANIN_DATA = DOMAIN + "/mobile/member/workflow/tsjy_type.jspx";
    public static final String GET_NOTICE_TODO = DOMAIN + "/mobile/member/workflow/all_task_notice_list.jspx";
    public static final String ZX_APPLY_DETAIL = DOMAIN + "/mobile/member/workflow/apply_detail.jspx";
    public static final String ZX_DETAIL_FINISH = DOMAIN + "/mobile/member/workflow/deal_apply2.jspx";
    // 投诉
    public static final String COMMIT_COMPLAIN = DOMAIN + "/mobile/member/tenement_save.jspx";
    /**
     * Shares the "tenement_" prefix with COMMIT_COMPLAIN; update and delete end in ".jhtml" while
     * save and list end in ".jspx", so the extension cannot be derived from the action.
     */
    public static final String GET_COMPLAIN_LIST = DOMAIN + "/mobile/member/tenement_list.jspx";
    public static final String UPDATE_COMPLAIN = DOMAIN + "/mobile/member/tenement_update.jhtml";
    public static final String DELETE_COMPLAIN = DOMAIN + "/mobile/member/tenement_delete.jhtml";
    /**
     * 销售管理
     */
    // 商户信息
    public static final String UPDATE_STOP_BUSY = DOMAIN + "/mobile/contribute_update.jspx";
    /**
     * The store and monitor entries from here to SAVE_MONITOR sit directly under "/mobile", while
     * GET_MONITOR_LIST adds a "/member" segment.
     */
    public static final String UPDATE_BUSINESSMAN_INFO = DOMAIN + "/mobile/store_update.jspx";
    public static final String UPDATE_STORE_IMG = DOMAIN + "/mobile/storefront_update.jspx";
    public static final String GET_STOP_BUSY = DOMAIN + "/mobile/close_down.jspx";
    public static final String SHOW_STORE_INFO = DOMAIN + "/mobile/store_list.jspx";
    // 监控
    public static final String MONITOR_UPDATE = DOMAIN + "/mobile/monitor_update.jspx";
    public static final String GET_MONITOR_ALARM_LIST = DOMAIN + "/mobile/monitorAlarm_list.jspx";
    public static final String MONITOR_DELETE = DOMAIN + "/mobile/monitor_delete.jspx";
    public static final String SAVE_MONITOR = DOMAIN + "/mobile/monitor_save.jspx";
    public static final String GET_MONITOR_LIST = DOMAIN + "/mobile/member/monitor_list.jspx";
    // 转让
    public static final String GET_STORE_LIST = DOMAIN + "/mobile/member/storefront_list.jspx";
    public static final String COMMIT_APPLY = DOMAIN + "/mobile/member/contribute_save.jspx";
    public static final String SUBMIT_SUBLET = DOMAIN + "/mobile/member/setSublet.jspx";
    public static final String RELIEVE = DOMAIN + "/mobile/member/sublet_abate.jspx";
    public static final String GET_APPLY_LIST = DOMAIN + "/mobile/member/contribute_list.jspx";
    //申请列表  新接口
    public static final String GET_APPLY_LIST_NEW = DOMAIN + "/mobile/member/workflow/apply_list.jspx";

    // 托管
    public static final String VERIFY_OLD_PHONE = DOMAIN + "/mobile/member/proof_old_phone_randcode.jspx";
    /**
     * The four phone entries in this group all sit under "/mobile/member"; VERIFY_NEW_PHONE points
     * at "modify_phone", not at a name matching its field.
     */
    public static final String GET_OLD_PHONE_CODE = DOMAIN + "/mobile/member/get_old_phone_randcode.jspx";
    public static final String GET_NEW_PHONE_CODE = DOMAIN + "/mobile/member/get_new_phone_randcode.jspx";
    public static final String VERIFY_NEW_PHONE = DOMAIN + "/mobile/member/modify_phone.jspx";

    /**
     * 招商系统
     */
    public static final String COMMIT_CHAT = DOMAIN + "/mobile/commit_chat.jspx";
    /**
     * The chat and merchant entries in this group sit directly under "/mobile" with no "/member"
     * segment.
     */
    public static final String GET_TOPIC_ID = DOMAIN + "/mobile/topic_id.jspx";
    public static final String GET_CONVERSATIONS_LIST = DOMAIN + "/mobile/getConversationList.jspx";
    public static final String PUSH_MESSAGE = DOMAIN + "/mobile/pushMessage_list.jspx";
    public static final String SEARCH_MERCHANT = DOMAIN + "/mobile/getMerchantList.jspx";
    public static final String GETFRIENDS_CHAT = DOMAIN + "/mobile/getFriendList.jspx";
    public static final String ENCRYPT_PROTOCOL = DOMAIN + "/mobile/getEncryptProtocol.jspx";
    /**
     * 工作流
     */
    // 基础数据提交
    public static final String DATA_SUBMISSION = DOMAIN_TIAN_DAI + "data_submission.jspx";
    // 基础数据更新
    public static final String DATA_UPDATE = DOMAIN_TIAN_DAI + "data_update.jspx";
    /**
     * Joined to DOMAIN_TIAN_DAI, which ends in "/", so the suffix has no leading slash; with
     * DOMAIN as d this gives d + "/mobile/member/pay/transaction_record.jspx".
     */
    public static final String TRANS_RECORD = DOMAIN_TIAN_DAI
            + "transaction_record.jspx";
    public static final String TRANS_HISTORY = DOMAIN_TIAN_DAI
            + "hist_transaction_record.jspx";
    /**
     * Sits under "/mobile/payment", outside the DOMAIN_TIAN_DAI path, as does GET_SECRET_STRING.
     */
    public static final String ALREADY_OPEN_GET = DOMAIN + "/mobile/payment/pay.jspx";
    public static final String ERWEIMA_URL = DOMAIN_TIAN_DAI
            + "qr_code_url.jspx";
    public static final String GET_STORE_MALL = DOMAIN + "/mobile/member/workflow/mall_stores.jspx";
    public static final String LOGISTICS_LIST = DOMAIN + "/mobile/logistics_list.jspx";

    /**
     * Scheme and host without "/Circle", so a path appended here resolves from the host root
     * rather than under DOMAIN.
     */
    public static final String PICTURE_URL = "https://" + IP;

    public static final String BANK_LIST = DOMAIN_TIAN_DAI + "bank_list.jspx";
    public static final String GET_PAY_LIST = DOMAIN + "/mobile/member/payment_list.jspx";
    public static final String PAY_DETAIL = DOMAIN + "/mobile/member/payment_detail.jspx";
    public static final String IS_AUTHEN = DOMAIN_TIAN_DAI + "auth_status_query.jspx";
    public static final String GET_SHIMIN_CODE = DOMAIN_TIAN_DAI + "auth_randcode.jspx";
    /**
     * Spelled out, yet equal to DOMAIN_TIAN_DAI + "valid_auth_randcode.jspx" as the other
     * constants stand; it follows a change of IP but not an edit to the "/Circle" or pay path in
     * DOMAIN or DOMAIN_TIAN_DAI.
     */
    public static final String VALID_AUTH_RANDCODE = "https://" + IP + "/Circle/mobile/member/pay/valid_auth_randcode.jspx";
    public static final String WALLET_INFO = DOMAIN_TIAN_DAI + "wallet_info.jspx";
    public static final String MY_POS_LIST = DOMAIN_TIAN_DAI + "my_pos_list.jspx";
    public static final String WALLET_INFO_RECORD = DOMAIN_TIAN_DAI
            + "wallet_info_record.jspx";
    public static final String GRC_FINANCE_URL = "/i2dbank-portal4h/custom/wallet.jhtml";
    /**
     * Shares its last name with IS_OR_NOT_OPEN but sits on DOMAIN under "/mobile/payment" and ends
     * in ".jspx".
     */
    public static final String GET_SECRET_STRING =
             DOMAIN + "/mobile/payment/queryOpenAccountStatus.jspx";
    /**
     * A full address on a host of its own, independent of IP; its scheme and host equal GRC_HTTP.
     */
    public static final String IS_OR_NOT_OPEN = "https://direct.lorratia.com/i2dbank-portal4h/account/queryOpenAccountStatus.jhtml";
    /**
     * Scheme and host with no trailing slash, so a path starting with "/" such as GET_SIGN_TIME or
     * GRC_FINANCE_URL appended here gives a URL of the same shape as IS_OR_NOT_OPEN.
     */
    public static final String GRC_HTTP = "https://direct.lorratia.com";

    //招商获取交易金额
    public static final String GET_TN = DOMAIN + "/circle/get_paytn.jspx";
}
