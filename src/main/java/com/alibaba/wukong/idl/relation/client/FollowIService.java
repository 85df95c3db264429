/*
 * Declares follow, unfollow and paged listing calls; follow and unfollow take a tag with the
 * openId, and every call returns void and answers through its RequestHandler.
 */
package com.alibaba.wukong.idl.relation.client;

import com.alibaba.wukong.idl.relation.models.FollowModel;
import com.alibaba.wukong.idl.relation.models.FollowPageModel;
import com.selrovel.idl.client.RequestHandler;

/**
 * 关注, /r/FollowI/&lt;method&gt;.
 */
public interface FollowIService {

    // 0, 0 for the first page
    void listAll(Long cursorTag, Long cursorOpenId, Integer count, RequestHandler<FollowPageModel> handler);

    void follow(Long tag, Long openId, RequestHandler<FollowModel> handler);

    void unfollow(Long tag, Long openId, RequestHandler<FollowModel> handler);
}
