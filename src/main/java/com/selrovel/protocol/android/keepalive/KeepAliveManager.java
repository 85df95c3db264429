/*
 * Each heartbeat is scheduled one interval after the previous beat is answered, on a single daemon
 * thread, so the engine's reply starts the next wait and beats do not overlap. start resets the
 * interval, creates the thread if needed and may arm a repeating wakeup alarm; stop cancels the
 * pending beat, the thread and the alarm. The listener hears each successful beat and, in smart
 * mode, each change of interval.
 */
package com.selrovel.protocol.android.keepalive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.LwpEngine;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Response;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Sends heartbeats. Mode 0 keeps Config.HEARTBEAT_INTERVAL; mode 1 (smart) lengthens the interval
 * by a minute after each answered heartbeat up to the max, and halves it (not below the min) after
 * a lost one. With a PendingIntent an alarm also wakes the service at the interval.
 */
public class KeepAliveManager {

    public interface KeepAliveListener {
        void onBestIntervalChanged(int type, int interval);

        void onHeartBeat();
    }

    private final LwpEngine engine;
    private final Context context;
    private KeepAliveListener listener;
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> next;
    private PendingIntent alarm;
    /**
     * In beat, only the value 1 turns on the smart adjustment; any other value leaves the interval
     * fixed.
     */
    private int mode;
    /**
     * Delay in ms before the next beat; in smart mode it is changed only inside the synchronized
     * block of the reply.
     */
    private long interval;

    public KeepAliveManager(LwpEngine engine, Context context) {
        this.engine = engine;
        this.context = context;
    }

    public void setListener(KeepAliveListener listener) {
        this.listener = listener;
    }

    public synchronized void start(int mode, PendingIntent pendingIntent) {
        this.mode = mode;
        // Each start resets the interval, so smart adjustments from an earlier run are dropped.
        this.interval = Config.HEARTBEAT_INTERVAL;
        // The executor is reused across start calls and created again only after stop has set it
        // to null.
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "lwp-keepalive");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        alarm = pendingIntent;
        if (alarm != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm period is the interval at start time; later smart changes affect only the
            // timer, not the alarm.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, alarm);
        }
        scheduleNext();
    }

    public synchronized void stop() {
        if (next != null) {
            // cancel(false) lets a beat that is already running finish; its reply then finds timer
            // null in scheduleNext, which ends the chain.
            next.cancel(false);
        }
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        if (alarm != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
            alarm = null;
        }
    }

    private synchronized void scheduleNext() {
        // Null after stop, so a reply that arrives late does not schedule another beat.
        if (timer == null) {
            return;
        }
        next = timer.schedule(new Runnable() {
            @Override
            public void run() {
                beat();
            }
        }, interval, TimeUnit.MILLISECONDS);
    }

    private void beat() {
        engine.heartbeat(new Reply<Response>() {
            @Override
            public void on(Response response) {
                // Any status other than OK, NETWORK_BROKEN included, counts as a lost beat.
                boolean ok = response.status() == Constants.Status.OK;
                if (ok && listener != null) {
                    listener.onHeartBeat();
                }
                if (mode == 1) {
                    long old;
                    long now;
                    synchronized (KeepAliveManager.this) {
                        old = interval;
                        // Example: with an interval of 240000 ms, an OK reply gives 300000 unless
                        // HEARTBEAT_MAX_INTERVAL is lower, and a failure gives 120000 unless
                        // HEARTBEAT_MIN_INTERVAL is higher.
                        interval = ok ? Math.min(interval + 60 * 1000, Config.HEARTBEAT_MAX_INTERVAL)
                                : Math.max(interval / 2, Config.HEARTBEAT_MIN_INTERVAL);
                        now = interval;
                    }
                    // The listener is told only when the value actually moved, so staying at the
                    // cap or the floor raises no event.
                    if (old != now && listener != null) {
                        listener.onBestIntervalChanged(mode, (int) now);
                    }
                }
                // Rescheduling from the reply, whatever its status, means the next beat always
                // waits for this one's answer.
                scheduleNext();
            }
        });
    }
}
