/*
 * Turns member, unread-member and message-status models into Member and MessageReceiver objects,
 * and keeps the shared user cache current. When IMConstants.USER_AVAILABLE is false no profiles
 * are fetched, and users are built or merged from just openId and tag. Otherwise a model's tag is
 * compared with the cached user's version(). Cache hits are used as they are, while missing or
 * stale ids are fetched together through the user RPC and bulk-merged into the cache. The convert
 * methods answer their callback once, queuing the cache merge on the IM executor after answering.
 */
package com.alibaba.wukong.im.user;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.alibaba.wukong.im.IMConstants;
import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.MemberImpl;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.UserEntity;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.conversation.MemberRole;
import com.alibaba.wukong.im.message.MessageReceiverImpl;
import com.alibaba.wukong.im.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserConverter {

    private static final String TAG = "UserConverter";

    /**
     * Synchronized on the class, like both updateUsers overloads, so their cache checks and fetch
     * requests run one caller at a time. openId 0 is ignored. Example with profiles enabled: a
     * cached version of 5 and a tag of 5 means nothing to do, while a tag of 6, or no cached user
     * at all, sends a one-id profile fetch.
     */
    public static synchronized void updateUser(long openId, long tag) {

        if (openId == 0L) return;

        // Without profiles the tag is stored directly through mergeUser, with no version check.
        if (!IMConstants.USER_AVAILABLE) {
            UserEntity newUser = new UserEntity();
            newUser.mOpenId = openId;
            newUser.mTag = tag;
            IMModule.getInstance().getUserCache().mergeUser(newUser);
            return;
        }

        UserEntity oldUserObject = IMModule.getInstance().getUserCache().getUser(openId);
        // A tag equal to or below the cached version counts as current.
        if (oldUserObject != null && tag <= oldUserObject.version()) {
            return;
        }

        List<Long> openIds = new ArrayList<Long>();
        openIds.add(openId);

        rpcGetUserProfile(openIds);
    }

    /**
     * Map keys are openIds and values are their tags; null entries and openId 0 are skipped in
     * both branches.
     */
    public static synchronized void updateUsers(Map<Long, Long> map) {
        if (map == null || map.isEmpty()) return;

        Set<Map.Entry<Long, Long>> set = map.entrySet();

        if (!IMConstants.USER_AVAILABLE) {
            ArrayList<UserEntity> allList = new ArrayList<UserEntity>();
            for (Map.Entry<Long, Long> entry : set) {
                if ((entry == null) || (entry.getKey() == 0L)) {
                    continue;
                }

                UserEntity newUser = new UserEntity();
                newUser.mOpenId = entry.getKey();
                newUser.mTag = Utils.longValue(entry.getValue());
                allList.add(newUser);
            }

            // All built users go to the cache in one bulkMerge call, even when every entry was
            // skipped.
            IMModule.getInstance().getUserCache().bulkMerge(allList);

            return;
        }
        List<Long> openIds = new ArrayList<Long>();
        for (Map.Entry<Long, Long> entry : set) {
            if ((entry == null) || (entry.getKey() == 0L)) {
                continue;
            }

            UserEntity user = IMModule.getInstance().getUserCache().getUser(entry.getKey());
            // Same freshness rule as updateUser: an id stays out of the fetch when its tag is not
            // above the cached version.
            if ((user != null) && (Utils.longValue(entry.getValue()) <= user.version())) {
                continue;
            }

            openIds.add(entry.getKey());
        }
        // No stale ids means no RPC call.
        if (openIds.isEmpty()) return;
        rpcGetUserProfile(openIds);
    }

    /**
     * Works like the map overload, but each OpenIdExModel carries the openId and tag. The profile
     * branch skips null and 0 ids, while the no-profile branch skips only null models and null
     * ids.
     */
    public static synchronized void updateUsers(Collection<OpenIdExModel> modelList) {
        if (modelList == null || modelList.isEmpty()) return;


        if (!IMConstants.USER_AVAILABLE) {
            ArrayList<UserEntity> allList = new ArrayList<UserEntity>();
            for (OpenIdExModel openIdExModel : modelList) {
                if (openIdExModel == null || openIdExModel.openId == null) {
                    continue;
                }

                UserEntity newUser = new UserEntity();
                newUser.mOpenId = openIdExModel.openId;
                newUser.mTag = Utils.longValue(openIdExModel.tag);
                allList.add(newUser);
            }

            IMModule.getInstance().getUserCache().bulkMerge(allList);

            return;
        }

        List<Long> openIds = new ArrayList<Long>();

        for (OpenIdExModel openIdExModel : modelList) {
            if ((openIdExModel.openId == null) || (openIdExModel.openId == 0L)) {
                continue;
            }

            UserEntity user = IMModule.getInstance().getUserCache().getUser(openIdExModel.openId);
            if ((user != null) && (Utils.longValue(openIdExModel.tag) <= user.version())) {
                continue;
            }

            openIds.add(openIdExModel.openId);
        }

        if (openIds.isEmpty()) return;

        rpcGetUserProfile(openIds);
    }

    /**
     * Fetched profiles are bulk-merged into the user cache; a failure is only logged, and this
     * code leaves the cache as it was.
     */
    private static void rpcGetUserProfile(List<Long> openIds) {
        IMModule.getInstance().getUserRpc().getUserProfiles(openIds, new Callback<List<UserEntity>>() {

            @Override
            public void onSuccess(List<UserEntity> users) {
                IMModule.getInstance().getUserCache().bulkMerge(users);
            }

            @Override
            public void onException(String code, String reason) {
                android.util.Log.e(TAG, "get user profile err. " + code + " " + reason);
            }

            @Override
            public void onProgress(List<UserEntity> data, int progress) {
            }
        });
    }

    /**
     * Returns null when the model or its openIdEx is missing; otherwise copies openId, tag and
     * role, unwrapped through Utils.
     */
    public static MemberRole fromMemberRoleModel(MemberRoleModel model) {
        MemberRole object = null;
        if (model != null && model.openIdEx != null) {
            object = new MemberRole();
            object.mOpenId = Utils.longValue(model.openIdEx.openId);
            object.mTag = Utils.longValue(model.openIdEx.tag);
            object.mRole = Utils.intValue(model.role);
        }
        return object;
    }

    /**
     * 将成员信息转换后，加入到列表。如果 checkTag 为 true，则会检查用户的 tag，不一致时会通过异步拉取替换；否则，只检查是否存在，不存在才会重新拉取
     */
    public static void convertMembers(final List<MemberRole> roleModels, final boolean checkTag, final Callback<List<Member>> callback) {
        // Null or empty input answers onSuccess(null), not an empty list.
        if (roleModels == null || roleModels.size() == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        // Without profiles each role becomes a bare member via toMember, so a null role gives a
        // null entry in the list.
        if (!IMConstants.USER_AVAILABLE) {
            List<Member> members = new ArrayList<>();
            for (MemberRole role : roleModels) {
                members.add(toMember(role));
            }
            if (callback != null) {
                callback.onSuccess(members);
            }
            return;
        }

        final List<Member> members = new ArrayList<>();
        final List<Long> openIds = new ArrayList<>();
        final Map<Long, Integer> openIdAndRoleMap = new HashMap<>();
        for (MemberRole memberRole : roleModels) {
            // Null roles are skipped here, unlike in the no-profile branch.
            if (memberRole == null) continue;

            UserEntity user = IMModule.getInstance().getUserCache().getUser(memberRole.mOpenId);
            // Example: with checkTag true, a role tag of 7 and a cached version of 6, the user is
            // fetched; with checkTag false and the same numbers, the cached user is reused.
            if (user != null && (!checkTag || memberRole.mTag == user.version())) {
                MemberImpl member = new MemberImpl();
                member.mUser = user;
                member.mRoleType = Member.RoleType.fromValue(memberRole.mRole);
                members.add(member);
                continue;
            }

            openIds.add(memberRole.mOpenId);
            // Remembers the role per openId for the fetched profile. A repeated openId keeps the
            // last role seen and is requested twice.
            openIdAndRoleMap.put(memberRole.mOpenId, memberRole.mRole);
        }

        // When every role was found fresh in the cache, the callback is answered at once on the
        // calling thread, without an RPC.
        if (openIds.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(members);
            }
            return;
        }

        // One RPC covers every missing or stale id. Fetched members are appended after the cache
        // hits, in the order the RPC returns them, so the output order can differ from roleModels.
        IMModule.getInstance().getUserRpc().getUserProfiles(openIds, new Callback<List<UserEntity>>() {
            @Override
            public void onSuccess(final List<UserEntity> users) {
                for (UserEntity user : users) {
                    if (user != null) {
                        MemberImpl member = new MemberImpl();
                        member.mUser = user;
                        member.mRoleType = Member.RoleType.fromValue(openIdAndRoleMap.get(user.openId()));
                        members.add(member);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(members);
                }

                // The cache merge runs on the IM executor after the callback, so the caller is
                // answered without waiting for it.
                IMContext.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        IMModule.getInstance().getUserCache().bulkMerge(users);
                    }
                });
            }

            @Override
            public void onProgress(List<UserEntity> data, int progress) {
            }

            // On failure the callback gets only the error; members already found in the cache are
            // not delivered.
            @Override
            public void onException(String code, String reason) {
                android.util.Log.e(TAG, "get user profile error. " + code + " " + reason);
                if (callback != null) {
                    callback.onException(code, reason);
                }
            }
        });
    }


    /**
     * Works like convertMembers with the tag always checked, but builds MessageReceiver entries
     * whose status comes from the model's status field.
     */
    public static void convertUnreadMembers(List<UnReadMemberModel> memberModels, final Callback<List<MessageReceiver>> callback) {
        if (memberModels == null || memberModels.size() == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        final List<MessageReceiver> unreadMembers = new ArrayList<>();

        // Without profiles, toUnreadMember returns null for a model without openIdEx, so such
        // models leave null entries.
        if (!IMConstants.USER_AVAILABLE) {
            for (UnReadMemberModel model : memberModels) {
                unreadMembers.add(toUnreadMember(model));
            }
            if (callback != null) {
                callback.onSuccess(unreadMembers);
            }
            return;
        }

        final List<Long> openIds = new ArrayList<>();
        final Map<Long, Integer> openIdAndStatusMap = new HashMap<>();
        for (UnReadMemberModel model : memberModels) {
            // With profiles, models lacking openIdEx or with openId 0 are dropped instead.
            if (model.openIdEx == null) continue;
            long openId = Utils.longValue(model.openIdEx.openId);
            if (openId == 0L) continue;

            UserEntity user = IMModule.getInstance().getUserCache().getUser(openId);
            // The cached user is reused only on an exact tag match.
            if (user != null && Utils.longValue(model.openIdEx.tag) == user.version()) {
                MessageReceiverImpl member = new MessageReceiverImpl();
                member.mUser = user;
                member.mStatus = Message.ReadStatus.fromValue(Utils.intValue(model.status));
                unreadMembers.add(member);
                continue;
            }

            openIds.add(openId);
            // Status is kept as its int value and turned back into a ReadStatus when the fetched
            // user arrives.
            openIdAndStatusMap.put(openId, Utils.intValue(model.status));
        }

        if (openIds.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(unreadMembers);
            }
            return;
        }

        IMModule.getInstance().getUserRpc().getUserProfiles(openIds, new Callback<List<UserEntity>>() {
            @Override
            public void onSuccess(final List<UserEntity> users) {
                for (UserEntity user : users) {
                    if (user != null) {
                        MessageReceiverImpl member = new MessageReceiverImpl();
                        member.mUser = user;
                        member.mStatus = Message.ReadStatus.fromValue(openIdAndStatusMap.get(user.openId()));
                        unreadMembers.add(member);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(unreadMembers);
                }

                IMContext.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        IMModule.getInstance().getUserCache().bulkMerge(users);
                    }
                });
            }

            @Override
            public void onProgress(List<UserEntity> data, int progress) {
            }

            @Override
            public void onException(String code, String reason) {
                android.util.Log.e(TAG, "get user profile error. " + code + " " + reason);
                if (callback != null) {
                    callback.onException(code, reason);
                }
            }
        });
    }

    /**
     * Builds a member around a new UserEntity holding just openId and tag; the user cache is not
     * consulted.
     */
    public static Member toMember(MemberRole memberRole) {
        if (memberRole == null) return null;

        MemberImpl member = new MemberImpl();
        UserEntity user = new UserEntity();
        user.mOpenId = memberRole.mOpenId;
        user.mTag = memberRole.mTag;
        member.mUser = user;
        member.mRoleType = Member.RoleType.fromValue(memberRole.mRole);

        return member;
    }


    /**
     * Returns null when the model or its openIdEx is missing; otherwise the status is mapped
     * straight from the model's status field through ReadStatus.fromValue.
     */
    public static MessageReceiver toUnreadMember(UnReadMemberModel model) {
        MessageReceiverImpl obj = null;
        if (model != null && model.openIdEx != null) {
            obj = new MessageReceiverImpl();
            obj.mUser = toUser(model.openIdEx);
            obj.mStatus = Message.ReadStatus.fromValue(Utils.intValue(model.status));
        }
        return obj;
    }


    /**
     * Returns null when the model or its openIdEx is missing. The user carries only openId and
     * tag, and the status comes from toReadStatus.
     */
    public static MessageReceiver toMessageReceiver(MemberMessageStatusModel model) {
        MessageReceiverImpl obj = null;
        if (model != null && model.openIdEx != null) {
            obj = new MessageReceiverImpl();
            obj.mUser = toUser(model.openIdEx);
            obj.mStatus = toReadStatus(model);
        }
        return obj;
    }

    /**
     * A null model gives a null user; otherwise the result is a bare entity with only openId and
     * tag.
     */
    private static UserEntity toUser(OpenIdExModel model) {
        if (model == null) {
            return null;
        }

        UserEntity user = new UserEntity();
        user.mOpenId = Utils.longValue(model.openId);
        user.mTag = Utils.longValue(model.tag);

        return user;
    }

    /**
     * READ wins whenever status matches READ's typeValue, whatever reachStatus says. Otherwise
     * reachStatus 2 gives UNREAD, and anything else, including a null model, stays UNDELIVERED.
     * Example: a non-READ status with reachStatus 1 gives UNDELIVERED.
     */
    private static Message.ReadStatus toReadStatus(MemberMessageStatusModel model) {
        Message.ReadStatus readStatus = Message.ReadStatus.UNDELIVERED;
        if (model != null) {
            int status = Utils.intValue(model.status);
            int reachStatus = Utils.intValue(model.reachStatus);
            if (status == Message.ReadStatus.READ.typeValue()) {
                readStatus = Message.ReadStatus.READ;
            } else if (reachStatus == 2) {
                // delivered to the receiver but not yet read
                readStatus = Message.ReadStatus.UNREAD;
            }
        }
        return readStatus;
    }

    /**
     * Same flow as convertUnreadMembers, but each status is derived by toReadStatus from both
     * status and reachStatus.
     */
    public static void convertMessageReceivers(List<MemberMessageStatusModel> memberModels, final Callback<List<MessageReceiver>> callback) {
        if (memberModels == null || memberModels.size() == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        // Without profiles every model maps through toMessageReceiver, so models without openIdEx
        // become null entries.
        if (!IMConstants.USER_AVAILABLE) {
            List<MessageReceiver> members = new ArrayList<>();
            for (MemberMessageStatusModel model : memberModels) {
                members.add(toMessageReceiver(model));
            }

            if (callback != null) {
                callback.onSuccess(members);
            }
            return;
        }

        final List<MessageReceiver> members = new ArrayList<>();
        final List<Long> openIds = new ArrayList<>();
        final Map<Long, Integer> openIdAndStatusMap = new HashMap<>();
        for (MemberMessageStatusModel model : memberModels) {
            if (model.openIdEx == null) continue;
            long openId = Utils.longValue(model.openIdEx.openId);
            if (openId == 0L) continue;

            UserEntity user = IMModule.getInstance().getUserCache().getUser(openId);
            if (user != null && Utils.longValue(model.openIdEx.tag) == user.version()) {
                MessageReceiverImpl member = new MessageReceiverImpl();
                member.mUser = user;
                member.mStatus = toReadStatus(model);
                members.add(member);
                continue;
            }

            openIds.add(openId);
            // Stores the derived status as its typeValue so that fromValue can rebuild it for the
            // fetched user.
            openIdAndStatusMap.put(openId, toReadStatus(model).typeValue());
        }

        if (openIds.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(members);
            }
            return;
        }

        IMModule.getInstance().getUserRpc().getUserProfiles(openIds, new Callback<List<UserEntity>>() {
            @Override
            public void onSuccess(final List<UserEntity> users) {
                for (UserEntity user : users) {
                    if (user != null) {
                        MessageReceiverImpl member = new MessageReceiverImpl();
                        member.mUser = user;
                        member.mStatus = Message.ReadStatus.fromValue(openIdAndStatusMap.get(user.openId()));
                        members.add(member);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(members);
                }

                IMContext.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        IMModule.getInstance().getUserCache().bulkMerge(users);
                    }
                });
            }

            @Override
            public void onProgress(List<UserEntity> data, int progress) {
            }

            @Override
            public void onException(String code, String reason) {
                android.util.Log.w(TAG, "get user profile error. " + code + " " + reason);
                if (callback != null) {
                    callback.onException(code, reason);
                }
            }
        });
    }
}
