/*
 * Provides the IM layer's shared objects. init fills a static map keyed by service class with
 * singleton service instances, and getService looks them up. Separate synchronized getters create
 * one cache or RPC object each on first use and then reuse it. The map is static, while the lazily
 * created objects belong to the single instance that getInstance returns; getService returns null
 * for any class until IMContext.init has called init.
 */
package com.alibaba.wukong.im.context;

import android.content.Context;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.analytics.AnalyticsService;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.BlacklistCache;
import com.alibaba.wukong.im.BlacklistService;
import com.alibaba.wukong.im.BlacklistRpcClient;
import com.alibaba.wukong.im.ColdBootRpc;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.FollowCache;
import com.alibaba.wukong.im.FollowRpcClient;
import com.alibaba.wukong.im.FollowService;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.UserCache;
import com.alibaba.wukong.im.UserRpc;
import com.alibaba.wukong.im.UserService;
import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationRpc;
import com.alibaba.wukong.im.conversation.ConversationServiceImpl;
import com.alibaba.wukong.im.message.MessageBuilderImpl;
import com.alibaba.wukong.im.message.MessageCache;
import com.alibaba.wukong.im.message.MessageRpc;
import com.alibaba.wukong.im.message.MessageServiceImpl;
import com.alibaba.wukong.im.relation.BlacklistServiceImpl;
import com.alibaba.wukong.im.relation.FollowServiceImpl;
import com.alibaba.wukong.im.user.UserServiceImpl;
import com.alibaba.wukong.settings.CloudSettingService;
import com.alibaba.wukong.settings.CloudSettingServiceImpl;
import com.alibaba.wukong.sync.SyncService;
import com.alibaba.wukong.utils.PrefsTools;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IMModule {
	/**
	 * Static and concurrent because getService reads it without a lock while init writes it under
	 * the instance lock; running init again overwrites the same keys.
	 */
	private final static ConcurrentMap<Class<?>, Object> mServiceCache = new ConcurrentHashMap<Class<?>, Object>();

	private Context mContext;
	/**
	 * Each of these fields stays null until its getter first runs, and is read and written only
	 * inside those synchronized getters.
	 */
	private ConversationCache mConversationCache;
	private ConversationRpc mConversationRpc;
	private ColdBootRpc mColdBootRpc;
	private MessageCache mMessageCache;
	private MessageRpc mMessageRpc;
	private PrefsTools mPrefsTools;
	private UserRpc mUserRpc;
	private UserCache mUserCache;
	private FollowCache mFollowCache;
	private FollowRpcClient mFollowRpc;
	private BlacklistCache mBlacklistCache;
	private BlacklistRpcClient mBlacklistRpc;

	public static IMModule getInstance() {
		return InstanceHolder.sInstance;
	}

	/**
	 * Most keys are interfaces mapped to implementation singletons, so lookups must use the key
	 * class, for example getService(MessageService.class); getService(MessageServiceImpl.class)
	 * finds nothing.
	 */
	synchronized void init(Context ctx) {
		mContext = ctx;

		mServiceCache.put(AuthService.class, AuthService.getInstance());
		mServiceCache.put(DBManager.class, DBManager.getInstance());
		mServiceCache.put(ConversationService.class, ConversationServiceImpl.getInstance());
		mServiceCache.put(MessageBuilder.class, MessageBuilderImpl.getInstance());
		mServiceCache.put(MessageService.class, MessageServiceImpl.getInstance());
		mServiceCache.put(UserService.class, UserServiceImpl.getInstance());
		mServiceCache.put(CloudSettingService.class, CloudSettingServiceImpl.getInstance());
		mServiceCache.put(SyncService.class, SyncService.getInstance());
		mServiceCache.put(FollowService.class, FollowServiceImpl.getInstance());
		mServiceCache.put(BlacklistService.class, BlacklistServiceImpl.getInstance());
		mServiceCache.put(AnalyticsService.class, AnalyticsService.getInstance());
	}

	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> clazz) {
		Object cli = mServiceCache.get(clazz);
		// An absent key yields null; the cast itself can only fail later, at the caller's
		// assignment, if a wrong value was stored.
		return (T) ((null == cli) ? (null) : cli);
	}

	/**
	 * Synchronized on the instance, so concurrent first calls get one shared object; the other
	 * getters below follow the same pattern.
	 */
	public synchronized ConversationCache getConversationCache() {
		if (null == mConversationCache) {
			mConversationCache = new ConversationCache();
		}

		return mConversationCache;
	}

	public synchronized ConversationRpc getConversationRpc() {
		if (null == mConversationRpc) {
			mConversationRpc = new ConversationRpc();
		}

		return mConversationRpc;
	}

	public synchronized ColdBootRpc getColdBootRpc() {
		if (null == mColdBootRpc) {
			mColdBootRpc = new ColdBootRpc();
		}

		return mColdBootRpc;
	}

	public synchronized MessageCache getMessageCache() {
		if (null == mMessageCache) {
			mMessageCache = new MessageCache();
		}

		return mMessageCache;
	}

	public synchronized MessageRpc getMessageRpc() {
		if (null == mMessageRpc) {
			mMessageRpc = new MessageRpc();
		}

		return mMessageRpc;
	}

	/**
	 * Unlike the other getters, this stores the existing PrefsTools singleton instead of
	 * constructing a new object.
	 */
	public synchronized PrefsTools getPrefsTools() {
		if (null == mPrefsTools) {
			mPrefsTools = PrefsTools.getInstance();
		}

		return mPrefsTools;
	}

	public synchronized UserRpc getUserRpc() {
		if (null == mUserRpc) {
			mUserRpc = new UserRpc();
		}

		return mUserRpc;
	}

	public synchronized UserCache getUserCache() {
		if (null == mUserCache) {
			mUserCache = new UserCache();
		}

		return mUserCache;
	}

	public synchronized FollowCache getFollowCache() {
		if (null == mFollowCache) {
			mFollowCache = new FollowCache();
		}

		return mFollowCache;
	}

	public synchronized FollowRpcClient getFollowRpc() {
		if (null == mFollowRpc) {
			mFollowRpc = new FollowRpcClient();
		}

		return mFollowRpc;
	}

	public synchronized BlacklistCache getBlacklistCache() {
		if (null == mBlacklistCache) {
			mBlacklistCache = new BlacklistCache();
		}

		return mBlacklistCache;
	}
	
	/**
	 * Lazily creates the BlacklistRpcClient instance that serves as the blacklist RPC. It is
	 * created once, under the same lock as the other getters.
	 */
	public synchronized BlacklistRpcClient getmBlacklistRpc() {
		if (mBlacklistRpc == null) {
			mBlacklistRpc = new BlacklistRpcClient();
		}
		
		return mBlacklistRpc;
	}

	/**
	 * Class loading of this holder creates the single IMModule lazily and once.
	 */
	static class InstanceHolder {
		public static IMModule sInstance;
		static {
			sInstance = new IMModule();
		}

		private InstanceHolder() {
		}
	}
}
