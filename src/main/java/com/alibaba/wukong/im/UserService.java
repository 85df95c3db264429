/*
 * Asynchronous user API whose methods report through a Callback. It covers updates to the current
 * user's own profile fields and lookups by id or mobile, singly or in batches. It also covers
 * per-user remark edits (alias, remark sound, remark extension), a full remark fetch, a tag-driven
 * refresh of stale profiles, and UserListener registration.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;
import java.util.Map;

/**
 * 用户服务：当前用户资料修改，用户资料查询，备注管理
 */
public interface UserService {

    /**
     * 更新头像，本地文件会先上传
     */
    void updateAvatar(Callback<Void> callback, String avatar);

    void updateNickname(Callback<Void> callback, String nickName);

    /**
     * Country code and number are passed separately; UserEntity keeps them in mCountryCode and
     * mMobile.
     */
    void updateMobile(Callback<Void> callback, String countryCode, String mobile);

    void updateRemark(Callback<Void> callback, String remark);

    void updateExtension(Callback<Void> callback, String key, String value);

    /**
     * Map form of the key/value overload above, for several extension entries at once.
     */
    void updateExtension(Callback<Void> callback, Map<String, String> extension);

    void updateNickAndAvatar(Callback<Void> callback, String nickname, String avatar);

    /**
     * 更新资料，为null的参数不修改
     */
    void updateProfile(Callback<Void> callback, User.Gender gender, Long birthday, String nickname,
                       String remark, String city);

    /**
     * 按id获取用户，先读本地缓存
     */
    void getUser(Callback<User> callback, Long openId);

    void listUsers(Callback<List<User>> callback, List<Long> openIds);

    /**
     * 按手机号获取用户
     */
    void getUser(Callback<User> callback, String mobile);

    /**
     * isCreateNew is passed unchanged in UserRpc.listUsersByMobiles to the server call of the same
     * name.
     */
    void listUsers(Callback<List<User>> callback, List<String> mobiles, boolean isCreateNew);

    /**
     * 设置备注名
     */
    void updateAlias(Callback<User> callback, long openId, String alias);

    /**
     * UserRpc.updateAlias separates the three remark kinds by type code: 1 alias, 16 remark sound,
     * 256 remark extension.
     */
    void updateRemarkSound(Callback<User> callback, long openId, String remarkSound);

    void updateRemarkExtension(Callback<User> callback, long openId, String key, String value);

    /**
     * Map form of the key/value overload above.
     */
    void updateRemarkExtension(Callback<User> callback, long openId, Map<String, String> extension);

    /**
     * 拉取全部备注
     */
    void fetchUsersRemark(Callback<List<User>> callback);

    /**
     * 按tag刷新过期的用户资料
     *
     * @param mapOpenIdAndTag openId -> tag
     */
    void updateUsers(Map<Long, Long> mapOpenIdAndTag);

    /**
     * UserListener events split into added users, changed profiles and changed remarks.
     */
    void addUserListener(UserListener listener);

    void removeUserListener(UserListener listener);
}
