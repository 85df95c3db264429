// Stand-in for the IM server's services (not the real server): the operations the client calls
// under /r/<Domain>/<method>, each computed from the request and kept in memory.
package standin.im;

import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.coldBoot.models.ColdBootTokenModel;
import com.alibaba.wukong.idl.log.models.AlarmModel;
import com.selrovel.pack.common.TypeHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standin.app.AppServer;

/**
 * The handlers of the IM stand-in, registered on an ImServer by install(). Later services are
 * added here the same way.
 * <ul>
 * <li>OAuthI/alogin: the ColdBootTokenModel must carry the app server's signature
 * (AppServer.verifyWukongAuth), else ERR_SIGNATURE; gives a new access token (that "/reg" then
 * accepts) and refresh token.</li>
 * <li>OAuthI/login (account + password, or mobile + the code of sendLoginSms; register creates
 * the account), OAuthI/sendLoginSms, OAuthI/refreshToken (a refresh token is good once).</li>
 * <li>OAuthI/kickout: closes the caller's connection on that device after "/push/kickout".</li>
 * <li>LogI/alarm: kept in alarms().</li>
 * <li>IDLMessageStatus/updateToRead: the message ids are kept as read by the caller.</li>
 * </ul>
 */
public final class ImServices {

    public static final String ERR_SIGNATURE = "401001";
    public static final String ERR_PASSWORD = "401002";
    public static final String ERR_REFRESH_TOKEN = "401003";
    public static final String ERR_ACCOUNT_EXISTS = "409001";
    public static final String ERR_NO_DEVICE = "404001";

    static final class Account {
        final long openId;
        final String password;

        Account(long openId, String password) {
            this.openId = openId;
            this.password = password;
        }
    }

    static final class Profile {
        String domain;
        String nickname;
        String mobile;
    }

    private static final AtomicLong sNextOpenId = new AtomicLong(900000);
    private static final Map<Long, Profile> sProfiles = new ConcurrentHashMap<Long, Profile>();
    private static final Map<String, Account> sAccounts = new ConcurrentHashMap<String, Account>();
    private static final Map<String, String> sSmsCodes = new ConcurrentHashMap<String, String>();
    private static final Map<String, Long> sRefreshTokens = new ConcurrentHashMap<String, Long>();
    private static final Map<Long, String> sAccessTokens = new ConcurrentHashMap<Long, String>();
    private static final List<AlarmModel> sAlarms = new CopyOnWriteArrayList<AlarmModel>();
    private static final Map<String, List<Long>> sRead = new ConcurrentHashMap<String, List<Long>>();
    private static final Random sRandom = new Random();

    private ImServices() {
    }

    public static void install(final ImServer im) {
        RelationServices.install(im, sProfiles, sNextOpenId);
        im.registerNoAuth("OAuthI/alogin", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                ColdBootTokenModel token = (ColdBootTokenModel) call.args(ColdBootTokenModel.class)[0];
                long openId;
                try {
                    openId = Long.parseLong(token.openId);
                } catch (RuntimeException e) {
                    throw new ImServer.RpcError(ERR_SIGNATURE, "openId invalid");
                }
                if (token.timestamp == null || !AppServer.verifyWukongAuth(token.domain, openId, token.nonce,
                        token.timestamp, token.signature)) {
                    throw new ImServer.RpcError(ERR_SIGNATURE, "signature invalid");
                }
                Profile profile = profile(openId);
                profile.domain = token.domain;
                return issue(im, openId);
            }
        });
        im.registerNoAuth("OAuthI/login", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(String.class, String.class, Boolean.class);
                String account = (String) args[0];
                String secret = (String) args[1];
                boolean register = Boolean.TRUE.equals(args[2]);
                Account known = sAccounts.get(account);
                if (register) {
                    if (known != null) {
                        throw new ImServer.RpcError(ERR_ACCOUNT_EXISTS, "account exists");
                    }
                    known = new Account(sNextOpenId.incrementAndGet(), secret);
                    sAccounts.put(account, known);
                    profile(known.openId).nickname = account;
                } else if (secret.equals(sSmsCodes.get(account))) {
                    sSmsCodes.remove(account);
                    if (known == null) {
                        known = new Account(sNextOpenId.incrementAndGet(), null);
                        sAccounts.put(account, known);
                    }
                    profile(known.openId).mobile = account;
                } else if (known == null || known.password == null || !known.password.equals(secret)) {
                    throw new ImServer.RpcError(ERR_PASSWORD, "account or password wrong");
                }
                return issue(im, known.openId);
            }
        });
        im.registerNoAuth("OAuthI/sendLoginSms", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                String mobile = (String) call.args(String.class)[0];
                sSmsCodes.put(mobile, String.format("%06d", sRandom.nextInt(1000000)));
                return null;
            }
        });
        im.registerNoAuth("OAuthI/refreshToken", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                String refreshToken = (String) call.args(String.class)[0];
                Long openId = refreshToken == null ? null : sRefreshTokens.remove(refreshToken);
                if (openId == null) {
                    throw new ImServer.RpcError(ERR_REFRESH_TOKEN, "refresh token invalid");
                }
                return issue(im, openId);
            }
        });
        im.register("OAuthI/kickout", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(Integer.class, String.class);
                if (!im.kickout(call.uid, (String) args[1], "kicked by another device")) {
                    throw new ImServer.RpcError(ERR_NO_DEVICE, "device not online");
                }
                return null;
            }
        });
        im.register("LogI/alarm", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                sAlarms.add((AlarmModel) call.args(AlarmModel.class)[0]);
                return null;
            }
        });
        im.register("IDLMessageStatus/updateToRead", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                List<Long> ids = (List<Long>) call.args(new TypeHolder<List<Long>>() {}.getType())[0];
                List<Long> read = sRead.get(call.uid);
                if (read == null) {
                    read = new CopyOnWriteArrayList<Long>();
                    sRead.put(call.uid, read);
                }
                for (Long id : ids) {
                    if (!read.contains(id)) {
                        read.add(id);
                    }
                }
                return null;
            }
        });
        MessagingServices.install(im);
    }

    private static Profile profile(long openId) {
        Profile profile = sProfiles.get(openId);
        if (profile == null) {
            profile = new Profile();
            sProfiles.put(openId, profile);
        }
        return profile;
    }

    /**
     * A new token pair for the user; the earlier access token stops working.
     */
    private static OAuthModel issue(ImServer im, long openId) {
        String old = sAccessTokens.get(openId);
        if (old != null) {
            im.removeToken(old);
        }
        OAuthModel model = new OAuthModel();
        Profile profile = profile(openId);
        model.openId = openId;
        model.domain = profile.domain;
        model.nickname = profile.nickname;
        model.status = 0;
        model.mobile = profile.mobile;
        model.accessToken = UUID.randomUUID().toString();
        model.refreshToken = UUID.randomUUID().toString();
        im.addToken(model.accessToken, String.valueOf(openId));
        sAccessTokens.put(openId, model.accessToken);
        sRefreshTokens.put(model.refreshToken, openId);
        return model;
    }

    /** The SMS code last sent to the mobile, or null. */
    public static String lastSmsCode(String mobile) {
        return sSmsCodes.get(mobile);
    }

    /** Alarms received, oldest first. */
    public static List<AlarmModel> alarms() {
        return new ArrayList<AlarmModel>(sAlarms);
    }

    /** Message ids the user marked read. */
    public static List<Long> readMessages(String uid) {
        List<Long> read = sRead.get(uid);
        return read == null ? Collections.<Long>emptyList() : new ArrayList<Long>(read);
    }
}
