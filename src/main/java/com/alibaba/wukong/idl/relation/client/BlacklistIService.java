/*
 * Declares three blacklist calls keyed by openId or by a page cursor; each returns void and
 * delivers its reply through a RequestHandler typed with the expected model.
 */
package com.alibaba.wukong.idl.relation.client;

import com.alibaba.wukong.idl.relation.models.BlacklistModel;
import com.alibaba.wukong.idl.relation.models.BlacklistPageModel;
import com.selrovel.idl.client.RequestHandler;

/**
 * 黑名单, /r/BlacklistI/&lt;method&gt;.
 */
public interface BlacklistIService {

    void addToBlacklist(Long openId, RequestHandler<BlacklistModel> handler);

    void removeFromBlacklist(Long openId, RequestHandler<BlacklistModel> handler);

    // 0 for the first page
    void listAll(Long cursor, Integer count, RequestHandler<BlacklistPageModel> handler);
}
