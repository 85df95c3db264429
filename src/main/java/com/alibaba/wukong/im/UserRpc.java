/*
 * Client wrapper over the user RPC service. Each method fetches the UserIService proxy from
 * ServiceFactory and hands it a handler whose convertDo turns the server result into what the
 * Callback expects. Single results pass through UserHandler and lists through UserListHandler.
 * Both rely on fromModel to build a UserEntity from a UserProfileModel. updateProfile's handler
 * maps the server result to null.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.base.RPCRequestHandler;
import com.alibaba.wukong.idl.user.client.UserIService;
import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.idl.user.models.UserProfileModel;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * user rpc wrapper with {@link UserIService}. Lists come back as a new ArrayList, empty when the
 * server sends none.
 */
public class UserRpc {

    public void updateProfile(ProfileModel profile, Callback<Void> callback) {
        // The Void handler ignores the server value, and convertDo always returns null.
        RPCRequestHandler<Void, Void> handler = new RPCRequestHandler<Void, Void>(callback) {
            @Override
            public Void convertDo(Void v) {
                return null;
            }
        };
        ServiceFactory.get(UserIService.class).updateProfile(profile, handler);
    }

    public void getUser(Long openId, Callback<UserEntity> callback) {
        ServiceFactory.get(UserIService.class).getUser(openId, new UserHandler<UserEntity>(callback));
    }

    public void getUserByMobile(String mobile, Callback<UserEntity> callback) {
        ServiceFactory.get(UserIService.class).getUserByMobile(mobile, new UserHandler<UserEntity>(callback));
    }

    public void listUsers(List<Long> openIds, Callback<List<UserEntity>> callback) {
        ServiceFactory.get(UserIService.class).listUsers(openIds, new UserListHandler<UserEntity>(callback));
    }

    /**
     * The profiles of members, receivers and senders; the same server call as listUsers.
     */
    public void getUserProfiles(List<Long> openIds, Callback<List<UserEntity>> callback) {
        listUsers(openIds, callback);
    }

    public void listUsersByMobiles(List<String> mobiles, boolean isCreateNew, Callback<List<UserEntity>> callback) {
        ServiceFactory.get(UserIService.class).listUsersByMobiles(mobiles, isCreateNew,
                new UserListHandler<UserEntity>(callback));
    }

    /**
     * type: 1 alias, 16 remark sound, 256 remark extension.
     */
    public void updateAlias(int type, AliasModel alias, Callback<User> callback) {
        // Uses UserHandler<User>: the UserEntity built by fromModel is returned as a User, which
        // UserEntity implements, so the unchecked cast holds.
        ServiceFactory.get(UserIService.class).updateAlias(type, alias, new UserHandler<User>(callback));
    }

    public void fetchUsersRemark(Callback<List<User>> callback) {
        // Same list conversion as listUsers, typed as User instead of UserEntity.
        ServiceFactory.get(UserIService.class).fetchUsersRemark(new UserListHandler<User>(callback));
    }

    /**
     * A null model gives null. Without a profile only the id, the remark and tag 0 are kept.
     */
    public static UserEntity fromModel(UserProfileModel model) {
        if (model == null) {
            return null;
        }
        UserEntity user = new UserEntity();
        // The tag is read from the outer model, not from the profile, so it is set whether or not
        // a profile is present.
        user.mTag = Utils.longValue(model.tag);
        ProfileModel profile = model.profile;
        if (profile != null) {
            user.mOpenId = Utils.longValue(profile.openId);
            user.mAvatar = profile.avatar;
            user.mNickname = profile.nick;
            user.mMobile = profile.mobile;
            user.mRemark = profile.remark;
            // The extension arrives as JSON text and is parsed into a map; storage writes it back
            // as JSON through Utils.toJson.
            user.mExtension = Utils.fromJson(profile.extension);
            user.mGender = Utils.intValue(profile.gender);
            user.mBirthday = Utils.longValue(profile.dob);
            user.mCity = profile.city;
        }
        AliasModel alias = model.alias;
        if (alias != null) {
            // The profile's openId wins, and the alias openId is used only when no profile gave a
            // non-zero id. Example: no profile and alias openId 42 gives 42; profile 42 and alias
            // 42 also gives 42.
            if (user.mOpenId == 0) {
                user.mOpenId = Utils.longValue(alias.openId);
            }
            // Remark fields are set only when an alias model is present. Otherwise they stay null,
            // which UserEntity.mergeFrom treats as no remark and so keeps the cached alias.
            user.mAlias = alias.alias;
            user.mRemarkSound = alias.audio;
            user.mRemarkExtension = alias.extension;
        }
        // Pinyin is taken from the outer model even without an alias model. mergeFrom still copies
        // it only together with a non-null alias, sound or extension.
        user.mAliasPinyin = model.aliasPinyin;
        return user;
    }

    class UserHandler<V> extends RPCRequestHandler<UserProfileModel, V> {

        UserHandler(Callback<V> callback) {
            super(callback);
        }

        @SuppressWarnings("unchecked")
        @Override
        public V convertDo(UserProfileModel model) {
            // Unchecked cast, valid because V is UserEntity or its supertype User in every use in
            // this class.
            return (V) fromModel(model);
        }
    }

    class UserListHandler<V> extends RPCRequestHandler<List<UserProfileModel>, List<V>> {

        UserListHandler(Callback<List<V>> callback) {
            super(callback);
        }

        @SuppressWarnings("unchecked")
        @Override
        public List<V> convertDo(List<UserProfileModel> models) {
            // The result is always a new list, empty when the server list is null. Null entries
            // are skipped, since fromModel gives null for them, so the result can be shorter than
            // the server list.
            List<V> users = new ArrayList<V>();
            if (models != null) {
                for (UserProfileModel model : models) {
                    UserEntity user = fromModel(model);
                    if (user != null) {
                        users.add((V) user);
                    }
                }
            }
            return users;
        }
    }
}
