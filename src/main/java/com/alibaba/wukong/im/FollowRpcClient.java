/*
 * Each public method wraps the caller's Callback in an RPCRequestHandler whose convertDo turns the
 * response model into FollowImpl objects. It then gets a FollowIService from ServiceFactory and
 * issues one call. Results reach the caller only through the callback, and no method here touches
 * the local cache.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.relation.client.FollowIService;
import com.alibaba.wukong.idl.relation.models.FollowModel;
import com.alibaba.wukong.idl.relation.models.FollowPageModel;
import com.alibaba.wukong.base.RPCRequestHandler;
import com.selrovel.idl.client.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * follow rpc wrapper with {@link FollowIService}
 */
public class FollowRpcClient {

	/**
	 * Makes a single listAll call with both cursors at 0, so the first page the service returns is
	 * all the callback receives.
	 */
	public void fetchAllFollows(int count, Callback<List<FollowImpl>> callback) {
        RPCRequestHandler<FollowPageModel, List<FollowImpl>> handler =
            new RPCRequestHandler<FollowPageModel, List<FollowImpl>>(callback) {

                @Override
                public List<FollowImpl> convertDo(FollowPageModel responseObject) {
                    return convertPage(responseObject);
                }

                public List<FollowImpl> convertPage(FollowPageModel page) {
                    List<FollowImpl> result = null;
                    // A null page, a null model list or an empty list yields null rather than an
                    // empty list, so callbacks must check for null.
                    if (page == null || page.models == null || page.models.size() == 0) {
                        return result;
                    }
                    result = new ArrayList<FollowImpl>();
                    for (FollowModel followModel : page.models) {
                        // fromModel returns null for a null model, and that null is added to the
                        // list as is.
                        FollowImpl follow = FollowImpl.fromModel(followModel);
                        result.add(follow);
                    }
                    return result;
               }
        };

        FollowIService service = ServiceFactory.get(FollowIService.class);
        long cursorTag = 0;
        long cursorOpenId = 0;
		service.listAll(cursorTag, cursorOpenId, count, handler);
	}
	
    /**
     * The returned FollowModel goes through fromModel, so a null response reaches the callback as
     * null.
     */
    public void follow(long tag, long openId, Callback<FollowImpl> callback) {
        RPCRequestHandler<FollowModel, FollowImpl> handler =
            new RPCRequestHandler<FollowModel, FollowImpl>(callback) {

                @Override
                public FollowImpl convertDo(FollowModel responseObject) {
                    return convertFollow(responseObject);
                }

                public FollowImpl convertFollow(FollowModel followModel) {
                    return FollowImpl.fromModel(followModel);
                }
        };

        FollowIService service = ServiceFactory.get(FollowIService.class);
        service.follow(tag, openId, handler);
    
    }

	/**
	 * Built the same way as follow, but calls service.unfollow.
	 */
	public void unfollow(long tag, long openId, Callback<FollowImpl> callback) {
        RPCRequestHandler<FollowModel, FollowImpl> handler =
            new RPCRequestHandler<FollowModel, FollowImpl>(callback) {

                @Override
                public FollowImpl convertDo(FollowModel responseObject) {
                    return convertFollow(responseObject);
                }

                public FollowImpl convertFollow(FollowModel followModel) {
                    return FollowImpl.fromModel(followModel);
                }
        };

        FollowIService service = ServiceFactory.get(FollowIService.class);
        service.unfollow(tag, openId, handler);
		
	}
	
}
