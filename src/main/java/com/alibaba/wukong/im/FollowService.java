/*
 * Asynchronous follow-relation API in which every query and action reports through a Callback
 * instead of a return value. The two listings page over locally stored relations by offset and
 * max. fetchAllFollows asks the server for the full set, and follow, unfollow and getStatus each
 * report a single Follow. FollowListeners are registered and removed here as well.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;

/**
 * 关注服务
 */
public interface FollowService {

    void addFollowListener(FollowListener listener);

    void removeFollowListener(FollowListener listener);

    /**
     * 本地分页获取我关注的人
     */
    void listFollowings(int offset, long onlineTag, int max, Callback<List<Follow>> callback);

    /**
     * 本地分页获取我的粉丝
     */
    void listFollows(int offset, long onlineTag, int max, Callback<List<Follow>> callback);

    /**
     * 从服务端拉取全部关注关系
     */
    void fetchAllFollows(Callback<List<Follow>> callback);

    void follow(long onlineTag, long openId, Callback<Follow> callback);

    void unfollow(long tag, long openId, Callback<Follow> callback);

    /**
     * 本地查询与某用户的关注关系，没有时返回null
     */
    void getStatus(long tag, long openId, Callback<Follow> callback);
}
