/*
 * Stand-in for the app's backend (Circle portal, bank host, weather-icon host): the endpoints. Starting data comes
 * from data.json beside this file and lives in memory; every answer is built from the request and that state.
 * Sessions are keyed by the JSESSIONID cookie set at login; member endpoints answer respCode "-1" without one.
 * SMS codes go to stdout instead of a phone. Envelope: {respCode, respMsg, dataResult}. The update package named by
 * "version" (baseUrl/apkName) is target/circle.apk (-Dstub.apk): the app's own package, signed at build time.
 */
package com.draretia.stub;

import com.draretia.stub.StubServer.Out;
import com.draretia.stub.StubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

class Api {
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern ID_CARD = Pattern.compile("^(\\d{17}[\\dX]|\\d{15})$");
	private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)(:\\d{1,5})?$");
	private static final String[] ACCOUNT_TEXT = {"merchantName", "legalPerson", "idCard", "mobile", "address", "storeNum",
			"bankCode", "bankAccount", "accountName", "bankProvince", "bankCity"};
	private static final String[] ACCOUNT_IMG = {"logoImg", "idCardImg1", "idCardImg2", "idCardImg3", "bankAccountImg", "licenseImg"};
	private static final String PAY = "/Circle/mobile/member/pay/";
	private static final String FLOW = "/Circle/mobile/member/workflow/";
	private static final String BANK = "/i2dbank-portal4h/";

	interface Fn {
		Object run(Req r, JsonObject u) throws Exception;
	}

	/** empty: 0 public; 'o', 'a', 's' = dataResult kind of the "-1" answer; 'A' = bare array endpoint. */
	private static class Route {
		final char empty;
		final Fn fn;

		Route(char empty, Fn fn) {
			this.empty = empty;
			this.fn = fn;
		}
	}

	private final JsonObject data;
	private final Map<String, Route> routes = new HashMap<>();
	/** JSESSIONID -> {memberId, oldPhoneOk}. */
	private final Map<String, JsonObject> sessions = new HashMap<>();
	/** purpose:mobile -> {code, expiry millis}. */
	private final Map<String, String[]> codes = new HashMap<>();
	/** bank encryptParameter -> memberId. */
	private final Map<String, String> tokens = new HashMap<>();
	private final Random rnd = new Random();
	private int seq = 5000;

	Api(File dataFile) throws IOException {
		data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonObject o : list("orders")) { // seeded written notices: fill store fields and the first history entry
			JsonObject st = find("stores", "storeId", str(o, "storeId"));
			o.addProperty("storeNum", str(st, "store_num"));
			o.addProperty("storeName", str(st, "store_name"));
			o.addProperty("status", 1);
			o.addProperty("closeStatus", 2);
			o.addProperty("taskId", "");
			o.add("history", arr(history(str(o, "executorName"), "", typeName(str(o, "typeCode")), str(o, "comment"), str(o, "createDate"), new JsonArray())));
		}
		account();
		content();
		workflow();
		bills();
		stores();
		merchant();
		bank();
		chat();
	}

	Object handle(Req r) throws Exception {
		Route rt = routes.get(r.path);
		if (rt == null) {
			return null;
		}
		JsonObject sess = sessions.get(r.cookies.get("JSESSIONID"));
		JsonObject u = sess == null ? null : find("users", "memberId", str(sess, "memberId"));
		if (rt.empty != 0 && u == null) {
			return rt.empty == 'A' ? new JsonArray() : env("-1", "登录已失效，请重新登录",
					rt.empty == 'a' ? new JsonArray() : rt.empty == 's' ? new JsonPrimitive("") : new JsonObject());
		}
		return rt.fn.run(r, u);
	}

	private void pub(String path, Fn fn) {
		routes.put(path, new Route((char) 0, fn));
	}

	private void mem(String path, char empty, Fn fn) {
		routes.put(path, new Route(empty, fn));
	}

	// ---------------------------------------------------------------- login, registration, password, phone, profile

	private void account() {
		pub("/Circle/login.jspx", (r, u) -> {
			String name = r.param("username", ""), pwd = r.param("password", "");
			JsonObject x = first(list("users"), k -> name.equals(str(k, "username")) || name.equals(str(k, "phone2")));
			JsonObject o = new JsonObject();
			boolean ok = x != null && pwd.equals(str(x, "password"));
			o.addProperty("login", ok ? "success" : "failure");
			o.addProperty("modifyPWDFlag", ok && x.get("mustChangePwd").getAsBoolean() ? 1 : 0);
			o.addProperty("error", ok ? "" : x == null ? "用户不存在" : "用户名或密码错误");
			if (ok) {
				String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
				sessions.put(sid, obj("memberId", str(x, "memberId")));
				r.setCookie = "JSESSIONID=" + sid + "; Path=/";
			}
			return o;
		});
		mem("/Circle/mobile/member/userinfo2.jspx", 'o', (r, u) -> {
			JsonObject o = pick(u, "memberId", "merchant_name", "realname", "phone", "phone2", "idCard", "idCard2", "email",
					"certification", "registered_addr");
			o.addProperty("logo", r.abs(str(u, "logo")));
			return ok("", o);
		});
		pub("/Circle/mobile/member/logout.jspx", (r, u) -> {
			sessions.remove(r.cookies.get("JSESSIONID"));
			return msg("1", "已退出登录");
		});
		pub("/Circle/common/sms/sendRegisterMsg.jhtml", (r, u) -> {
			String m = r.param("mobile", "");
			return !PHONE.matcher(m).matches() ? msg("0", "手机号码格式不正确")
					: byPhone(m) != null ? msg("0", "该手机号已注册") : sendCode("register", m);
		});
		pub("/Circle/memberMobile/doRegister.jhtml", (r, u) -> {
			String m = r.param("mobile", ""), name = r.param("username", ""), pwd = r.param("password", ""), id = r.param("idCard", "").toUpperCase();
			if (byPhone(m) != null) {
				return msg("0", "该手机号已注册");
			}
			if (name.isEmpty() || find("users", "username", name) != null) {
				return msg("0", name.isEmpty() ? "用户名不能为空" : "用户名已存在");
			}
			if (pwd.length() < 6 || !pwd.equals(r.param("confirmPassword", ""))) {
				return msg("0", pwd.length() < 6 ? "密码至少6位" : "两次输入的密码不一致");
			}
			if (!ID_CARD.matcher(id).matches()) {
				return msg("0", "身份证号码格式不正确");
			}
			if (!checkCode("register", m, r.param("randCode", ""))) {
				return msg("0", "验证码错误或已过期");
			}
			JsonObject x = obj("memberId", next(), "username", name, "password", pwd, "merchant_name", name, "realname", r.param("realName", ""),
					"phone", m, "phone2", m, "idCard", id, "idCard2", id, "email", r.param("email", ""), "logo", "", "registered_addr", "");
			x.addProperty("certification", 0);
			x.addProperty("mustChangePwd", false);
			x.addProperty("eAccount", false);
			data.getAsJsonArray("users").add(x);
			return msg("1", "注册成功");
		});
		pub("/Circle/common/sms/sendForgetPwdMsg.jhtml", (r, u) -> {
			String m = r.param("mobile", "");
			return byPhone(m) == null ? msg("0", "该手机号未注册") : sendCode("forget", m);
		});
		pub("/Circle/memberMobile/forgotPassword.jhtml", (r, u) -> {
			String m = r.param("mobile", ""), pwd = r.param("password", "");
			JsonObject x = byPhone(m);
			if (x == null || pwd.length() < 6) {
				return msg("0", x == null ? "该手机号未注册" : "密码至少6位");
			}
			if (!checkCode("forget", m, r.param("randCode", ""))) {
				return msg("0", "验证码错误或已过期");
			}
			x.addProperty("password", pwd);
			x.addProperty("mustChangePwd", false);
			return msg("1", "密码重置成功");
		});
		mem("/Circle/memberMobile/resetCheckPwd.jspx", 'o', (r, u) ->
				str(u, "password").equals(r.param("origPwd", "")) ? msg("1", "原密码正确") : msg("0", "原密码错误"));
		mem("/Circle/memberMobile/resetSavePwd.jspx", 'o', (r, u) -> {
			String pwd = r.param("newPwd", "");
			if (!str(u, "password").equals(r.param("origPwd", ""))) {
				return msg("0", "原密码错误");
			}
			if (pwd.length() < 6 || pwd.equals(str(u, "password"))) {
				return msg("0", pwd.length() < 6 ? "新密码至少6位" : "新密码不能与原密码相同");
			}
			u.addProperty("password", pwd);
			u.addProperty("mustChangePwd", false);
			return msg("1", "密码修改成功");
		});
		mem("/Circle/mobile/member/get_old_phone_randcode.jspx", 'o', (r, u) -> {
			String m = r.param("oldPhone", "");
			return m.equals(str(u, "phone2")) || m.equals(str(u, "phone")) ? sendCode("oldphone", m) : msg("0", "原手机号码不正确");
		});
		mem("/Circle/mobile/member/proof_old_phone_randcode.jspx", 'o', (r, u) -> {
			if (!checkCode("oldphone", r.param("oldPhone", ""), r.param("randCode", ""))) {
				return msg("0", "验证码错误或已过期");
			}
			sessions.get(r.cookies.get("JSESSIONID")).addProperty("oldPhoneOk", true);
			return msg("1", "验证成功");
		});
		mem("/Circle/mobile/member/get_new_phone_randcode.jspx", 'o', (r, u) -> {
			String m = r.param("newPhone", "");
			return !oldPhoneOk(r) ? msg("0", "请先验证原手机号码") : !PHONE.matcher(m).matches() ? msg("0", "手机号码格式不正确")
					: byPhone(m) != null ? msg("0", "该手机号已被使用") : sendCode("newphone", m);
		});
		mem("/Circle/mobile/member/modify_phone.jspx", 'o', (r, u) -> {
			String m = r.param("newPhone", "");
			if (!oldPhoneOk(r) || byPhone(m) != null) {
				return msg("0", byPhone(m) != null ? "该手机号已被使用" : "请先验证原手机号码");
			}
			if (!checkCode("newphone", m, r.param("randCode", ""))) {
				return msg("0", "验证码错误或已过期");
			}
			if (str(u, "username").equals(str(u, "phone2"))) {
				u.addProperty("username", m);
			}
			u.addProperty("phone", m);
			u.addProperty("phone2", m);
			sessions.get(r.cookies.get("JSESSIONID")).remove("oldPhoneOk");
			return msg("1", "手机号码修改成功");
		});
		mem("/Circle/mobile/member/userinfo_update2.jspx", 'o', (r, u) -> {
			String logo = r.files.get("logo");
			if (logo != null) {
				u.addProperty("logo", logo);
				return msg("1", "修改头像成功");
			}
			String phone = r.param("phone"), id = r.param("idCard");
			if (phone != null && !phone.equals(str(u, "phone")) && !PHONE.matcher(phone).matches()) {
				return msg("0", "手机号码格式不正确");
			}
			if (id != null && !id.toUpperCase().equals(str(u, "idCard")) && !ID_CARD.matcher(id.toUpperCase()).matches()) {
				return msg("0", "身份证号码格式不正确");
			}
			if (phone != null) {
				u.addProperty("phone", phone);
			}
			if (id != null) {
				u.addProperty("idCard", id.toUpperCase());
				u.addProperty("idCard2", id.toUpperCase());
			}
			if (r.param("realName") != null) {
				u.addProperty("realname", r.param("realName"));
			}
			if (r.param("email") != null) {
				u.addProperty("email", r.param("email"));
			}
			return msg("1", "修改信息成功");
		});
	}

	private boolean oldPhoneOk(Req r) {
		JsonObject sess = sessions.get(r.cookies.get("JSESSIONID"));
		return sess.has("oldPhoneOk");
	}

	private JsonObject sendCode(String purpose, String mobile) {
		String c = String.format("%06d", rnd.nextInt(1000000));
		codes.put(purpose + ":" + mobile, new String[] {c, String.valueOf(System.currentTimeMillis() + 600000)});
		StubServer.log("SMS to " + mobile + " (" + purpose + "): 验证码 " + c);
		return msg("1", "验证码已发送");
	}

	private boolean checkCode(String purpose, String mobile, String code) {
		String[] c = codes.get(purpose + ":" + mobile);
		boolean ok = c != null && c[0].equals(code) && Long.parseLong(c[1]) > System.currentTimeMillis();
		if (ok) {
			codes.remove(purpose + ":" + mobile);
		}
		return ok;
	}

	private JsonObject byPhone(String m) {
		return find("users", "phone2", m);
	}

	// ---------------------------------------------------------------- news, notices, pages, search, weather, version

	private void content() {
		pub("/Circle/mobile/news/queryNewsList.jhtml", (r, u) -> rows(r, "news", "synopsis", "icon"));
		pub("/Circle/mobile/notice/queryNoticeList.jhtml", (r, u) -> rows(r, "notices", "shortTitle"));
		pub("/Circle/front/news/queryMobileContent.jhtml", (r, u) -> page(find("news", "id", r.param("id", ""))));
		pub("/Circle/front/notice/queryMobileContent.jhtml", (r, u) -> page(find("notices", "id", r.param("id", ""))));
		pub("/Circle/mobile/news.jhtml", (r, u) -> {
			String type = r.param("type", "");
			JsonArray areas;
			try {
				areas = JsonParser.parseString(r.param("areas", "[]")).getAsJsonArray();
			} catch (RuntimeException e) {
				areas = new JsonArray();
			}
			JsonArray out = new JsonArray();
			for (JsonObject n : newest(list("notices"), "createDate_")) {
				if ((type.isEmpty() || type.equals(str(n, "type"))) && (areas.size() == 0 || !n.has("areaId") || areas.contains(new JsonPrimitive(str(n, "areaId"))))) {
					out.add(pick(n, "id", "title", "shortTitle", "createDate_", "modifyDate_"));
				}
			}
			return ok("", out);
		});
		mem("/Circle/mobile/search.jhtml", 'a', (r, u) -> {
			String kw = r.param("keyWord", "");
			if (kw.isEmpty()) {
				return env("0", "请输入搜索关键字", new JsonArray());
			}
			List<JsonObject> hits = new ArrayList<>();
			for (String kind : new String[] {"news", "notices"}) {
				for (JsonObject n : list(kind)) {
					String text = str(n, "content");
					if (str(n, "title").contains(kw) || text.contains(kw)) {
						int at = Math.max(0, text.indexOf(kw) - 20);
						hits.add(obj("title", str(n, "title"), "message", (at > 0 ? "…" : "") + text.substring(at, Math.min(text.length(), at + 60)),
								"date", str(n, "createDate_"), "messageId", str(n, "id")));
					}
				}
			}
			return ok("", page(newest(hits, "date"), r.intParam("pageNo", 1), r.intParam("pageSize", 15)));
		});
		pub("/Circle/mobile/get_weather.jhtml", (r, u) -> {
			String city = r.param("city", "").toLowerCase();
			JsonObject w = data.getAsJsonObject("weather").getAsJsonObject(city), o = new JsonObject();
			o.addProperty("error_code", w == null ? 20001 : 0);
			o.addProperty("reason", w == null ? "查询不到该城市的天气: " + city : "ok");
			if (w != null) {
				JsonObject now = new JsonObject(), res = new JsonObject();
				now.add("cond", obj("code", str(w, "code"), "txt", str(w, "txt")));
				now.addProperty("tmp", str(w, "tmp"));
				res.add("now", now);
				res.add("alarms", arr(obj("txt", str(w, "alarm"))));
				o.add("result", res);
			}
			return o;
		});
		pub("/WeatherWord/IconList", (r, u) -> {
			JsonObject o = new JsonObject();
			boolean ok = !r.param("key", "").isEmpty();
			o.addProperty("error_code", ok ? 0 : 10001);
			o.addProperty("reason", ok ? "Success" : "错误的请求KEY");
			JsonArray a = new JsonArray();
			for (JsonObject i : list("weatherIcons")) {
				a.add(obj("code", str(i, "code"), "txt", str(i, "txt"), "icon_url", r.abs("/WeatherWord/img/w" + str(i, "code") + ".png")));
			}
			o.add("result", ok ? a : JsonNull.INSTANCE);
			return o;
		});
		pub("/Circle/mobile/member/update_apk.jhtml", (r, u) -> ok("", data.get("version")));
		// the operator publishes a new version number for the same package
		pub("/stub/release", (r, u) -> {
			data.getAsJsonObject("version").addProperty("newVercode", r.param("newVercode", ""));
			return msg("1", "已发布");
		});
		String apkBase = str(data.getAsJsonObject("version"), "baseUrl");
		pub(apkBase.substring(apkBase.indexOf('/')) + "/" + str(data.getAsJsonObject("version"), "apkName"), (r, u) -> {
			File apk = new File(System.getProperty("stub.apk", "target/circle.apk"));
			return apk.isFile() ? new Out(200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath())) : null;
		});
	}

	private JsonObject rows(Req r, String kind, String... extra) {
		List<String> keys = new ArrayList<>(Arrays.asList("id", "title", "createDate_", "modifyDate_"));
		keys.addAll(Arrays.asList(extra));
		JsonArray rows = new JsonArray();
		List<JsonObject> all = newest(list(kind), "createDate_");
		for (JsonElement e : page(all, r.intParam("page", 1), r.intParam("rows", 15))) {
			rows.add(pick(e.getAsJsonObject(), keys.toArray(new String[0])));
		}
		JsonObject o = new JsonObject();
		o.addProperty("total", all.size());
		o.add("rows", rows);
		return ok("", o);
	}

	private Object page(JsonObject n) {
		if (n == null) {
			return new Out(404, "text/html;charset=UTF-8", html("内容不存在", "<p>您查看的内容不存在或已删除。</p>"));
		}
		StringBuilder b = new StringBuilder("<p style='color:#999'>" + esc(str(n, "createDate_")) + "</p>");
		for (String p : str(n, "content").split("\n")) {
			b.append("<p>").append(esc(p)).append("</p>");
		}
		return html(str(n, "title"), b.toString());
	}

	// ---------------------------------------------------------------- property workflow (applications, handling, notices)

	private void workflow() {
		mem(FLOW + "mall_stores.jspx", 'a', (r, u) -> {
			JsonArray out = new JsonArray();
			for (JsonObject m : list("malls")) {
				JsonArray st = new JsonArray();
				for (JsonObject s : myStores(u)) {
					if (str(s, "areaId").equals(str(m, "areaId"))) {
						st.add(obj("storeId", str(s, "storeId"), "storeNum", str(s, "store_num"), "storeName", str(s, "store_name")));
					}
				}
				if (st.size() > 0) {
					JsonObject o = pick(m, "areaId", "areaName");
					o.add("stores", st);
					out.add(o);
				}
			}
			return ok("", out);
		});
		for (final String k : data.getAsJsonObject("types").keySet()) {
			mem(FLOW + k + "_type.jspx", 'a', (r, u) -> ok("", data.getAsJsonObject("types").get(k)));
		}
		mem(FLOW + "save_apply2.jspx", 'o', (r, u) -> {
			JsonObject st = find("stores", "storeId", r.param("storeId", ""));
			String type = r.param("typeCode", ""), comment = r.param("comment", ""), phone = r.param("phone", "");
			if (st == null || !myStores(u).contains(st)) {
				return msg("0", "店铺不存在或不属于您");
			}
			if (type.isEmpty() || comment.isEmpty()) {
				return msg("0", type.isEmpty() ? "请选择业务类型" : "申请内容不能为空");
			}
			if (!PHONE.matcher(phone).matches()) {
				return msg("0", "联系电话格式不正确");
			}
			String name = r.param("name", typeName(type));
			JsonObject o = obj("id", next(), "typeCode", type, "code", r.param("code", ""), "name", name, "storeId", str(st, "storeId"),
					"storeNum", str(st, "store_num"), "storeName", str(st, "store_name"), "phone", phone, "comment", comment,
					"memberId", str(u, "memberId"), "createDate", now(), "taskId", "T" + next());
			o.addProperty("areaId", st.get("areaId").getAsInt());
			o.addProperty("status", 1);
			o.addProperty("closeStatus", 2);
			JsonObject h = history(display(u), phone, name, comment, now(), uploads(r));
			h.addProperty("toDoTache", str(data, "handler"));
			o.add("history", arr(h));
			data.getAsJsonArray("orders").add(o);
			return msg("1", "提交成功");
		});
		mem(FLOW + "apply_list.jspx", 'a', (r, u) -> {
			List<String> types = r.all("typeCode");
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject o : newest(list("orders"), "createDate")) {
				if (str(o, "memberId").equals(str(u, "memberId")) && (types.isEmpty() || types.contains(str(o, "typeCode")))) {
					JsonObject x = pick(o, "id", "status", "storeName", "comment", "createDate", "closeStatus", "taskId", "typeCode");
					x.add("commitType", o.get("status").getAsInt() == 2 ? new JsonArray() : data.get("commitTypes"));
					l.add(x);
				}
			}
			return ok("", page(l, r.intParam("pageNo", 1), r.intParam("pageSize", 15)));
		});
		mem(FLOW + "apply_detail.jspx", 'a', (r, u) -> {
			JsonObject o = order(u, r.param("orderId", ""));
			if (o == null) {
				return env("0", "工单不存在", new JsonArray());
			}
			JsonArray out = new JsonArray();
			for (JsonElement e : o.getAsJsonArray("history")) {
				JsonObject h = e.getAsJsonObject().deepCopy();
				JsonArray urls = new JsonArray();
				for (JsonElement p : h.getAsJsonArray("attachemtUrl")) {
					urls.add(r.abs(p.getAsString()));
				}
				h.add("attachemtUrl", urls);
				out.add(h);
			}
			return ok("", out);
		});
		mem(FLOW + "deal_apply2.jspx", 'o', (r, u) -> {
			JsonObject o = order(u, r.param("orderId", ""));
			String comment = r.param("comment", ""), task = r.param("taskId", "");
			if (o == null || comment.isEmpty()) {
				return msg("0", o == null ? "工单不存在" : "处理意见不能为空");
			}
			if (o.get("status").getAsInt() == 2 || !task.isEmpty() && !task.equals(str(o, "taskId"))) {
				return msg("0", "该工单已处理，请刷新");
			}
			boolean close = o.has("notice") || "2".equals(r.param("action", "1"));
			JsonObject h = history(display(u), "", "", comment, now(), uploads(r));
			h.addProperty("toDoTache", close ? "" : str(data, "handler"));
			h.addProperty("lastDidTime", now());
			o.getAsJsonArray("history").add(h);
			o.addProperty("taskId", close ? "" : "T" + next());
			o.addProperty("status", close ? 2 : 1);
			o.addProperty("closeStatus", close ? 1 : 2);
			return msg("1", "处理成功");
		});
		mem(FLOW + "all_task_notice_list.jspx", 'a', (r, u) -> {
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject o : newest(list("orders"), "createDate")) {
				if (o.has("notice") && myStores(u).contains(find("stores", "storeId", str(o, "storeId")))) {
					l.add(obj("orderId", str(o, "id"), "storeName", str(o, "storeName"), "comment", str(o, "comment"), "applyDate", str(o, "createDate")));
					l.get(l.size() - 1).add("status", o.get("status"));
				}
			}
			return ok("", page(l, r.intParam("pageNo", 1), r.intParam("pageSize", 15)));
		});
		// legacy edit screens: change the text, attachments, store, type or title and draft ("0") / submitted ("4") status
		Fn edit = (r, u) -> {
			JsonObject o = find("orders", "id", r.param("id", ""));
			if (o == null || !str(o, "memberId").equals(str(u, "memberId")) || o.get("status").getAsInt() == 2) {
				return msg("0", "申请不存在或已办结");
			}
			JsonObject h = o.getAsJsonArray("history").get(0).getAsJsonObject();
			if (r.param("content") != null) {
				o.addProperty("comment", r.param("content"));
				h.addProperty("comment", r.param("content"));
			}
			JsonArray paths = new JsonArray();
			for (String p : r.param("attachmentPaths", "").split(",")) {
				if (!p.trim().isEmpty()) {
					paths.add(p.trim().replaceFirst("^https?://[^/]+", ""));
				}
			}
			h.add("attachemtUrl", paths);
			JsonObject st = find("stores", "store_num", r.param("store_num", ""));
			if (st != null && myStores(u).contains(st)) {
				o.addProperty("storeId", str(st, "storeId"));
				o.addProperty("storeNum", str(st, "store_num"));
				o.addProperty("storeName", str(st, "store_name"));
			}
			String name = r.param("applyType", r.param("title", str(o, "name")));
			for (Map.Entry<String, JsonElement> t : data.getAsJsonObject("typeNames").entrySet()) {
				if (t.getValue().getAsString().equals(name)) {
					o.addProperty("typeCode", t.getKey());
				}
			}
			o.addProperty("name", name);
			h.addProperty("applyTypeName", name);
			o.addProperty("status", r.intParam("status", o.get("status").getAsInt()));
			return msg("1", "提交成功");
		};
		mem("/Circle/mobile/contribute_update.jspx", 'o', edit);
		mem("/Circle/mobile/member/tenement_update.jhtml", 'o', edit);
	}

	private JsonObject history(String executor, String phone, String typeName, String comment, String date, JsonArray files) {
		JsonObject h = obj("toDoTache", "", "lastDidTime", "", "applyPhone", phone, "applyTypeName", typeName, "comment", comment,
				"executorName", executor, "createDate", date);
		h.add("attachemtUrl", files);
		return h;
	}

	/** An order the user applied for, or one addressed to one of the user's stores. */
	private JsonObject order(JsonObject u, String id) {
		JsonObject o = find("orders", "id", id);
		return o != null && (str(o, "memberId").equals(str(u, "memberId")) || myStores(u).contains(find("stores", "storeId", str(o, "storeId")))) ? o : null;
	}

	private JsonArray uploads(Req r) {
		JsonArray a = new JsonArray();
		for (String p : r.files.values()) {
			a.add(p);
		}
		return a;
	}

	private String typeName(String code) {
		JsonElement e = data.getAsJsonObject("typeNames").get(code);
		return e == null ? code : e.getAsString();
	}

	// ---------------------------------------------------------------- bills and feedback

	private void bills() {
		mem("/Circle/mobile/member/payment_list.jspx", 'a', (r, u) -> {
			String store = r.param("storeId", ""), status = r.param("status", "");
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject b : newest(list("bills"), "monthBelong")) {
				JsonObject st = find("stores", "storeId", str(b, "storeId"));
				if (myStores(u).contains(st) && (store.isEmpty() || store.equals(str(st, "storeId"))) && (status.isEmpty() || status.equals(str(b, "status")))) {
					JsonObject o = pick(b, "paymentId", "monthBelong", "status", "time");
					o.addProperty("mall", str(find("malls", "areaId", str(st, "areaId")), "areaName"));
					o.addProperty("storeName", str(st, "store_name"));
					o.addProperty("amount", total(b));
					l.add(o);
				}
			}
			return ok("", page(l, r.intParam("pageNo", 1), r.intParam("pageSize", 15)));
		});
		mem("/Circle/mobile/member/payment_detail.jspx", 'o', (r, u) -> {
			JsonObject b = bill(u, r.param("paymentId", ""));
			if (b == null) {
				return env("0", "账单不存在", new JsonObject());
			}
			String earliest = earliestUnpaid(b);
			JsonObject o = pick(b, "paymentId", "monthBelong", "paymentWay", "items");
			o.addProperty("totalAmount", total(b));
			o.addProperty("oriTotalAmount", total(b));
			o.addProperty("disCountAmount", 0.0);
			o.addProperty("tenantry", str(find("users", "memberId", str(find("stores", "storeId", str(b, "storeId")), "owner")), "merchant_name"));
			o.add("paymentStatus", b.get("status"));
			o.addProperty("paymentTime", str(b, "time"));
			o.addProperty("canPay", earliest == null ? 1 : 0);
			o.addProperty("earliestMonth", earliest == null ? "" : earliest);
			return ok("", o);
		});
		mem("/Circle/mobile/member/commit_feedback.jspx", 'o', (r, u) -> {
			String c = r.param("content", "");
			if (c.isEmpty() || c.length() > 150) {
				return msg("0", "反馈内容应为1到150个字");
			}
			JsonObject f = obj("memberId", str(u, "memberId"), "content", c, "createDate", now());
			f.add("reply", new JsonArray());
			data.getAsJsonArray("feedback").add(f);
			return msg("1", "提交成功");
		});
		mem("/Circle/mobile/member/get_feedback_list.jspx", 'a', (r, u) -> feedback(r, null));
		mem("/Circle/mobile/member/get_my_feedback_list.jspx", 'a', (r, u) -> feedback(r, u));
	}

	private JsonObject bill(JsonObject u, String id) {
		JsonObject b = find("bills", "paymentId", id);
		return b != null && myStores(u).contains(find("stores", "storeId", str(b, "storeId"))) ? b : null;
	}

	/** The earliest unpaid month of the bill's store before the bill's own month, or null. */
	private String earliestUnpaid(JsonObject b) {
		String m = null;
		for (JsonObject o : list("bills")) {
			if (str(o, "storeId").equals(str(b, "storeId")) && o.get("status").getAsInt() == 1 && str(o, "monthBelong").compareTo(str(b, "monthBelong")) < 0
					&& (m == null || str(o, "monthBelong").compareTo(m) < 0)) {
				m = str(o, "monthBelong");
			}
		}
		return m;
	}

	private double total(JsonObject b) {
		double t = 0;
		for (JsonElement e : b.getAsJsonArray("items")) {
			t += e.getAsJsonObject().get("amount").getAsDouble();
		}
		return Math.round(t * 100) / 100.0;
	}

	private JsonObject feedback(Req r, JsonObject mine) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject f : newest(list("feedback"), "createDate")) {
			if (mine == null || str(f, "memberId").equals(str(mine, "memberId"))) {
				JsonObject who = find("users", "memberId", str(f, "memberId"));
				JsonObject o = pick(f, "content", "createDate", "reply");
				o.addProperty("userLogo", r.abs(str(who, "logo")));
				o.addProperty("userName", str(who, "merchant_name"));
				l.add(o);
			}
		}
		return ok("", page(l, r.intParam("pageNo", 1), r.intParam("pageSize", 15)));
	}

	// ---------------------------------------------------------------- stores, sub-tenant grants, storefront, monitors

	private void stores() {
		mem("/Circle/mobile/member/storefront_list.jspx", 'a', (r, u) -> {
			JsonArray out = new JsonArray();
			for (JsonObject st : myStores(u)) {
				boolean own = str(st, "owner").equals(str(u, "memberId"));
				JsonObject o = pick(st, "storeId", "store_num", "store_name", "store_addr", "store_type", "area", "phone", "storefront_img", "introduction");
				JsonArray subs = new JsonArray();
				for (JsonObject g : list("grants")) {
					if (own && str(g, "storeId").equals(str(st, "storeId"))) {
						subs.add(obj("authId", str(g, "authId"), "memberName", str(find("users", "memberId", str(g, "memberId")), "merchant_name")));
					}
				}
				o.add("subletList", subs);
				o.addProperty("storeSubletSize", subs.size());
				o.addProperty("isSubletStore", !own);
				out.add(o);
			}
			return ok("", out);
		});
		mem("/Circle/mobile/getMerchantList.jspx", 'a', (r, u) -> {
			String kw = r.param("keyword", "");
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject x : list("users")) {
				if (str(x, "merchant_name").contains(kw) || str(x, "realname").contains(kw) || str(x, "phone").contains(kw)) {
					l.add(pick(x, "memberId", "merchant_name", "realname", "phone"));
				}
			}
			return ok("", page(l, r.intParam("pageNo", 1), r.intParam("pageSize", 15)));
		});
		mem("/Circle/mobile/member/setSublet.jspx", 'o', (r, u) -> {
			JsonObject st = find("stores", "storeId", r.param("storeId", "")), sub = find("users", "memberId", r.param("subMemberId", ""));
			if (st == null || !str(st, "owner").equals(str(u, "memberId"))) {
				return msg("0", "店铺不存在或不属于您");
			}
			if (sub == null || sub == u) {
				return msg("0", sub == null ? "被授权用户不存在" : "不能授权给自己");
			}
			int n = 0;
			for (JsonObject g : list("grants")) {
				if (str(g, "storeId").equals(str(st, "storeId"))) {
					if (str(g, "memberId").equals(str(sub, "memberId"))) {
						return msg("0", "已授权给该用户");
					}
					n++;
				}
			}
			if (n >= 3) {
				return msg("0", "每个店铺最多授权3个用户");
			}
			data.getAsJsonArray("grants").add(obj("authId", next(), "storeId", str(st, "storeId"), "memberId", str(sub, "memberId")));
			return msg("1", "授权成功");
		});
		mem("/Circle/mobile/member/sublet_abate.jspx", 'o', (r, u) -> {
			List<String> ids = Arrays.asList(r.param("authIds", "").split("\\s*,\\s*"));
			JsonArray grants = data.getAsJsonArray("grants");
			int removed = 0;
			for (int i = grants.size() - 1; i >= 0; i--) {
				JsonObject g = grants.get(i).getAsJsonObject();
				if (ids.contains(str(g, "authId")) && str(find("stores", "storeId", str(g, "storeId")), "owner").equals(str(u, "memberId"))) {
					grants.remove(i);
					removed++;
				}
			}
			return removed == 0 ? msg("0", "没有可解除的授权") : msg("1", "已解除" + removed + "个授权");
		});
		mem("/Circle/mobile/o_upload_attachment.jhtml", 'o', (r, u) -> {
			String f = r.files.containsKey("attachmentFile") ? r.files.get("attachmentFile") : r.files.isEmpty() ? null : r.files.values().iterator().next();
			JsonObject o = msg(f == null ? "0" : "1", f == null ? "没有收到文件" : "上传成功");
			o.addProperty("status", f == null ? "error" : "ok");
			if (f != null) {
				o.addProperty("filePath", f);
				o.addProperty("dataResult", f);
			}
			return o;
		});
		mem("/Circle/mobile/storefront_update.jspx", 'o', (r, u) -> {
			JsonObject st = find("stores", "store_num", r.param("store_num", ""));
			if (st == null || !str(st, "owner").equals(str(u, "memberId"))) {
				return msg("0", "店铺不存在或不属于您");
			}
			if (!r.param("storefront_img", "").isEmpty()) {
				st.addProperty("storefront_img", r.param("storefront_img", ""));
			}
			if (r.param("introduction") != null) {
				st.addProperty("introduction", r.param("introduction"));
			}
			return msg("1", "操作成功");
		});
		mem("/Circle/mobile/member/monitor_list.jspx", 'A', (r, u) -> {
			JsonArray a = new JsonArray();
			JsonObject st = find("stores", "store_num", r.param("store_num", ""));
			for (JsonObject m : list("monitors")) {
				if (st != null && myStores(u).contains(st) && str(m, "storeNum").equals(str(st, "store_num"))) {
					a.add(m);
				}
			}
			return a;
		});
		Fn saveMonitor = (r, u) -> {
			JsonObject st = find("stores", "store_num", r.param("store_num", "")), m = find("monitors", "monitor_id", r.param("monitor_id", ""));
			boolean upd = r.path.endsWith("update.jspx");
			if (st == null || !myStores(u).contains(st) || !IPV4.matcher(r.param("monitor_addr", "")).matches() || upd && m == null) {
				return obj("status", "fail", "msg", st == null || !myStores(u).contains(st) ? "店铺不存在" : upd && m == null ? "监控不存在" : "IP地址格式不正确");
			}
			if (!upd) {
				data.getAsJsonArray("monitors").add(m = obj("monitor_id", next()));
			}
			for (String k : new String[] {"monitor_name", "monitor_addr", "port", "username", "password"}) {
				m.addProperty(k, r.param(k, ""));
			}
			m.addProperty("storeNum", str(st, "store_num"));
			return obj("status", "succeed");
		};
		mem("/Circle/mobile/monitor_save.jspx", 'o', saveMonitor);
		mem("/Circle/mobile/monitor_update.jspx", 'o', saveMonitor);
		mem("/Circle/mobile/monitor_delete.jspx", 'o', (r, u) -> {
			JsonObject m = find("monitors", "monitor_id", r.param("monitor_id", ""));
			if (m == null || !myStores(u).contains(find("stores", "store_num", str(m, "storeNum")))) {
				return obj("status", "fail", "msg", "监控不存在");
			}
			data.getAsJsonArray("monitors").remove(m);
			return obj("status", "succeed");
		});
		mem("/Circle/mobile/monitorAlarm_list.jspx", 'a', (r, u) -> {
			String id = r.param("monitor_id", "");
			JsonArray out = new JsonArray();
			for (JsonObject x : newest(list("alarms"), "alarm_date")) {
				if (myStores(u).contains(find("stores", "store_num", str(x, "storefront_num"))) && (id.isEmpty() || id.equals(str(x, "monitor_id")))) {
					out.add(x);
				}
			}
			return ok("", out);
		});
	}

	/** Stores the user owns, then stores granted to the user. */
	private List<JsonObject> myStores(JsonObject u) {
		List<JsonObject> l = new ArrayList<>();
		String me = str(u, "memberId");
		for (JsonObject st : list("stores")) {
			if (str(st, "owner").equals(me)) {
				l.add(st);
			}
		}
		for (JsonObject g : list("grants")) {
			JsonObject st = find("stores", "storeId", str(g, "storeId"));
			if (str(g, "memberId").equals(me) && st != null && !l.contains(st)) {
				l.add(st);
			}
		}
		return l;
	}

	// ---------------------------------------------------------------- merchant authentication, wallet, transactions, POS, QR

	private void merchant() {
		mem(PAY + "auth_status_query.jspx", 'o', (r, u) -> {
			JsonObject m = find("merchants", "memberId", str(u, "memberId")), o = new JsonObject();
			o.addProperty("status", m == null ? 1 : m.get("status").getAsInt());
			o.addProperty("editStatus", m == null ? 1 : m.get("editStatus").getAsInt());
			o.addProperty("authInfo", str(m, "authInfo"));
			o.add("accountInfo", m == null ? JsonNull.INSTANCE : accountOut(r, m.getAsJsonObject("accountInfo")));
			return ok("", o);
		});
		mem(PAY + "auth_randcode.jspx", 'o', (r, u) -> {
			String m = r.param("mobile", "");
			return PHONE.matcher(m).matches() ? sendCode("auth", m) : msg("0", "手机号码格式不正确");
		});
		mem(PAY + "valid_auth_randcode.jspx", 'o', (r, u) ->
				checkCode("auth", r.param("mobile", ""), r.param("randCode", "")) ? msg("1", "验证成功") : msg("0", "验证码错误或已过期"));
		mem(PAY + "bank_list.jspx", 'a', (r, u) -> ok("", data.get("banks")));
		Fn submit = (r, u) -> {
			JsonObject m = find("merchants", "memberId", str(u, "memberId"));
			if (r.path.endsWith("data_update.jspx") && (m == null || !str(m.getAsJsonObject("accountInfo"), "id").equals(r.param("accountId", "")))) {
				return msg("0", "商户资料不存在");
			}
			if (m != null && (m.get("status").getAsInt() == 2 || m.get("editStatus").getAsInt() == 2 && m.get("status").getAsInt() == 1)) {
				return msg("0", m.get("status").getAsInt() == 2 ? "商户已加入，资料不能修改" : "资料审核中，不能修改");
			}
			JsonObject info = m == null ? obj("id", "A" + next()) : m.getAsJsonObject("accountInfo").deepCopy();
			for (String k : ACCOUNT_TEXT) {
				if (r.param(k) != null) {
					info.addProperty(k, r.param(k).trim());
				}
			}
			for (String k : new String[] {"areaId", "accountType"}) {
				if (r.intParam(k, -1) >= 0) {
					info.addProperty(k, r.intParam(k, 0));
				}
			}
			for (String k : ACCOUNT_IMG) {
				String f = r.files.get(k.equals("licenseImg") ? "licenceImg" : k);
				if (f != null) {
					info.addProperty(k, f);
				}
			}
			if (str(info, "bankCode").isEmpty()) {
				return msg("0", "请选择开户银行");
			}
			boolean send = "2".equals(r.param("commitType", "1"));
			if (send) {
				List<String> need = new ArrayList<>(Arrays.asList(ACCOUNT_TEXT));
				need.addAll(Arrays.asList(ACCOUNT_IMG));
				need.add("accountType");
				if (myStores(u).isEmpty()) {
					need.remove("storeNum"); // a merchant with no store in the malls picks none
				}
				for (String k : need) {
					if (str(info, k).isEmpty()) {
						return msg("0", "资料不完整：" + k);
					}
				}
			}
			if (m == null) {
				data.getAsJsonArray("merchants").add(m = obj("memberId", str(u, "memberId"), "authInfo", ""));
			}
			m.add("accountInfo", info);
			m.addProperty("status", 1);
			m.addProperty("editStatus", send ? 2 : 1);
			m.addProperty("authInfo", "");
			return msg("1", send ? "提交成功，请等待审核" : "保存成功");
		};
		mem(PAY + "data_submission.jspx", 'o', submit);
		mem(PAY + "data_update.jspx", 'o', submit);
		// the operator's review of a submitted merchant record: status 2 joined, 3 failed with authInfo
		pub("/stub/merchant_audit", (r, u) -> {
			JsonObject m = find("merchants", "memberId", r.param("memberId", ""));
			int st = r.intParam("status", 0);
			if (m == null || m.get("editStatus").getAsInt() != 2 || st != 2 && st != 3) {
				return msg("0", "没有待审核的资料");
			}
			m.addProperty("status", st);
			m.addProperty("editStatus", st == 2 ? 2 : 1);
			m.addProperty("authInfo", st == 3 ? r.param("authInfo", "资料审核未通过") : "");
			return msg("1", "审核完成");
		});
		mem(PAY + "wallet_info.jspx", 'o', (r, u) -> {
			if (!joined(u)) {
				return env("0", "尚未开通钱包", new JsonObject());
			}
			double bal = 0;
			for (JsonObject w : list("walletEntries")) {
				if (str(w, "memberId").equals(str(u, "memberId"))) {
					bal += (w.get("orderType").getAsInt() == 1 ? 1 : -1) * w.get("amount").getAsDouble();
				}
			}
			JsonObject o = obj("id", "W" + str(u, "memberId"));
			o.addProperty("availableBalance", Math.round(bal * 100) / 100.0);
			return ok("", o);
		});
		mem(PAY + "wallet_info_record.jspx", 'o', (r, u) -> {
			String wid = r.param("walletId", ""), from = r.param("startDate", ""), to = r.param("endDate", "");
			if (!joined(u) || !wid.isEmpty() && !wid.equals("W" + str(u, "memberId"))) {
				return env("0", "钱包不存在", new JsonObject());
			}
			List<JsonObject> l = new ArrayList<>();
			double cash = 0, rebate = 0;
			for (JsonObject w : newest(list("walletEntries"), "tradeDateText")) {
				String day = str(w, "tradeDateText").substring(0, 10);
				if (str(w, "memberId").equals(str(u, "memberId")) && (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) {
					JsonObject o = pick(w, "transationId", "orderType", "amount", "remark", "tradeDateText");
					o.addProperty("accountId", str(find("merchants", "memberId", str(u, "memberId")).getAsJsonObject("accountInfo"), "id"));
					l.add(o);
					cash += w.get("orderType").getAsInt() == 2 ? w.get("amount").getAsDouble() : 0;
					rebate += w.get("orderType").getAsInt() == 1 ? w.get("amount").getAsDouble() : 0;
				}
			}
			JsonObject o = obj("cash", String.format("%.2f", cash), "rebate", String.format("%.2f", rebate));
			o.addProperty("totalNum", l.size());
			o.add("list", page(l, r.intParam("pageNo", 1), r.intParam("pageSize", 15)));
			return ok("", o);
		});
		Fn trans = (r, u) -> {
			boolean hist = r.path.contains("hist_");
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject t : newest(list("transactions"), "tradeDateText")) {
				if (str(t, "memberId").equals(str(u, "memberId")) && hist != str(t, "tradeDateText").startsWith(today)) {
					l.add(pick(t, "amount", "orderNo", "tradeDateText", "orderWay", "orderstatus", "settleStatus"));
				}
			}
			return ok("", page(l, r.intParam("pageNo", 1), r.intParam("pageSize", 15)));
		};
		mem(PAY + "transaction_record.jspx", 'a', trans);
		mem(PAY + "hist_transaction_record.jspx", 'a', trans);
		mem(PAY + "qr_code_url.jspx", 's', (r, u) -> !joined(u) ? env("0", "商户尚未加入", new JsonPrimitive(""))
				: ok("", new JsonPrimitive(r.abs("/Circle/pay/qr.jhtml?merchant="
				+ str(find("merchants", "memberId", str(u, "memberId")).getAsJsonObject("accountInfo"), "id")))));
		// the page a payer opens from the merchant's QR code: a form, and with an amount a recorded payment
		pub("/Circle/pay/qr.jhtml", (r, u) -> {
			JsonObject m = first(list("merchants"), x -> str(x.getAsJsonObject("accountInfo"), "id").equals(r.param("merchant", "")));
			if (m == null || m.get("status").getAsInt() != 2) {
				return new Out(404, "text/html;charset=UTF-8", html("扫码支付", "<p>商户不存在</p>"));
			}
			String name = str(m.getAsJsonObject("accountInfo"), "merchantName");
			double amount;
			try {
				amount = Double.parseDouble(r.param("amount", "x"));
			} catch (NumberFormatException e) {
				return html("向" + name + "付款", "<form method='post'>金额：<input name='amount'/> <select name='orderWay'><option value='1'>微信</option>"
						+ "<option value='2'>支付宝</option></select> <button type='submit'>支付</button></form>");
			}
			if (amount <= 0) {
				return html("支付失败", "<p>金额不正确</p>");
			}
			JsonObject t = obj("memberId", str(m, "memberId"), "orderNo", "Q" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + next(),
					"tradeDateText", now());
			t.addProperty("amount", Math.round(amount * 100) / 100.0);
			t.addProperty("orderWay", r.intParam("orderWay", 1));
			t.addProperty("orderstatus", 2);
			t.addProperty("settleStatus", 1);
			data.getAsJsonArray("transactions").add(t);
			return html("支付成功", "<p>已向" + esc(name) + "支付 ¥" + t.get("amount") + "</p><p>订单号：" + str(t, "orderNo") + "</p>");
		});
		mem(PAY + "my_pos_list.jspx", 'a', (r, u) -> {
			JsonArray a = new JsonArray();
			for (JsonObject p : list("pos")) {
				if (str(p, "memberId").equals(str(u, "memberId"))) {
					a.add(pick(p, "posCode", "posModel", "status"));
				}
			}
			return ok("", a);
		});
	}

	private boolean joined(JsonObject u) {
		JsonObject m = find("merchants", "memberId", str(u, "memberId"));
		return m != null && m.get("status").getAsInt() == 2;
	}

	private JsonObject accountOut(Req r, JsonObject info) {
		JsonObject o = info.deepCopy();
		for (String k : ACCOUNT_IMG) {
			o.addProperty(k, r.abs(str(info, k)));
		}
		return o;
	}

	// ---------------------------------------------------------------- e-account and the bank host

	private void bank() {
		final JsonObject bank = data.getAsJsonObject("bank");
		mem("/Circle/mobile/payment/queryOpenAccountStatus.jspx", 'o', (r, u) -> {
			if (!str(bank, "appKey").equals(r.param("appKey", ""))) {
				return env("0", "appKey错误", new JsonObject());
			}
			String t = UUID.randomUUID().toString().replace("-", "");
			tokens.put(t, str(u, "memberId"));
			return ok("", obj("url", str(bank, "url"), "thirdCor", str(bank, "thirdCor"), "encryptParameter", t,
					"status", u.get("eAccount").getAsBoolean() ? "2" : "1"));
		});
		pub(BANK + "account/queryOpenAccountStatus.jhtml", (r, u) -> {
			JsonObject x = bankUser(r, bank);
			return x == null ? obj("retCode", "100001", "retMsg", "身份校验失败")
					: obj("retCode", "000000", "retMsg", "成功", "status", x.get("eAccount").getAsBoolean() ? "1" : "0", "account", str(x, "eAccountNo"));
		});
		pub(BANK + "thirdcust/getSignTime.jhtml", (r, u) -> str(bank, "thirdCor").equals(r.param("thirdCor", "")) && !r.param("encryptParameter", "").isEmpty()
				? obj("retCode", "000000", "retMsg", "成功", "signTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
				: obj("retCode", "100001", "retMsg", "参数错误"));
		pub("/Circle/mobile/getEncryptProtocol.jspx", (r, u) -> new Out(200, "text/plain;charset=UTF-8",
				"'" + Base64.getEncoder().encodeToString(r.param("oriData", "").getBytes(StandardCharsets.UTF_8)) + "'"));
		pub(BANK + "account/openAccountPrompt.jhtml", (r, u) -> {
			JsonObject x = bankUser(r, bank);
			if (x == null || x.get("eAccount").getAsBoolean()) {
				return bankHome(x);
			}
			return html("开通e账通", "<p>户名：" + esc(str(x, "realname")) + "</p><p>证件号：" + esc(str(x, "idCard2")) + "</p>"
					+ "<form method='post' action='" + BANK + "account/openAccount.jhtml'><input type='hidden' name='thirdCor' value='" + esc(r.param("thirdCor", ""))
					+ "'/><input type='hidden' name='encryptParameter' value='" + esc(r.param("encryptParameter", "")) + "'/><button type='submit'>立即开通</button></form>");
		});
		pub(BANK + "account/openAccount.jhtml", (r, u) -> {
			JsonObject x = bankUser(r, bank);
			if (x != null && !x.get("eAccount").getAsBoolean()) {
				x.addProperty("eAccount", true);
				x.addProperty("eAccountNo", "623058" + String.format("%010d", Long.parseLong(str(x, "memberId").replaceAll("\\D", "0")) % 10000000000L));
			}
			return bankHome(x);
		});
		// e-account pay page of one bill: a billing stand-in, no money moves, so its pay button answers unpaid
		pub(BANK + "custom/payment.jhtml", (r, u) -> {
			JsonObject x = bankUser(r, bank), b = x == null ? null : bill(x, r.param("paymentId", ""));
			if (b == null || !x.get("eAccount").getAsBoolean()) {
				return b == null ? bankHome(null) : bankHome(x);
			}
			double amt;
			try {
				amt = Double.parseDouble(r.param("totalAmount", ""));
			} catch (NumberFormatException e) {
				amt = -1;
			}
			String state = b.get("status").getAsInt() == 2 ? "已缴费" : amt != total(b) ? "金额不符" : "未缴费";
			return html("e账通支付", "<p>所属月份：" + esc(str(b, "monthBelong")) + "</p><p>金额：¥" + total(b) + "</p><p>状态：" + state
					+ "</p><button onclick=\"Phone.backToNative('unpaid')\">确认支付</button>");
		});
		pub(BANK + "acctmanage/eAcctHome.jhtml", (r, u) -> bankHome(bankUser(r, bank)));
		pub(BANK + "custom/wallet.jhtml", (r, u) -> {
			JsonObject x = bankUser(r, bank);
			if (x == null) {
				return bankHome(null);
			}
			StringBuilder b = new StringBuilder("<p>e账通：" + (x.get("eAccount").getAsBoolean() ? str(x, "eAccountNo") : "未开通") + "</p><ul>");
			for (JsonObject bl : list("bills")) {
				if (myStores(x).contains(find("stores", "storeId", str(bl, "storeId"))) && bl.get("status").getAsInt() == 1) {
					b.append("<li>").append(esc(str(bl, "monthBelong"))).append(" 待缴 ¥").append(total(bl)).append("</li>");
				}
			}
			return html("我的钱包", b + "</ul>");
		});
	}

	private JsonObject bankUser(Req r, JsonObject bank) {
		String id = tokens.get(r.param("encryptParameter", ""));
		return str(bank, "thirdCor").equals(r.param("thirdCor", "")) && id != null ? find("users", "memberId", id) : null;
	}

	private Object bankHome(JsonObject x) {
		if (x == null) {
			return new Out(403, "text/html;charset=UTF-8", html("e账通", "<p>身份校验失败，请重新进入</p>"));
		}
		return html("e账通", "<p>户名：" + esc(str(x, "realname")) + "</p><p>" + (x.get("eAccount").getAsBoolean()
				? "账号：" + str(x, "eAccountNo") + "</p><p>状态：已开通" : "状态：未开通") + "</p>");
	}

	// ---------------------------------------------------------------- chat: service agents and conversations

	private void chat() {
		mem("/Circle/mobile/getFriendList.jspx", 'A', (r, u) -> {
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject a : list("agents")) {
				int unread = 0;
				for (JsonObject c : conversation(u, str(a, "name"))) {
					unread += c.get("left").getAsBoolean() && !c.has("read") ? 1 : 0;
				}
				JsonObject o = obj("name", str(a, "name"));
				o.addProperty("count", unread);
				l.add(o);
			}
			return page(l, r.intParam("pageNo", 1), r.intParam("pageSize", 15));
		});
		mem("/Circle/mobile/topic_id.jspx", 's', (r, u) -> find("agents", "name", r.param("toUser", "")) == null ? env("0", "客服不存在", new JsonPrimitive(""))
				: ok("", new JsonPrimitive(str(u, "memberId") + "_" + r.param("toUser", ""))));
		mem("/Circle/mobile/commit_chat.jspx", 'o', (r, u) -> {
			JsonObject a = find("agents", "name", r.param("toUser", ""));
			String file = r.files.isEmpty() ? "" : r.files.values().iterator().next();
			if (a == null || r.param("content", "").isEmpty() && file.isEmpty()) {
				return env("0", a == null ? "客服不存在" : "消息不能为空", new JsonObject());
			}
			conversation(u, str(a, "name"));
			JsonObject c = message(u, str(a, "name"), false, r.param("content", ""), r.intParam("messageType", file.isEmpty() ? 1 : 4));
			c.addProperty("filePath", file);
			c.addProperty("size", r.param("size", "0"));
			if (!str(a, "autoReply").isEmpty()) {
				message(u, str(a, "name"), true, str(a, "autoReply"), 1);
			}
			return ok("发送成功", chatOut(c));
		});
		// a bare array of Conversation {message_type, output: the message}, oldest first
		mem("/Circle/mobile/getConversationList.jspx", 'A', (r, u) -> {
			List<JsonObject> l = conversation(u, r.param("toUser", ""));
			int size = r.intParam("pageSize", 15), end = Math.max(0, l.size() - (r.intParam("pageNo", 1) - 1) * size);
			JsonArray a = new JsonArray();
			for (JsonObject c : l.subList(Math.max(0, end - size), end)) {
				c.addProperty("read", true);
				JsonObject o = obj("message_type", str(c, "messageType"));
				o.add("output", chatOut(c));
				a.add(o);
			}
			return a;
		});
	}

	/** The user's messages with an agent, oldest first; a new conversation starts with the agent's greeting. */
	private List<JsonObject> conversation(JsonObject u, String agent) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject c : list("chats")) {
			if (str(c, "memberId").equals(str(u, "memberId")) && str(c, "agent").equals(agent)) {
				l.add(c);
			}
		}
		JsonObject a = find("agents", "name", agent);
		if (l.isEmpty() && a != null) {
			l.add(message(u, agent, true, str(a, "greeting"), 1));
		}
		return l;
	}

	private JsonObject message(JsonObject u, String agent, boolean left, String content, int type) {
		JsonObject c = obj("memberId", str(u, "memberId"), "agent", agent, "content", content, "createTime", now(), "filePath", "", "size", "0");
		c.addProperty("left", left);
		c.addProperty("messageType", type);
		data.getAsJsonArray("chats").add(c);
		return c;
	}

	private JsonObject chatOut(JsonObject c) {
		JsonObject o = pick(c, "messageType", "left", "content", "createTime", "filePath", "size");
		o.addProperty("fromUser", c.get("left").getAsBoolean() ? str(c, "agent") : str(c, "memberId"));
		o.addProperty("toUser", c.get("left").getAsBoolean() ? str(c, "memberId") : str(c, "agent"));
		o.addProperty("sendStatus", 1);
		return o;
	}

	// ---------------------------------------------------------------- helpers

	private static JsonObject env(String code, String msg, JsonElement data) {
		JsonObject o = obj("respCode", code, "respMsg", msg);
		if (data != null) {
			o.add("dataResult", data);
		}
		return o;
	}

	private static JsonObject ok(String msg, JsonElement data) {
		return env("1", msg.isEmpty() ? "成功" : msg, data);
	}

	private static JsonObject msg(String code, String msg) {
		return env(code, msg, null);
	}

	private static JsonObject obj(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.addProperty(kv[i], kv[i + 1]);
		}
		return o;
	}

	private static JsonArray arr(JsonElement... es) {
		JsonArray a = new JsonArray();
		for (JsonElement e : es) {
			a.add(e);
		}
		return a;
	}

	private static JsonObject pick(JsonObject src, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) {
			o.add(k, src.has(k) ? src.get(k).deepCopy() : new JsonPrimitive(""));
		}
		return o;
	}

	/** A string member, "" when the object or the member is missing. */
	private static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private List<JsonObject> list(String name) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray(name)) {
			l.add(e.getAsJsonObject());
		}
		return l;
	}

	private JsonObject find(String list, String key, String value) {
		return first(list(list), o -> str(o, key).equals(value));
	}

	private static JsonObject first(List<JsonObject> l, Predicate<JsonObject> p) {
		for (JsonObject o : l) {
			if (p.test(o)) {
				return o;
			}
		}
		return null;
	}

	/** Newest first by a date-like key; among equal keys the later added comes first. */
	private static List<JsonObject> newest(List<JsonObject> src, final String key) {
		List<JsonObject> l = new ArrayList<>(src);
		Collections.reverse(l);
		l.sort(Comparator.comparing((JsonObject o) -> str(o, key)).reversed());
		return l;
	}

	private static JsonArray page(List<JsonObject> l, int pageNo, int pageSize) {
		JsonArray a = new JsonArray();
		int from = Math.max(0, (pageNo - 1) * Math.max(1, pageSize));
		for (int i = from; i < Math.min(l.size(), from + Math.max(1, pageSize)); i++) {
			a.add(l.get(i));
		}
		return a;
	}

	private String next() {
		return String.valueOf(++seq);
	}

	private static String display(JsonObject u) {
		return str(u, "realname").isEmpty() ? str(u, "merchant_name") : str(u, "realname");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>"
				+ esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
	}
}
