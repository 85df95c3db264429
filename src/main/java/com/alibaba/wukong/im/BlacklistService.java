/*
 * Declares blacklist operations, each returning void and answering through a Callback or a
 * registered BlacklistListener: listener registration and removal, local paging by offset and max,
 * a full server fetch, add and remove by openId, and a local status lookup.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.List;

/**
 * 黑名单服务。方法由其实现BlacklistServiceImpl定出
 */
public interface BlacklistService {

    void addBlacklistListener(BlacklistListener listener);

    void removeBlacklistListener(BlacklistListener listener);

    /**
     * 本地分页获取我拉黑的人
     */
    void listBlacklists(int offset, int max, Callback<List<Blacklist>> callback);

    /**
     * 从服务端拉取黑名单
     */
    void fetchAllBlacklists(Callback<List<Blacklist>> callback);

    void addToBlacklist(long openId, Callback<Blacklist> callback);

    void removeFromBlacklist(long openId, Callback<Blacklist> callback);

    /**
     * 本地查询与某用户的黑名单关系，没有时返回null
     */
    void getStatus(long openId, Callback<Blacklist> callback);
}
