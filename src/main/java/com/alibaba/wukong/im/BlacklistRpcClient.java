/*
 * Calls the remote blacklist service: each method wraps the caller's callback in an
 * RPCRequestHandler whose convertDo turns the server model into BlacklistImpl through fromModel,
 * then hands that handler to the service proxy from ServiceFactory. Nothing here touches the local
 * database.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.relation.client.BlacklistIService;
import com.alibaba.wukong.idl.relation.models.BlacklistModel;
import com.alibaba.wukong.idl.relation.models.BlacklistPageModel;
import com.alibaba.wukong.base.RPCRequestHandler;
import com.selrovel.idl.client.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class BlacklistRpcClient {

	public void addToBlacklist(long openId, Callback<BlacklistImpl> callback) {
		RPCRequestHandler<BlacklistModel, BlacklistImpl> handler = new RPCRequestHandler<BlacklistModel, BlacklistImpl>(callback) {
			@Override
			public BlacklistImpl convertDo(BlacklistModel in) {
				return toBlacklist(in);
			}

			public BlacklistImpl toBlacklist(BlacklistModel bkModel) {
				return BlacklistImpl.fromModel(bkModel);
			}
		};
		ServiceFactory.get(BlacklistIService.class).addToBlacklist(openId, handler);
	}

	public void removeFromBlacklist(long openId, Callback<BlacklistImpl> callback) {
		RPCRequestHandler<BlacklistModel, BlacklistImpl> handler = new RPCRequestHandler<BlacklistModel, BlacklistImpl>(callback) {
			@Override
			public BlacklistImpl convertDo(BlacklistModel in) {
				return toBlacklist(in);
			}

			public BlacklistImpl toBlacklist(BlacklistModel bkModel) {
				return BlacklistImpl.fromModel(bkModel);
			}
		};
		ServiceFactory.get(BlacklistIService.class).removeFromBlacklist(openId, handler);
	}

	/**
	 * Always asks for the first page, offset 0, of count entries.
	 */
	public void listBlacklists(int count, Callback<List<BlacklistImpl>> callback) {
		RPCRequestHandler<BlacklistPageModel, List<BlacklistImpl>> handler = new RPCRequestHandler<BlacklistPageModel, List<BlacklistImpl>>(
				callback) {
			@Override
			public List<BlacklistImpl> convertDo(BlacklistPageModel in) {
				return toBlacklistList(in);
			}

			public List<BlacklistImpl> toBlacklistList(BlacklistPageModel pageModel) {
				// A null page, null model list or empty list makes convertDo return null rather
				// than an empty list.
				if (pageModel == null || pageModel.models == null || pageModel.models.size() == 0) {
					return null;
				}

				ArrayList<BlacklistImpl> blocklists = new ArrayList<BlacklistImpl>();
				for (BlacklistModel model : pageModel.models) {
					// fromModel returns null for a null element, and that null is added to the
					// list as it is.
					blocklists.add(BlacklistImpl.fromModel(model));
				}

				return blocklists;
			}

		};

		ServiceFactory.get(BlacklistIService.class).listAll(0L, count, handler);
	}

}
