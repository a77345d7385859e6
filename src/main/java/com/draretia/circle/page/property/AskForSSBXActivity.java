/*
 * Runs a facility-repair request form. onCreate fills the phone field from the cached user and
 * binds three spinners to lists loaded over HTTP: malls, each with its stores, and repair-type
 * phrases. It also binds a photo grid to the static Bimp.drr path list. Spinner selections are
 * kept as index fields, which are read only when the commit button passes validation and upload
 * sends the request. Pictures come back through onActivityResult and refresh the grid through the
 * Handler, and onDestroy clears the shared Bimp data. A respCode of "-1" from either POST triggers
 * DownloadUtils.secretLogin and a repeat of the same request.
 */
package com.draretia.circle.page.property;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.BaoXiuEntity;
import com.draretia.circle.entity.ResponseList;
import com.draretia.circle.entity.StoreDetail;
import com.draretia.circle.entity.StoreMall;
import com.draretia.circle.entity.User;
import com.draretia.circle.library.takepicture.Bimp;
import com.draretia.circle.library.takepicture.ChoosePicActivity;
import com.draretia.circle.library.takepicture.GridAddAdapter;
import com.draretia.circle.library.takepicture.PhotoActivity;
import com.draretia.circle.page.mine.CacheHelper;
import com.draretia.circle.util.CameraUtils;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemSelected;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/** 请求报修 */
public class AskForSSBXActivity extends BaseActivity {
    /**
     * Repair-type spinner; its index goes into codePosition, which upload uses to pick the
     * BaoXiuEntity whose code and name are sent.
     */
    @ViewInject(R.id.spinner)
    private Spinner spinner;
    @ViewInject(R.id.et_phone)
    private EditText et_phone;
    @ViewInject(R.id.et_content)
    private EditText et_content;
    @ViewInject(R.id.commit_btn)
    private TextView commit_btn;
    @ViewInject(R.id.spinnerLayout)
    private LinearLayout spinnerLayout;
    @ViewInject(R.id.title)
    private TextView title;

    /**
     * Store spinner; its rows are replaced from the chosen mall's stores whenever mall_spinner
     * reports a selection.
     */
    @ViewInject(R.id.store_spinner)
    private Spinner store_spinner;
    /**
     * Cleared and refilled in place rather than reassigned, so storeAdapter keeps pointing at the
     * same list.
     */
    private List<StoreDetail> storeTextlist;// 店铺集合
    private CommonAdapter<StoreDetail> storeAdapter;

    @ViewInject(R.id.mall_spinner)
    private Spinner mall_spinner;
    /**
     * Filled by getStoreData; each StoreMall carries the stores copied into storeTextlist on
     * selection.
     */
    private List<StoreMall> malllist;// 商城集合
    private CommonAdapter<StoreMall> mallAdapter;

    /**
     * Filled by getCommonXialaData; saveOrcommit refuses to submit while it is empty.
     */
    private List<BaoXiuEntity> commonlist;// 常用语集合
    private CommonAdapter<BaoXiuEntity> commonAdapter;
    /**
     * Non-cancelable dialog shown on commit; it is dismissed on every validation failure and in
     * both upload callbacks.
     */
    private Dialog dialog;

    /**
     * Cursor range captured in afterTextChanged, used to delete the character that pushed the
     * content past 150.
     */
    private int editStart; // 记录光标的位置
    private int editEnd;

    /**
     * All three start at 0 and are used as list indices in upload, which is reached only after
     * saveOrcommit has checked that the three lists are non-empty.
     */
    private int codePosition; // 常用语选中的位置
    private int storePosition; // 选中的店铺位置
    private int mallPosition; // 选中的商城位置

    /**
     * Request code 0 is the camera and 2 is the picture chooser; the grid click uses the literal 1
     * for the photo viewer.
     */
    private final int HEAD1_RESULT_FOR_CAMERA = 0;// 拍照
    private final int HEAD1_RESULT_FOR_GALLERY = 2;// 相册
    /**
     * The camera is pointed at this file, and onActivityResult derives the upload thumbnail from
     * the same path.
     */
    private final String filePath = Environment.getExternalStorageDirectory() + "/cirlce.jpg";// 文件路径
    private File tempPictureFile = new File(filePath);// 临时文件
    /**
     * Holds only the latest camera thumbnail; onDestroy deletes it if it still exists.
     */
    private File uploadPictureFile;// 上传的文件

    private GridAddAdapter adapter;// 自定义的适配器
    @ViewInject(R.id.gridview)
    private GridView gridview;// 九宫格控件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_for_layout);
        ViewUtils.inject(this);
        title.setText("设施报修");
        TextView tv_type = (TextView) findViewById(R.id.tv_type);
        tv_type.setText("报修类型：");
        
        User user = CacheHelper.getInstance().getUser();
        if (null != user) {
            et_phone.setText(user.getPhone2());
            et_phone.setSelection(et_phone.getText().length());
        }
        // The filter allows 151 characters, one over the limit, so the watcher below can see the
        // overflow, warn and trim it back.
        et_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(151) });
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // On 151 characters, deletes the character before the cursor; for example, with the
            // cursor at 151 it removes index 150. It then resets the text, which re-enters this
            // watcher with 150 characters and stops, and restores the cursor to the captured
            // start.
            public void afterTextChanged(Editable s) {
                editStart = et_content.getSelectionStart();
                editEnd = et_content.getSelectionEnd();
                if (et_content.getText().length() > 150) {
                    Toast.makeText(activity, "限150字以内", Toast.LENGTH_SHORT).show();
                    s.delete(editStart - 1, editEnd);
                    int tempSelection = editStart;
                    et_content.setText(s);
                    et_content.setSelection(tempSelection);
                }
            }
        });
        // Progress dialog built once and reused for every commit attempt.
        dialog = new Dialog(this, R.style.mydialog);
        dialog.setContentView(R.layout.upload_dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        malllist = new ArrayList<StoreMall>();
        // The three adapters share the spinner_item1 row and differ only in the field written to
        // text_item1: area name, store name or phrase name.
        mallAdapter = new CommonAdapter<StoreMall>(this, malllist, R.layout.spinner_item1) {
            @Override
            public void convert(ViewHolder helper, StoreMall item) {
                helper.setText(R.id.text_item1, item.getAreaName());
            }
        };
        mall_spinner.setAdapter(mallAdapter);

        storeTextlist = new ArrayList<StoreDetail>();
        storeAdapter = new CommonAdapter<StoreDetail>(this, storeTextlist, R.layout.spinner_item1) {
            @Override
            public void convert(ViewHolder helper, StoreDetail item) {
                helper.setText(R.id.text_item1, item.getStoreName());
            }
        };
        store_spinner.setAdapter(storeAdapter);

        commonlist = new ArrayList<BaoXiuEntity>();
        commonAdapter = new CommonAdapter<BaoXiuEntity>(this, commonlist, R.layout.spinner_item1) {
            @Override
            public void convert(ViewHolder helper, BaoXiuEntity item) {
                helper.setText(R.id.text_item1, item.getName());
            }
        };
        spinner.setAdapter(commonAdapter);
        // 获取商城数据
        getStoreData();

        et_content.setHint("请输入报修内容");
        spinnerLayout.setVisibility(View.VISIBLE);
        // 请求常用语数据
        getCommonXialaData(NetConstant.SHESHI_BAOXIU_XIALA);
        adapter = new GridAddAdapter(this);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The position equal to drr.size() is treated as the add cell; for example, with
                // two pictures position 2 adds one, while positions 0 and 1 open PhotoActivity
                // with that index under request code 1.
                if (arg2 == Bimp.drr.size()) {// 点击添加图片位置
                    // At Bimp.maxSize the source dialog is not shown and a toast gives the limit
                    // instead.
                    if (Bimp.drr.size() == Bimp.maxSize) {
                        CommonUtils.showToast(activity, "最多只能选择" + Bimp.maxSize + "张");
                    } else {
                        getPictureDialog();
                    }
                } else {
                    Intent intent = new Intent(activity, PhotoActivity.class);
                    intent.putExtra("ID", arg2);
                    startActivityForResult(intent, 1);// 跳转到查看大图
                }
            }

        });
    }

    /**
     * One handler serves all three spinners and dispatches on the parent view id.
     */
    @OnItemSelected(value = { R.id.spinner, R.id.store_spinner, R.id.mall_spinner })
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // parent 代表被选择的父控件
        // view 代表被选择控件
        // position 被选择控件的下标
        // id 行号
        switch (parent.getId()) {
        case R.id.spinner:
            codePosition = position;
            break;
        case R.id.store_spinner:
            storePosition = position;
            break;
        // Replaces the store rows with the selected mall's stores; storePosition is not reset here
        // and keeps its old value until the store spinner reports a selection.
        case R.id.mall_spinner:
            mallPosition = position;
            storeTextlist.clear();
            storeTextlist.addAll(malllist.get(position).getStores());
            storeAdapter.notifyDataSetChanged();
            break;

        default:
            break;
        }

    }

    // 获取店铺数据
    private void getStoreData() {
        // POSTs to GET_STORE_MALL. On "1" it appends the malls, and on "-1" it logs in silently
        // and calls itself again if the login reports "success". Any other code is ignored, and a
        // parse exception shows the checkNetwork message.
        HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
        httpUtils.send(HttpRequest.HttpMethod.POST,
                NetConstant.GET_STORE_MALL,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        CommonUtils.showToast(activity, checkNetwork);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            ResponseList<StoreMall> result = ResponseList.fromJson(responseInfo.result,
                                    StoreMall.class);
                            String respCode = result.getRespCode();
                            if ("1".equals(respCode)) {
                                List<StoreMall> list = result.getDataResult();
                                // Appends rather than replaces; the only callers are onCreate and
                                // the retry after a successful silent login.
                                malllist.addAll(list);
                                mallAdapter.notifyDataSetChanged();
                            } else if ("-1".equals(respCode)) {
                                DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {

                                    @Override
                                    public void secretSuccess(String loginStatus) {
                                        if ("success".equals(loginStatus)) {
                                            getStoreData();
                                        } else {
                                            CommonUtils.showToast(activity, checkNetwork);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            CommonUtils.showToast(activity, checkNetwork);
                        }
                    }
                });
    }

    @OnClick({ R.id.back, R.id.commit_btn })
    public void click(View view) {
        switch (view.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.commit_btn:
            // The dialog is shown and the button disabled before validation, so a double tap
            // cannot start a second upload; each failure path in saveOrcommit and upload
            // re-enables the button.
            dialog.show();
            commit_btn.setEnabled(false);
            saveOrcommit();
            break;
        default:
            break;
        }
    }

    // 校验表单并提交
    private void saveOrcommit() {
        // Checks run in this order and stop at the first failure: empty phone, phone pattern,
        // empty content, no mall or store, no phrases, emoji in the content, and no attached
        // picture.
        String content = et_content.getText().toString();
        String phone = et_phone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            dialog.dismiss();
            commit_btn.setEnabled(true);
            CommonUtils.showToast(this, "电话号码不能为空！");
            return;
        } else if (!phone.matches("^[1][3-9][0-9]{9}$")) {
            dialog.dismiss();
            commit_btn.setEnabled(true);
            CommonUtils.showToast(this, "请输入有效的电话号码");
            return;
        } else if (TextUtils.isEmpty(content)) {
            dialog.dismiss();
            commit_btn.setEnabled(true);
            CommonUtils.showToast(this, "内容不能为空！");
            return;
        } else if (malllist.size() == 0 || storeTextlist.size() == 0) {
            dialog.dismiss();
            commit_btn.setEnabled(true);
            CommonUtils.showToast(this, "您没有店铺，暂不能提交申请！");
            return;
        } else if (commonlist.size() == 0) {
            dialog.dismiss();
            commit_btn.setEnabled(true);
            // An empty phrase list is reported with the network message because getCommonXialaData
            // stays silent when its request fails.
            CommonUtils.showToast(this, checkNetwork);
            return;
        } else if (CommonUtils.containsEmoji(content)) {
            dialog.dismiss();
            commit_btn.setEnabled(true);
            CommonUtils.showToast(this, "不支持表情！");
            return;
        } else if (Bimp.drr.size() == 0) {
            dialog.dismiss();
            commit_btn.setEnabled(true);
            CommonUtils.showToast(this, "附件不能为空！");
            return;
        } else {
            upload(content, phone);
        }

    }

    /**
     * Sends every path in Bimp.drr as a multipart body part named file0, file1 and so on, and
     * sends the form values as query parameters. The values are chosen by codePosition,
     * storePosition and mallPosition. A response of "1" shows a toast and closes the screen.
     */
    private void upload(String content, String phone) {
        int size = Bimp.drr.size();
        RequestParams params = new RequestParams();
        for (int i = 0; i < size; i++) {
            // Each stored path is turned into a File by Bimp.getImageFile; three pictures produce
            // parts file0, file1 and file2.
            params.addBodyParameter("file" + i, Bimp.getImageFile(Bimp.drr.get(i)));
        }
        BaoXiuEntity entity = commonlist.get(codePosition);
        String name = entity.getName();
        params.addQueryStringParameter("phone", phone);
        params.addQueryStringParameter("code", entity.getCode());
        params.addQueryStringParameter("name", name);
        params.addQueryStringParameter("typeCode", "SSBX");
        StoreDetail store = storeTextlist.get(storePosition);
        params.addQueryStringParameter("storeId", store.getStoreId());
        params.addQueryStringParameter("storeNum", store.getStoreNum());
        params.addQueryStringParameter("storeName", store.getStoreName());
        params.addQueryStringParameter("comment", content);
        // The area id is concatenated with an empty string so it can be passed as a String
        // parameter.
        params.addQueryStringParameter("areaId", malllist.get(mallPosition).getAreaId() + "");
        HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
        httpUtils.send(HttpRequest.HttpMethod.POST,
                NetConstant.UP_LOAD_APPLY_NEW, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        commit_btn.setEnabled(true);
                        CommonUtils.showToast(activity, "网络错误，提交失败");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        try {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // getString throws when respCode or respMsg is missing, which lands in
                            // the catch block and re-enables the button.
                            JSONObject jb = new JSONObject(arg0.result);
                            String respCode = jb.getString("respCode");
                            String respMsg = jb.getString("respMsg");
                            if ("1".equals(respCode)) {
                                CommonUtils.showToast(activity, "提交成功");
                                finish();
                            } else if ("-1".equals(respCode)) {
                                // The retry after login reads the current field values rather than
                                // the arguments, and runs without the progress dialog, which was
                                // already dismissed above.
                                DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {

                                    @Override
                                    public void secretSuccess(String loginStatus) {
                                        if ("success".equals(loginStatus)) {
                                            upload(et_content.getText().toString(), et_phone.getText().toString());
                                        } else {
                                            commit_btn.setEnabled(true);
                                            CommonUtils.showToast(activity, "提交失败," + respMsg);
                                        }
                                    }
                                });
                            } else {
                                commit_btn.setEnabled(true);
                                CommonUtils.showToast(activity, "提交失败," + respMsg);
                            }
                        } catch (Exception e) {
                            commit_btn.setEnabled(true);
                            CommonUtils.showToast(activity, "网络错误，提交失败");
                        }
                    }
                });
    }

    // 选择图片来源
    private void getPictureDialog() {
        // Choice 0 opens the camera writing to tempPictureFile with request code 0; any other
        // choice starts ChoosePicActivity with request code 2.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择照片来源");
        builder.setItems(new String[] { "拍照", "相册中选" }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    CameraUtils.openCamera(activity, tempPictureFile, HEAD1_RESULT_FOR_CAMERA);
                } else {
                    Intent intent = new Intent(activity, ChoosePicActivity.class);
                    startActivityForResult(intent, HEAD1_RESULT_FOR_GALLERY);
                }
            }
        }).show();
    }

    /**
     * Only RESULT_OK is handled. A camera result appends the thumbnail path to Bimp.drr before
     * refreshing the grid. Viewer results (code 1) and chooser results (code 2) only refresh the
     * grid and do not change Bimp.drr here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case HEAD1_RESULT_FOR_CAMERA:
                uploadPictureFile = CommonUtils.getThumbUploadPath(filePath, this);
                Bimp.drr.add(uploadPictureFile.getAbsolutePath());
                loadingBitmap();
                break;
            case 1:
                loadingBitmap();
                break;

            case HEAD1_RESULT_FOR_GALLERY:// 相册返回
                loadingBitmap();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Both branches post message 1 to refresh the grid; the else branch first raises Bimp.max by
     * one. For example, max 2 with three paths becomes 3, while max 3 with three paths stays
     * unchanged.
     */
    public void loadingBitmap() {
        if (Bimp.max == Bimp.drr.size()) {
            Message message = handler.obtainMessage();
            message.what = 1;
            handler.sendMessage(message);
        } else {
            Bimp.max += 1;
            Message message = handler.obtainMessage();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case 1:
                adapter.notifyDataSetChanged();
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Clears the shared Bimp data through clearBitmapDataAndTempFile, then runs loadingBitmap
     * against the cleared state, and finally deletes the last camera thumbnail.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Bimp.clearBitmapDataAndTempFile();
        loadingBitmap();
        if (uploadPictureFile != null && uploadPictureFile.exists()) {
            uploadPictureFile.delete();
        }
    }

    // 获取下拉选项数据
    private void getCommonXialaData(String url) {
        // Unlike getStoreData, this reads dataResult without checking respCode and has no re-login
        // path. A missing array or a Gson error is only printed, leaving commonlist empty.
        HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException arg0, String arg1) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                try {
                    JSONObject jb = new JSONObject(response.result);
                    String json = jb.getJSONArray("dataResult").toString();
                    List<BaoXiuEntity> list = GsonUtil.jsonToList(json, new TypeToken<List<BaoXiuEntity>>() {
                    }.getType());
                    // Appends to the list the spinner adapter already holds, then notifies it so
                    // the phrases appear.
                    commonlist.addAll(list);
                    commonAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
