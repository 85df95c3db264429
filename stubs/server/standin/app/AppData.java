/*
 * Stand-in for the app server (ApiConfig.BASE_URL, "?m=<name>") and the other web hosts the app
 * names: the in-memory state (users, SMS codes, sessions, jobs, merchants, notices, car brands,
 * sites, releases) and the rules of every call. AppServer carries it over HTTP.
 */
package standin.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AppData {
    static final String OK = "0";
    static final String FAIL = "1";
    static final String NEED_LOGIN = "-1";

    /** An SMS code stays valid this long. */
    static final long CODE_TTL_MS = 10 * 60 * 1000L;

    static final class User {
        long id;
        String mobile;
        String pwdHash;
        String token;
        String nickname = "";
        int sex;
        String birthday = "";
        String careerId = "";
        byte[] photo;
        int photoVersion;
        final List<Merchant> merchants = new ArrayList<Merchant>();
        final List<Notice> reminders = new ArrayList<Notice>();
        final List<String[]> appointments = new ArrayList<String[]>();
    }

    static final class Merchant {
        final long id;
        final int type;
        final String code;
        final String name;
        final String address;

        Merchant(long id, int type, String code, String name, String address) {
            this.id = id;
            this.type = type;
            this.code = code;
            this.name = name;
            this.address = address;
        }
    }

    /** A system notice (type 1) or a reminder to one user (type 2). */
    static final class Notice {
        long id;
        int type;
        long owner;
        String title;
        String content;
        long sendTime;
    }

    static final class SmsCode {
        String code;
        long expiresAt;
    }

    /** A session is what the cookie names; login, reg and login_auto tie a user to it. */
    static final class Session {
        String id;
        Long uid;
    }

    /** The caller of one request: its parameters and the session its cookie names. */
    static final class Call {
        final Map<String, String> params;
        final Map<String, byte[]> files;
        Session session;

        Call(Map<String, String> params, Map<String, byte[]> files, Session session) {
            this.params = params;
            this.files = files;
            this.session = session;
        }

        String get(String key) {
            return params.get(key);
        }
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Long, User> mUsers = new LinkedHashMap<Long, User>();
    private final Map<String, SmsCode> mCodes = new LinkedHashMap<String, SmsCode>();
    private final Map<String, String> mLastSms = new LinkedHashMap<String, String>();
    private final Map<String, Session> mSessions = new LinkedHashMap<String, Session>();
    private final Map<String, String> mJobs = new LinkedHashMap<String, String>();
    private final List<Merchant> mMerchants = new ArrayList<Merchant>();
    private final List<Notice> mNotices = new ArrayList<Notice>();
    final Map<Integer, Object[]> brands = new LinkedHashMap<Integer, Object[]>();
    final Map<Integer, String> sites = new LinkedHashMap<Integer, String>();
    final Map<Integer, int[]> routes = new LinkedHashMap<Integer, int[]>();
    /** Per app ("driver", "passenger"): { Integer versionCode, byte[] apk }. */
    final Map<String, Object[]> releases = new LinkedHashMap<String, Object[]>();
    private long mNextUserId = 10001;
    private long mNextNoticeId = 1;

    AppData() {
        String[] jobs = {"学生", "教师", "医生", "工程师", "销售", "公务员", "自由职业", "其他"};
        for (int i = 0; i < jobs.length; i++) {
            mJobs.put(String.valueOf(i + 1), jobs[i]);
        }
        mMerchants.add(new Merchant(1, 1, "M1001", "城东汽车美容店", "东城区建国路 18 号"));
        mMerchants.add(new Merchant(2, 1, "M1002", "阳光洗车中心", "朝阳区光华路 6 号"));
        mMerchants.add(new Merchant(3, 2, "M2001", "顺达汽修厂", "丰台区南四环西路 120 号"));
        mMerchants.add(new Merchant(4, 2, "M2002", "星悦 4S 店", "海淀区北四环西路 66 号"));
        long now = nowSeconds();
        addNotice(1, 0, "欢迎使用", "欢迎使用本应用，扫描商户二维码即可绑定商户。", now - 3 * 86400);
        addNotice(1, 0, "系统维护通知", "本周六 02:00-04:00 系统维护，期间暂停服务。", now - 86400);
        Object[][] seedBrands = {{1, "奥迪", "A"}, {2, "宝马", "B"}, {3, "奔驰", "B"}, {4, "本田", "B"},
                {5, "大众", "D"}, {6, "丰田", "F"}, {7, "福特", "F"}, {8, "日产", "R"}};
        for (Object[] b : seedBrands) {
            brands.put((Integer) b[0], b);
        }
        String[] siteNames = {"北京西站", "首都机场", "天津站", "廊坊站", "保定东站"};
        for (int i = 0; i < siteNames.length; i++) {
            sites.put(i + 1, siteNames[i]);
        }
        routes.put(1, new int[] {3, 4, 5});
        routes.put(2, new int[] {3, 4});
        routes.put(3, new int[] {1, 2});
        releases.put("driver", new Object[] {2, AppServer.apk("driver", 2)});
        releases.put("passenger", new Object[] {2, AppServer.apk("passenger", 2)});
    }

    // ---- sessions and users ----

    synchronized Session session(String id) {
        return id == null ? null : mSessions.get(id);
    }

    private Session openSession(Call call) {
        if (call.session == null) {
            call.session = new Session();
            call.session.id = randomHex(16);
            mSessions.put(call.session.id, call.session);
        }
        return call.session;
    }

    /** The user named by uid+token when the call sends them, else the session's user. */
    private User current(Call call) {
        String uid = call.get("uid");
        String token = call.get("token");
        if (uid != null || token != null) {
            return byToken(uid, token);
        }
        if (call.session != null && call.session.uid != null) {
            return mUsers.get(call.session.uid);
        }
        return null;
    }

    synchronized User byToken(String uid, String token) {
        User u = uid == null ? null : mUsers.get(toLong(uid));
        return u != null && u.token != null && u.token.equals(token) ? u : null;
    }

    private User byMobile(String mobile) {
        for (User u : mUsers.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    synchronized User user(long id) {
        return mUsers.get(id);
    }

    synchronized String lastSms(String mobile) {
        return mLastSms.get(mobile);
    }

    synchronized void addAppointment(long uid, long merchantId, String item, String price) {
        mUsers.get(uid).appointments.add(new String[] {merchant(merchantId).name, item, price,
                String.valueOf(nowSeconds())});
    }

    // ---- the API: one method per "m" ----

    synchronized Map<String, Object> api(String m, Call call, String host) {
        if ("vcode".equals(m)) {
            return vcode(call);
        } else if ("reg".equals(m)) {
            return reg(call, host);
        } else if ("login".equals(m)) {
            return login(call, host);
        } else if ("login_auto".equals(m)) {
            return loginAuto(call, host);
        } else if ("findpwd".equals(m)) {
            return findPwd(call);
        } else if ("career_list".equals(m)) {
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<String, String> e : mJobs.entrySet()) {
                list.add(AppServer.obj("id", e.getKey(), "career_name", e.getValue()));
            }
            return ok("", AppServer.obj("list", list));
        }
        User u = current(call);
        if (u == null) {
            return fail(NEED_LOGIN, call.get("token") == null ? "请先登录" : "登录已失效，请重新登录");
        }
        if ("get_c_info".equals(m)) {
            return ok("", userJson(u, host, false));
        } else if ("update_c_info".equals(m)) {
            return updateInfo(u, call, host);
        } else if ("update_pwd".equals(m)) {
            return updatePwd(u, call);
        } else if ("logout".equals(m)) {
            u.token = null;
            for (Session s : mSessions.values()) {
                if (s.uid != null && s.uid == u.id) {
                    s.uid = null;
                }
            }
            return ok("已退出登录", AppServer.obj());
        } else if ("my_c_business".equals(m)) {
            List<Object> list = new ArrayList<Object>();
            for (Merchant b : u.merchants) {
                list.add(merchantJson(b, host));
            }
            return ok("", list);
        } else if ("bind_business".equals(m)) {
            return bind(u, call, host);
        } else if ("unbind_business".equals(m)) {
            return unbind(u, call);
        } else if ("sysmessagelist".equals(m)) {
            List<Object> list = new ArrayList<Object>();
            for (Notice n : mNotices) {
                list.add(AppServer.obj("id", n.id, "type", n.type, "title", n.title, "summary", summary(n),
                        "pic", host + "/pic/notice/" + n.id + ".png", "url", host + "/notice?id=" + n.id,
                        "send_time", n.sendTime));
            }
            return ok("", AppServer.obj("sysmsg", list));
        } else if ("remindmessagelist".equals(m)) {
            List<Object> list = new ArrayList<Object>();
            for (Notice n : u.reminders) {
                list.add(noticeJson(n));
            }
            return ok("", AppServer.obj("remmsg", list));
        } else if ("messagedetail".equals(m)) {
            Notice n = notice(toLong(call.get("id")), u);
            if (n == null) {
                return fail(FAIL, "消息不存在");
            }
            List<Object> detail = new ArrayList<Object>();
            detail.add(noticeJson(n));
            return ok("", AppServer.obj("detail", detail));
        } else if ("wukong_auth".equals(m)) {
            String domain = AppServer.imDomain();
            String nonce = randomHex(8);
            long timestamp = System.currentTimeMillis();
            return ok("", AppServer.obj("domain", domain, "nonce", nonce,
                    "signature", AppServer.signWukongAuth(domain, u.id, nonce, timestamp),
                    "openId", u.id, "timestamp", timestamp));
        }
        return fail(FAIL, "未知接口: " + m);
    }

    private Map<String, Object> vcode(Call call) {
        String mobile = call.get("mobile");
        if (!validMobile(mobile)) {
            return fail(FAIL, "手机号格式不正确");
        }
        if (byMobile(mobile) != null) {
            return fail(FAIL, "该手机号已注册");
        }
        SmsCode code = new SmsCode();
        code.code = String.format("%06d", mRandom.nextInt(1000000));
        code.expiresAt = System.currentTimeMillis() + CODE_TTL_MS;
        mCodes.put(mobile, code);
        // Unlike a real SMS gateway, nothing reaches a phone here: sms only prints the text and
        // keeps the code per mobile. A test reads the code back to fill in the code field, as
        // RunApp does after pressing send.
        sms(mobile, code.code, "验证码 " + code.code + "，10 分钟内有效。");
        Map<String, Object> reply = ok("验证码已发送", AppServer.obj());
        reply.put("session_id", openSession(call).id);
        return reply;
    }

    private Map<String, Object> reg(Call call, String host) {
        String mobile = call.get("mobile");
        String pwd = call.get("pwd");
        if (!validMobile(mobile)) {
            return fail(FAIL, "手机号格式不正确");
        }
        if (byMobile(mobile) != null) {
            return fail(FAIL, "该手机号已注册");
        }
        SmsCode code = mCodes.get(mobile);
        if (code == null || !code.code.equals(call.get("vcode"))) {
            return fail(FAIL, "验证码错误");
        }
        if (code.expiresAt < System.currentTimeMillis()) {
            return fail(FAIL, "验证码已过期");
        }
        if (pwd == null || pwd.length() == 0) {
            return fail(FAIL, "密码不能为空");
        }
        mCodes.remove(mobile);
        User u = new User();
        u.id = mNextUserId++;
        u.mobile = mobile;
        u.pwdHash = hash(pwd);
        mUsers.put(u.id, u);
        remind(u, "欢迎注册！完善资料并扫描商户二维码即可绑定商户。");
        return signIn(u, call, host, "注册成功", true);
    }

    private Map<String, Object> login(Call call, String host) {
        User u = byMobile(call.get("mobile"));
        if (u == null) {
            return fail(FAIL, "该手机号未注册");
        }
        if (!hash(call.get("pwd")).equals(u.pwdHash)) {
            return fail(FAIL, "密码错误");
        }
        return signIn(u, call, host, "登录成功", true);
    }

    private Map<String, Object> loginAuto(Call call, String host) {
        User u = byToken(call.get("uid"), call.get("token"));
        if (u == null) {
            return fail(NEED_LOGIN, "登录已失效，请重新登录");
        }
        return signIn(u, call, host, "登录成功", false);
    }

    private Map<String, Object> signIn(User u, Call call, String host, String msg, boolean newToken) {
        if (newToken || u.token == null) {
            u.token = randomHex(16);
        }
        openSession(call).uid = u.id;
        return ok(msg, userJson(u, host, true));
    }

    private Map<String, Object> findPwd(Call call) {
        User u = byMobile(call.get("mobile"));
        if (u == null) {
            return fail(FAIL, "该手机号未注册");
        }
        String pwd = String.format("%06d", mRandom.nextInt(1000000));
        u.pwdHash = hash(pwd);
        sms(u.mobile, pwd, "您的新密码是 " + pwd + "，请登录后修改。");
        return ok("新密码已通过短信发送", AppServer.obj());
    }

    private Map<String, Object> updatePwd(User u, Call call) {
        String newPwd = call.get("newpwd");
        if (!hash(call.get("oldpwd")).equals(u.pwdHash)) {
            return fail(FAIL, "原密码错误");
        }
        if (newPwd == null || newPwd.length() == 0) {
            return fail(FAIL, "新密码不能为空");
        }
        u.pwdHash = hash(newPwd);
        return ok("修改成功", AppServer.obj());
    }

    /** Every field is optional; all are checked before any is stored. */
    private Map<String, Object> updateInfo(User u, Call call, String host) {
        String sexText = call.get("sex");
        String nickname = call.get("nickname");
        String birthday = call.get("birthday");
        String career = call.get("career");
        byte[] photo = call.files.get("file1");
        int sex = u.sex;
        if (sexText != null) {
            if ("1".equals(sexText) || "男".equals(sexText)) {
                sex = 1;
            } else if ("2".equals(sexText) || "女".equals(sexText)) {
                sex = 2;
            } else {
                return fail(FAIL, "性别参数错误");
            }
        }
        if (nickname != null && nickname.trim().length() == 0) {
            return fail(FAIL, "昵称不能为空");
        }
        if (birthday != null && !validDate(birthday)) {
            return fail(FAIL, "生日格式不正确");
        }
        if (career != null && !mJobs.containsKey(career)) {
            return fail(FAIL, "职业不存在");
        }
        if (photo != null && AppServer.imageType(photo) == null) {
            return fail(FAIL, "头像格式不正确");
        }
        u.sex = sex;
        if (nickname != null) {
            u.nickname = nickname.trim();
        }
        if (birthday != null) {
            u.birthday = birthday;
        }
        if (career != null) {
            u.careerId = career;
        }
        if (photo != null) {
            u.photo = photo;
            u.photoVersion++;
        }
        return ok("保存成功", userJson(u, host, false));
    }

    /** code is the merchant code the scanner read from the QR code. */
    private Map<String, Object> bind(User u, Call call, String host) {
        Merchant b = null;
        for (Merchant each : mMerchants) {
            if (each.code.equalsIgnoreCase(String.valueOf(call.get("code")).trim())) {
                b = each;
            }
        }
        if (b == null) {
            return fail(FAIL, "无效的商户二维码");
        }
        if (u.merchants.contains(b)) {
            return fail(FAIL, "您已绑定该商户");
        }
        u.merchants.add(b);
        remind(u, "您已成功绑定商户「" + b.name + "」。");
        return ok("绑定成功", merchantJson(b, host));
    }

    private Map<String, Object> unbind(User u, Call call) {
        long bid = toLong(call.get("bid"));
        for (Merchant b : u.merchants) {
            if (b.id == bid && String.valueOf(b.type).equals(call.get("type"))) {
                u.merchants.remove(b);
                remind(u, "您已解除与商户「" + b.name + "」的绑定。");
                return ok("解绑成功", AppServer.obj());
            }
        }
        return fail(FAIL, "未绑定该商户");
    }

    // ---- what the web pages read ----

    synchronized Merchant merchant(long id) {
        for (Merchant b : mMerchants) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    synchronized boolean bound(User u, Merchant b) {
        return u != null && u.merchants.contains(b);
    }

    /** A system notice, or a reminder of the given user. */
    synchronized Notice notice(long id, User u) {
        for (Notice n : mNotices) {
            if (n.id == id) {
                return n;
            }
        }
        if (u != null) {
            for (Notice n : u.reminders) {
                if (n.id == id) {
                    return n;
                }
            }
        }
        return null;
    }

    synchronized List<String[]> appointments(User u) {
        return new ArrayList<String[]>(u.appointments);
    }

    // ---- helpers ----

    private void addNotice(int type, long owner, String title, String content, long sendTime) {
        Notice n = new Notice();
        n.id = mNextNoticeId++;
        n.type = type;
        n.owner = owner;
        n.title = title;
        n.content = content;
        n.sendTime = sendTime;
        if (type == 1) {
            mNotices.add(n);
        } else {
            mUsers.get(owner).reminders.add(n);
        }
    }

    /** The SMS gateway: keeps the code for lastSmsCode and prints the text. */
    private void sms(String mobile, String code, String text) {
        mLastSms.put(mobile, code);
        System.out.println("[sms] " + mobile + ": " + text);
    }

    private void remind(User u, String content) {
        addNotice(2, u.id, "提醒消息", content, nowSeconds());
    }

    private static String summary(Notice n) {
        return n.content.length() > 20 ? n.content.substring(0, 20) + "…" : n.content;
    }

    private static Map<String, Object> noticeJson(Notice n) {
        return AppServer.obj("id", n.id, "type", n.type, "title", n.title, "content", n.content,
                "send_time", n.sendTime);
    }

    private Map<String, Object> userJson(User u, String host, boolean withToken) {
        Map<String, Object> json = AppServer.obj("id", u.id, "mobile", u.mobile, "nickname", u.nickname,
                "sex", u.sex, "birthday", u.birthday, "career_id", u.careerId, "career_name",
                mJobs.containsKey(u.careerId) ? mJobs.get(u.careerId) : "",
                "headpic", u.photo == null ? host + "/pic/avatar/default.png"
                        : host + "/photo/" + u.id + "?v=" + u.photoVersion);
        if (withToken) {
            json.put("token", u.token);
        }
        return json;
    }

    private static Map<String, Object> merchantJson(Merchant b, String host) {
        return AppServer.obj("id", b.id, "type", b.type, "name", b.name, "address", b.address,
                "cover_pic", host + "/pic/merchant/" + b.id + ".png", "link", host + "/shop?id=" + b.id);
    }

    static Map<String, Object> ok(String msg, Object params) {
        return AppServer.obj("resp", OK, "msg", msg, "params", params);
    }

    static Map<String, Object> fail(String resp, String msg) {
        return AppServer.obj("resp", resp, "msg", msg);
    }

    private static boolean validMobile(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    private static boolean validDate(String text) {
        if (!text.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            return false;
        }
        String[] f = text.split("-");
        try {
            return !LocalDate.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]))
                    .isAfter(LocalDate.now());
        } catch (DateTimeException e) {
            return false;
        }
    }

    static long toLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return AppServer.hex(b);
    }

    private static String hash(String pwd) {
        if (pwd == null) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return AppServer.hex(md.digest(("cover:" + pwd).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
