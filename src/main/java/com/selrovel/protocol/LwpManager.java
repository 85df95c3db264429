/*
 * Sets up the connection stack once per process from an Application, a Context and either an
 * LWPService class or an Extension, and exposes the resulting engine. getInstance returns a lazily
 * created singleton. init configures logging and obtains the Extension, either passed in or named
 * by the "lwp.extension" meta-data. It then builds a ScheduleEngine, LwpEngine, KeepAliveManager
 * and LogManager that share one IoExecutor. Finally it starts heartbeats, log cleanup and
 * foreground tracking, and subscribes a CommandHandler on "/push/lwp" with "log", "aladdin" and
 * "conf" handlers registered. destroy stops the engine and heartbeats and drops the singleton.
 */
package com.selrovel.protocol;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.Foreground;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.LWPService;
import com.selrovel.protocol.android.keepalive.KeepAliveManager;
import com.selrovel.protocol.config.ConfigCommandHandler;
import com.selrovel.protocol.log.LogCleaner;
import com.selrovel.protocol.log.LogHelper;
import com.selrovel.protocol.log.LogManager;
import com.selrovel.protocol.log.LogPrinter;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.PerfLogger;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.schedule.ScheduleEngine;
import com.selrovel.protocol.thread.DefaultIoExecutor;
import com.selrovel.protocol.thread.IoExecutor;
import com.selrovel.protocol.util.ContextUtil;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(8)
public class LwpManager {

    private static LwpManager instance;
    /**
     * Read only when init builds the keep-alive intent, so a new value must be assigned before
     * init to take effect.
     */
    public static String keepAliveAction = "app_keep_alive";
    private Context context;
    private Application application;
    private Class<? extends LWPService> serviceClass;
    private volatile AtomicBoolean started = new AtomicBoolean(false);
    private KeepAliveManager keepAliveManager;
    private LogManager logManager;
    private Extension extension;
    private LwpEngine engine;

    /**
     * Replaced in init after the printer and log directory are configured.
     */
    private Logger logger = LogHelper.getLogger();

    private LwpManager() {

    }

    /**
     * Synchronized so that concurrent first callers share one instance.
     */
    public synchronized static LwpManager getInstance() {
        if (instance == null) {
            instance = new LwpManager();
        }
        return instance;
    }

    public void init(Application application, Context context, Class<? extends LWPService> serviceClass) {
        init(application, context, serviceClass, null);
    }

    public void init(Application application, Context context, Extension extension) {
        init(application, context, null, extension);
    }

    /**
     * compareAndSet lets only the first call proceed. Later calls only log, even if they pass
     * different arguments; a first call that finds no Extension clears the flag, so a later call
     * can retry.
     */
    public void init(Application application, Context context, Class<? extends LWPService> serviceClass, Extension extension) {
        // started once
        if (!started.compareAndSet(false, true)) {
            logger.debug("[Init] LWP has initialized");
            return;
        }

        this.extension = extension;
        LogHelper.setPrinter(new LogPrinter());

        try {// init logs path
            // A throwable here is only logged, and init continues without a log directory.
            LogHelper.setLogDir(context.getExternalFilesDir("logs"));
        } catch (Throwable e) {
            logger.debug("[Init] lwp logs getExternalFilesDir error " + e.getMessage());
        }

        ContextUtil.init(context);
        // context must be set before loadExtension runs, because readMetaData reads this field.
        this.context = context;
        this.application = application;
        this.serviceClass = serviceClass;
        final IoExecutor  executor =  new DefaultIoExecutor();
        logger = LogHelper.getLogger();

        // Only the local parameter is reassigned, so the extension field keeps whatever the caller
        // passed, possibly null.
        if (extension == null) {
            extension = loadExtension(context);
        }
        // Clearing the flag before throwing lets a later init call start over; the printer,
        // context and other fields set above stay in place.
        if (extension == null) {
            started.set(false);
            throw new IllegalStateException("[Init] no extension passed and none found in lwp.extension meta-data");
        }

        if (extension != null) {
            Config.vhost = extension.vhost();
        }
        //初始化调度
        ScheduleEngine scheduleEngine = new ScheduleEngine(executor,extension);

        engine = new LwpEngine(executor,extension, scheduleEngine);
        // Later, this KeepAliveManager is started with the heartbeat mode of the local extension,
        // which may be the one loaded from meta-data.
        keepAliveManager = new KeepAliveManager(engine, context);

        final PendingIntent pendingIntent;
        // Without a service class no PendingIntent is built, and the keep-alive manager is started
        // with null.
        if (serviceClass != null) {
            Intent intent = new Intent(context, serviceClass);
            intent.setAction(keepAliveAction);
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        } else {
            pendingIntent = null;
        }
        //初始化日志处理
        logManager = new LogManager(executor,engine);
        logManager.attach(logger);
        logManager.attach(LogHelper.getLogWriter());

        //心跳相关监听
        keepAliveManager.setListener(new KeepAliveManager.KeepAliveListener() {
            @Override
            public void onBestIntervalChanged(int type, int interval) {
                PerfLogger.logBestInterval(type, interval);
            }

            @Override
            public void onHeartBeat() {
                // the extension passed to init, not the one loaded from meta-data
                if(LwpManager.this.extension != null) {
                    LwpManager.this.extension.onHeartBeat();
                }
                // Runs on every heartbeat, even when no extension was passed to init.
                logManager.onHeartBeat();
            }
        });

        //启动心跳
        keepAliveManager.start(extension.heartbeatMode(), pendingIntent);

        //日志清理
        LogCleaner.start(executor);

        //订阅Push/commands
        LWP.subscribe("/push/lwp", new CommandHandler(executor));

        CommandHandler.register("log", logManager);
        CommandHandler.register("aladdin", scheduleEngine);
        CommandHandler.register("conf", new ConfigCommandHandler(executor));

        // Skipped when application is null or the device runs below API level 14.
        if (application != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Foreground.init(application);
        }

        logger.debug("[Init] LWP initialized done");
    }

    private Extension loadExtension(Context context) {
        try {
            String extensionClass = readMetaData("lwp.extension");
            if (extensionClass != null) {
                Class<? extends Extension> clz = (Class<? extends Extension>) Class.forName(extensionClass);
                // The named class needs a public constructor taking a Context; any lookup or
                // construction failure is logged and yields null.
                Constructor<? extends Extension> constructor = clz.getConstructor(Context.class);
                return constructor.newInstance(context);
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.error("[Init] get extension error", e);
            }
        }
        return null;
    }

    private String readMetaData(String name) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData=appInfo.metaData;
            // When the app declares no meta-data, metaData is null, and the resulting
            // NullPointerException is caught in loadExtension, which then returns null.
            return metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void destroy() {
        if (engine != null) {
            engine.shutdown();
        }
        if (keepAliveManager != null) {
            keepAliveManager.stop();
        }
        // Only the static reference is cleared, so the next getInstance call builds a manager
        // whose started flag is false and can be initialized again.
        instance = null;
    }

    public void deleteLogs() {
        // Before init there is no LogManager, and the call does nothing.
        if(logManager != null) {
            logger.info("[logs] delete all logs");
            logManager.deleteAll();
        }
    }

    public LwpEngine getEngine() {
        return engine;
    }

}
