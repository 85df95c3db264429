package com.alibaba.wukong.idl.user.client;

import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.idl.user.models.UserProfileModel;
import com.selrovel.idl.client.RequestHandler;

import java.util.List;

/**
 * 用户资料与备注, /r/UserI/&lt;method&gt;.
 */
public interface UserIService {

    // only the non-null fields of the model change
    void updateProfile(ProfileModel profile, RequestHandler<Void> handler);

    void getUser(Long openId, RequestHandler<UserProfileModel> handler);

    void listUsers(List<Long> openIds, RequestHandler<List<UserProfileModel>> handler);

    void getUserByMobile(String mobile, RequestHandler<UserProfileModel> handler);

    void listUsersByMobiles(List<String> mobiles, Boolean isCreateNew, RequestHandler<List<UserProfileModel>> handler);

    // type 1 alias, 16 audio, 256 extension
    void updateAlias(Integer type, AliasModel alias, RequestHandler<UserProfileModel> handler);

    // every user the current user has a remark for
    void fetchUsersRemark(RequestHandler<List<UserProfileModel>> handler);
}
