/*
 * Static entry point of the IM module: launch sets up auth, the database, the IM context, push,
 * startup and auth-status pieces, and getIMService refuses to hand out services until launch has
 * finished. The volatile flag is set only after every step returns, so a launch that throws leaves
 * the module unlaunched and a later call runs all steps again. The thread pool, user availability
 * and listener methods do not check the flag and can be called before launch.
 */
package com.alibaba.wukong.im;

import android.content.Context;
import android.os.SystemClock;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.analytics.StatisticsTools;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.base.AuthStatusReceiver;
import com.alibaba.wukong.im.base.EventPoster;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.push.IMPush;

import java.util.HashSet;
import java.util.concurrent.Executor;

public class IMEngine {
    private static final String TAG = "IMEngine";
    private static volatile boolean mInitialized = false;

    /**
     * 获取IM的Service 例如： 对话管理{@link ConversationService}，消息管理{@link MessageService}
     * 好友关系管理{@link RelationService}
     *
     * @param serviceClazz 服务的类型
     * @return IM的Service
     */
    public static <T> T getIMService(Class<T> serviceClazz) {
        verify();
        return IMModule.getInstance().getService(serviceClazz);
    }

    /**
     * IM模块的启动方法
     *
     * @param context 安卓的应用上下文
     */
    public static synchronized void launch(Context context) {
        // Because launch is synchronized, a call after a successful launch returns here at once,
        // and concurrent callers wait rather than run setup side by side.
        if (mInitialized) return;

        long beginT = SystemClock.uptimeMillis();

        WKManager.setVersion("im", 19);
        AuthService.getInstance().init(context);
        DBManager.getInstance().init(context);
        DBManager.getInstance().setCryptEnabled(true);
        IMContext.getInstance().init(context);
        new IMPush();
        new ImStartupTask();
        new AuthStatusReceiver(context);

        TraceUtil.logInfo("[TAG] IMEngine","IM init");

        initStatistics();
        StatisticsTools.commitCountEvent("Launch", 1.0d);
        // Duration is uptime elapsed since the start of launch, taken before the flag is set.
        StatisticsTools.commitDuration("Launch", SystemClock.uptimeMillis() - beginT);

        mInitialized = true;
    }

    private static void initStatistics() {
        // 启动耗时，仅时长
        StatisticsTools.register("Launch", "totalTime");
        // 重连耗时
        StatisticsTools.register("ReceiveReconnect", "totalTime");
        // 发送耗时，分类型
        HashSet<String> dimKeys = new HashSet<String>();
        // For every grouped event, the set holding "totalTime" goes in the third argument and the
        // category set (msgType, uploadType, dataSource) in the second.
        dimKeys.add("totalTime");
        HashSet<String> dimValues = new HashSet<String>();
        dimValues.add("msgType");
        StatisticsTools.register("SendMsg", dimValues, dimKeys);
        // 转发耗时，仅时长
        StatisticsTools.register("ForwardMsg", "totalTime");
        // 原始消息监听耗时
        StatisticsTools.register("ListMsgReceiver", "totalTime");
        // 上传耗时，分类型
        dimValues = new HashSet<String>();
        dimValues.add("uploadType");
        StatisticsTools.register("Upload", dimValues, dimKeys);
        // 消息列表耗时，分拉取类型
        dimValues = new HashSet<String>();
        // A fresh set is made rather than clearing the old one, so the set already passed for
        // Upload is left as it was; this "dataSource" set is then shared by ListMsg, ListConv and
        // ListGroup.
        dimValues.add("dataSource");
        StatisticsTools.register("ListMsg", dimValues, dimKeys);
        // 会话列表耗时，分拉取类型
        StatisticsTools.register("ListConv", dimValues, dimKeys);
        // 群组列表耗时，分拉取类型
        StatisticsTools.register("ListGroup", dimValues, dimKeys);
        // 群成员列表耗时，仅时长
        StatisticsTools.register("ListMember", "totalTime");
    }

    private static void verify() {
        if (!mInitialized) {
            throw new RuntimeException("please call IMEngine.launch method first");
        }
    }

    /**
     * 底层线程池，支持外部进行修改，通讯模块生效
     *
     */
    public static void setThreadPool(Executor executor) {
        IMContext.getInstance().setExecutor(executor);
    }

    /**
     * 是否在IM模块中启动一条消息通道状态的控制
     *
     * @param available
     */
    public static void setUserAvailable(boolean available) {
        IMConstants.USER_AVAILABLE = available;
    }

    /**
     * 注册IM模块的监听器
     *
     * @param listener 被注册的监听器
     */
    public static void registerListener(IMListener listener) {
        EventPoster.registerIMListener(listener);
    }

    public static void unregisterListener(IMListener listener) {
        EventPoster.unregisterIMListener(listener);
    }
}
