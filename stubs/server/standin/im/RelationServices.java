// Stand-in for the IM server's user, follow and blacklist services (not the real server):
// UserI, FollowI and BlacklistI under /r/<Domain>/<method>, each computed from the request and
// kept in memory.
package standin.im;

import com.alibaba.wukong.idl.relation.models.BlacklistModel;
import com.alibaba.wukong.idl.relation.models.BlacklistPageModel;
import com.alibaba.wukong.idl.relation.models.FollowModel;
import com.alibaba.wukong.idl.relation.models.FollowPageModel;
import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.idl.user.models.UserProfileModel;
import com.selrovel.pack.common.TypeHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The handlers of the user, follow and blacklist services, registered on an ImServer by install().
 * The users are those of the auth services (ImServices' profiles: the nickname and mobile of an
 * openId are the ones login gives back); an openId is the app server's numeric user id.
 * <ul>
 * <li>UserI: updateProfile (the caller's own profile; every change raises its tag, the version the
 * client caches by), getUser / listUsers / getUserByMobile / listUsersByMobiles (isCreateNew makes
 * a user for an unknown mobile), updateAlias (type 1 alias, 16 sound, 256 extension; the caller's
 * remark on a user), fetchUsersRemark.</li>
 * <li>FollowI: follow / unfollow (status as the caller sees it: 0 following, 1 follower, 2 both,
 * -1 none), listAll (every relation of the caller by openId after cursorOpenId).</li>
 * <li>BlacklistI: addToBlacklist / removeFromBlacklist (status: 0 I blocked, 1 blocked me, 2 both,
 * -1 none), listAll (by openId after the cursor).</li>
 * </ul>
 * aliasPinyin is the alias in lower case (no pinyin table here).
 */
public final class RelationServices {

    public static final String ERR_PARAM = "400001";
    public static final String ERR_FORBIDDEN = "403001";
    public static final String ERR_NO_USER = "404002";

    /** The profile fields auth does not keep. */
    static final class Extra {
        long tag = 1;
        String avatar;
        String remark;
        String extension;
        Integer gender;
        Long dob;
        String city;
    }

    private static Map<Long, ImServices.Profile> sProfiles;
    private static AtomicLong sNextOpenId;
    private static final Map<Long, Extra> sExtras = new HashMap<Long, Extra>();
    /** owner -> user -> the owner's remark on the user */
    private static final Map<Long, Map<Long, AliasModel>> sRemarks = new HashMap<Long, Map<Long, AliasModel>>();
    /** owner -> user followed -> the tag given */
    private static final Map<Long, Map<Long, Long>> sFollowing = new HashMap<Long, Map<Long, Long>>();
    /** owner -> user blocked */
    private static final Map<Long, TreeSet<Long>> sBlocked = new HashMap<Long, TreeSet<Long>>();
    /** "a:b" (a < b) -> last change of their follow or blacklist relation */
    private static final Map<String, Long> sModified = new HashMap<String, Long>();
    private static final Map<String, AtomicInteger> sCalls = new ConcurrentHashMap<String, AtomicInteger>();

    private RelationServices() {
    }

    /**
     * profiles and nextOpenId are the auth services' users and id counter.
     */
    public static void install(ImServer im, Map<Long, ImServices.Profile> profiles, AtomicLong nextOpenId) {
        sProfiles = profiles;
        sNextOpenId = nextOpenId;
        register(im, "UserI/updateProfile", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                ProfileModel p = (ProfileModel) call.args(ProfileModel.class)[0];
                long uid = Long.parseLong(call.uid);
                if (p == null || (p.openId != null && p.openId.longValue() != uid)) {
                    throw new ImServer.RpcError(ERR_FORBIDDEN, "only the own profile can be changed");
                }
                synchronized (RelationServices.class) {
                    ImServices.Profile profile = known(uid);
                    Extra extra = extra(uid);
                    if (p.nick != null) {
                        profile.nickname = p.nick;
                    }
                    if (p.mobile != null) {
                        profile.mobile = p.mobile;
                    }
                    extra.avatar = p.avatar != null ? p.avatar : extra.avatar;
                    extra.remark = p.remark != null ? p.remark : extra.remark;
                    extra.extension = p.extension != null ? p.extension : extra.extension;
                    extra.gender = p.gender != null ? p.gender : extra.gender;
                    extra.dob = p.dob != null ? p.dob : extra.dob;
                    extra.city = p.city != null ? p.city : extra.city;
                    extra.tag++;
                }
                return null;
            }
        });
        register(im, "UserI/getUser", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Long openId = (Long) call.args(Long.class)[0];
                synchronized (RelationServices.class) {
                    known(openId == null ? 0 : openId.longValue());
                    return user(uid(call), openId.longValue());
                }
            }
        });
        register(im, "UserI/listUsers", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                List<Long> ids = (List<Long>) call.args(new TypeHolder<List<Long>>() {}.getType())[0];
                List<UserProfileModel> users = new ArrayList<UserProfileModel>();
                synchronized (RelationServices.class) {
                    for (Long id : ids == null ? new ArrayList<Long>() : ids) {
                        if (id != null && sProfiles.containsKey(id)) {
                            users.add(user(uid(call), id.longValue()));
                        }
                    }
                }
                return users;
            }
        });
        register(im, "UserI/getUserByMobile", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                String mobile = (String) call.args(String.class)[0];
                synchronized (RelationServices.class) {
                    Long openId = byMobile(mobile);
                    if (openId == null) {
                        throw new ImServer.RpcError(ERR_NO_USER, "no user with this mobile");
                    }
                    return user(uid(call), openId.longValue());
                }
            }
        });
        register(im, "UserI/listUsersByMobiles", new ImServer.RpcHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(new TypeHolder<List<String>>() {}.getType(), Boolean.class);
                List<String> mobiles = (List<String>) args[0];
                List<UserProfileModel> users = new ArrayList<UserProfileModel>();
                synchronized (RelationServices.class) {
                    for (String mobile : mobiles == null ? new ArrayList<String>() : mobiles) {
                        Long openId = byMobile(mobile);
                        if (openId == null && mobile != null && Boolean.TRUE.equals(args[1])) {
                            openId = sNextOpenId.incrementAndGet();
                            ImServices.Profile profile = new ImServices.Profile();
                            profile.mobile = mobile;
                            sProfiles.put(openId, profile);
                        }
                        if (openId != null) {
                            users.add(user(uid(call), openId.longValue()));
                        }
                    }
                }
                return users;
            }
        });
        register(im, "UserI/updateAlias", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(Integer.class, AliasModel.class);
                Integer type = (Integer) args[0];
                AliasModel change = (AliasModel) args[1];
                if (type == null || change == null || change.openId == null) {
                    throw new ImServer.RpcError(ERR_PARAM, "type and openId are needed");
                }
                synchronized (RelationServices.class) {
                    long openId = change.openId.longValue();
                    known(openId);
                    Map<Long, AliasModel> remarks = sRemarks.get(uid(call));
                    if (remarks == null) {
                        remarks = new HashMap<Long, AliasModel>();
                        sRemarks.put(uid(call), remarks);
                    }
                    AliasModel remark = remarks.get(openId);
                    if (remark == null) {
                        remark = new AliasModel();
                        remark.openId = openId;
                        remarks.put(openId, remark);
                    }
                    if (type.intValue() == 1) {
                        remark.alias = change.alias;
                    } else if (type.intValue() == 16) {
                        remark.audio = change.audio;
                    } else if (type.intValue() == 256) {
                        if (remark.extension == null) {
                            remark.extension = new HashMap<String, String>();
                        }
                        if (change.extension != null) {
                            remark.extension.putAll(change.extension);
                        }
                    } else {
                        throw new ImServer.RpcError(ERR_PARAM, "unknown remark type " + type);
                    }
                    return user(uid(call), openId);
                }
            }
        });
        register(im, "UserI/fetchUsersRemark", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                List<UserProfileModel> users = new ArrayList<UserProfileModel>();
                synchronized (RelationServices.class) {
                    Map<Long, AliasModel> remarks = sRemarks.get(uid(call));
                    if (remarks != null) {
                        for (Long openId : new TreeSet<Long>(remarks.keySet())) {
                            users.add(user(uid(call), openId.longValue()));
                        }
                    }
                }
                return users;
            }
        });
        for (final String method : new String[] {"follow", "unfollow"}) {
            register(im, "FollowI/" + method, new ImServer.RpcHandler() {
                @Override
                public Object handle(ImServer.Call call) throws Exception {
                    Object[] args = call.args(Long.class, Long.class);
                    long openId = other(call, (Long) args[1]);
                    synchronized (RelationServices.class) {
                        if ("follow".equals(method)) {
                            following(uid(call)).put(openId, args[0] == null ? 0L : (Long) args[0]);
                        } else {
                            following(uid(call)).remove(openId);
                        }
                        touch(uid(call), openId);
                        return follow(uid(call), openId);
                    }
                }
            });
        }
        register(im, "FollowI/listAll", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(Long.class, Long.class, Integer.class);
                long cursor = args[1] == null ? 0 : ((Long) args[1]).longValue();
                int count = count((Integer) args[2]);
                FollowPageModel page = new FollowPageModel();
                page.models = new ArrayList<FollowModel>();
                synchronized (RelationServices.class) {
                    long uid = uid(call);
                    TreeSet<Long> related = new TreeSet<Long>(following(uid).keySet());
                    for (Map.Entry<Long, Map<Long, Long>> e : sFollowing.entrySet()) {
                        if (e.getValue().containsKey(uid)) {
                            related.add(e.getKey());
                        }
                    }
                    for (Long openId : related.tailSet(cursor, false)) {
                        if (page.models.size() == count) {
                            break;
                        }
                        page.models.add(follow(uid, openId.longValue()));
                    }
                }
                return page;
            }
        });
        for (final String method : new String[] {"addToBlacklist", "removeFromBlacklist"}) {
            register(im, "BlacklistI/" + method, new ImServer.RpcHandler() {
                @Override
                public Object handle(ImServer.Call call) throws Exception {
                    long openId = other(call, (Long) call.args(Long.class)[0]);
                    synchronized (RelationServices.class) {
                        if ("addToBlacklist".equals(method)) {
                            blocked(uid(call)).add(openId);
                        } else {
                            blocked(uid(call)).remove(openId);
                        }
                        touch(uid(call), openId);
                        return blacklist(uid(call), openId);
                    }
                }
            });
        }
        register(im, "BlacklistI/listAll", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(Long.class, Integer.class);
                long cursor = args[0] == null ? 0 : ((Long) args[0]).longValue();
                int count = count((Integer) args[1]);
                BlacklistPageModel page = new BlacklistPageModel();
                page.models = new ArrayList<BlacklistModel>();
                page.previousCursor = cursor;
                synchronized (RelationServices.class) {
                    long uid = uid(call);
                    TreeSet<Long> related = new TreeSet<Long>(blocked(uid));
                    for (Map.Entry<Long, TreeSet<Long>> e : sBlocked.entrySet()) {
                        if (e.getValue().contains(uid)) {
                            related.add(e.getKey());
                        }
                    }
                    for (Long openId : related.tailSet(cursor, false)) {
                        if (page.models.size() == count) {
                            page.nextCursor = page.models.get(count - 1).openId;
                            break;
                        }
                        page.models.add(blacklist(uid, openId.longValue()));
                    }
                }
                return page;
            }
        });
    }

    /** How many calls of "Domain/method" this server has answered or refused. */
    public static int calls(String domainMethod) {
        AtomicInteger calls = sCalls.get(domainMethod);
        return calls == null ? 0 : calls.get();
    }

    private static void register(ImServer im, final String domainMethod, final ImServer.RpcHandler handler) {
        sCalls.put(domainMethod, new AtomicInteger());
        im.register(domainMethod, new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                sCalls.get(domainMethod).incrementAndGet();
                return handler.handle(call);
            }
        });
    }

    private static long uid(ImServer.Call call) {
        return Long.parseLong(call.uid);
    }

    /** The profile of a known user, else ERR_NO_USER. */
    private static ImServices.Profile known(long openId) throws ImServer.RpcError {
        ImServices.Profile profile = sProfiles.get(openId);
        if (profile == null) {
            throw new ImServer.RpcError(ERR_NO_USER, "no user " + openId);
        }
        return profile;
    }

    /** Another known user than the caller, else ERR_PARAM / ERR_NO_USER. */
    private static long other(ImServer.Call call, Long openId) throws ImServer.RpcError {
        if (openId == null || openId.longValue() <= 0 || openId.longValue() == uid(call)) {
            throw new ImServer.RpcError(ERR_PARAM, "openId must be another user");
        }
        known(openId.longValue());
        return openId.longValue();
    }

    private static int count(Integer count) throws ImServer.RpcError {
        if (count == null || count.intValue() <= 0) {
            throw new ImServer.RpcError(ERR_PARAM, "count must be positive");
        }
        return count.intValue();
    }

    private static Extra extra(long openId) {
        Extra extra = sExtras.get(openId);
        if (extra == null) {
            extra = new Extra();
            sExtras.put(openId, extra);
        }
        return extra;
    }

    private static Long byMobile(String mobile) {
        for (Map.Entry<Long, ImServices.Profile> e : new TreeMap<Long, ImServices.Profile>(sProfiles).entrySet()) {
            if (mobile != null && mobile.equals(e.getValue().mobile)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The user as the viewer sees it: the profile and the viewer's remark on it. */
    private static UserProfileModel user(long viewer, long openId) {
        UserProfileModel model = new UserProfileModel();
        ImServices.Profile profile = sProfiles.get(openId);
        if (profile != null) {
            Extra extra = extra(openId);
            ProfileModel p = new ProfileModel();
            p.openId = openId;
            p.nick = profile.nickname;
            p.mobile = profile.mobile;
            p.avatar = extra.avatar;
            p.remark = extra.remark;
            p.extension = extra.extension;
            p.gender = extra.gender;
            p.dob = extra.dob;
            p.city = extra.city;
            model.profile = p;
            model.tag = extra.tag;
        }
        Map<Long, AliasModel> remarks = sRemarks.get(viewer);
        model.alias = remarks == null ? null : remarks.get(openId);
        if (model.alias != null && model.alias.alias != null) {
            model.aliasPinyin = model.alias.alias.toLowerCase(Locale.ROOT);
        }
        return model;
    }

    private static Map<Long, Long> following(long owner) {
        Map<Long, Long> following = sFollowing.get(owner);
        if (following == null) {
            following = new HashMap<Long, Long>();
            sFollowing.put(owner, following);
        }
        return following;
    }

    private static TreeSet<Long> blocked(long owner) {
        TreeSet<Long> blocked = sBlocked.get(owner);
        if (blocked == null) {
            blocked = new TreeSet<Long>();
            sBlocked.put(owner, blocked);
        }
        return blocked;
    }

    private static String pair(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private static void touch(long a, long b) {
        sModified.put(pair(a, b), System.currentTimeMillis());
    }

    private static long modified(long a, long b) {
        Long time = sModified.get(pair(a, b));
        return time == null ? 0 : time.longValue();
    }

    /** A relation as the caller sees it: 0 the caller's only, 1 the other's only, 2 both, -1 none. */
    private static int status(boolean mine, boolean theirs) {
        return mine ? (theirs ? 2 : 0) : (theirs ? 1 : -1);
    }

    private static FollowModel follow(long uid, long openId) {
        Long tag = following(uid).get(openId);
        boolean followsMe = following(openId).containsKey(uid);
        FollowModel model = new FollowModel();
        model.openId = openId;
        model.status = status(tag != null, followsMe);
        model.tag = tag == null ? 0L : tag;
        model.lastModify = modified(uid, openId);
        return model;
    }

    private static BlacklistModel blacklist(long uid, long openId) {
        boolean iBlocked = blocked(uid).contains(openId);
        boolean blockedMe = blocked(openId).contains(uid);
        BlacklistModel model = new BlacklistModel();
        model.openId = openId;
        model.status = status(iBlocked, blockedMe);
        model.lastModify = modified(uid, openId);
        return model;
    }
}
