/*
 * Runs persisted sync requests one at a time and reports each outcome to the listener registered
 * for its operation. enqueue stores a task through SyncDao before placing it in the in-memory
 * queue, so the work also lives in the database. runNext takes the next queued task, or refills
 * the queue with up to 100 of the oldest rows when it is empty, and posts the task to the
 * main-thread handler after 200 ms. The task sends its request on the runtime executor, and the
 * reply callback ends by calling runNext, forming a chain that handles one request at a time. The
 * static state, queue and chainActive flag are shared by all callers.
 */
package com.alibaba.wukong.sync;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.selrovel.idl.service.ResultError;
import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 异步调度请求,并把请求反馈结果给相应的监听者
 *
 */
public class SyncTaskExecutor {
    /**
     * 运行状态
     */
    public static enum ExecutorState {
        /**
         * RUNNING lets runNext schedule work; PAUSED keeps the queue but ends the chain at its
         * next runNext; STOPPED is set by stop, which also clears the queue.
         */
        STOPPED, RUNNING, PAUSED
    }

    /**
     * Tasks are posted here, so SyncTask.run starts on the main thread and then hands the network
     * work to the runtime executor.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static final ConcurrentMap<String, SyncListener<Object>>
            listeners = new ConcurrentHashMap<String, SyncListener<Object>>();

    private SyncTaskExecutor() {

    }

    public static SyncTaskExecutor getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holds tasks in memory only; each also has a database row that stays until onSuccess or
     * onFailure deletes it, so rows of tasks dropped from this queue can be loaded again by
     * getList.
     */
    final static BlockingQueue<SyncTask> taskQueue = new LinkedBlockingQueue<SyncTask>();
    volatile static ExecutorState state = ExecutorState.STOPPED;
    // True while a chain is scheduled or waiting for a reply; guarded by the instance lock.
    private static boolean chainActive = false;

    /**
     * Rejects null tasks and tasks whose retry count has already reached 2. A task is queued only
     * after its row insert returns a positive id. enqueue itself never calls runNext; the task is
     * picked up by a chain already running or after the next start or resume.
     */
    public boolean enqueue(SyncTask task) {
        boolean result = false;

        Log.v("SyncTaskExecutor", "enqueue task");

        if (null == task || task.isRetryExhausted()) {
            Log.w("SyncTaskExecutor", "task is invalid");
            return result;
        }

        long rowId = SyncDao.insert(task.syncInfo);
        if (rowId > 0) {
            taskQueue.offer(task);
            result = true;
        } else {
            Log.v("SyncTaskExecutor", "enqueue task failed");
        }

        return result;
    }

    public void start() {
        Log.v("SyncTaskExecutor", "start task");

        synchronized (this) {
            // Only a STOPPED executor starts; calls while RUNNING or PAUSED just log. chainActive
            // covers a reply still pending from before a stop: that reply's runNext continues the
            // chain, so starting another here would run two chains at once.
            if (state == ExecutorState.STOPPED) {
                state = ExecutorState.RUNNING;
                if (!chainActive) {
                    runNext();
                }
            } else {
                Log.d("SyncTaskExecutor", "task status " + state.name());
            }
        }
    }

    public void stop() {
        Log.v("SyncTaskExecutor", "stop task");

        synchronized (this) {
            state = ExecutorState.STOPPED;
            // Pending tasks are dropped from memory but their rows remain for getList to reload. A
            // request already sent still completes, and its reply's runNext sees STOPPED and ends
            // the chain.
            taskQueue.clear();
        }
    }

    public void pause() {
        Log.v("SyncTaskExecutor", "pause task");

        synchronized (this) {
            // Pausing takes effect between tasks: an in-flight request is not interrupted, and the
            // chain ends when its reply calls runNext.
            if (state == ExecutorState.RUNNING) {
                state = ExecutorState.PAUSED;
            }
        }
    }

    public void resume() {
        Log.v("SyncTaskExecutor", "resume task");

        synchronized (this) {
            if (state == ExecutorState.PAUSED) {
                state = ExecutorState.RUNNING;
                if (!chainActive) {
                    runNext();
                }
            }
        }
    }

    /**
     * Checks state and marks the chain active under the lock, then does the queue and database
     * work on the runtime executor outside the lock. When state is not RUNNING it clears
     * chainActive, which is how a paused or stopped chain ends.
     */
    private void runNext() {
        Log.v("SyncTaskExecutor", "next task");

        synchronized (this) {
            if (state != ExecutorState.RUNNING) {
                Log.i("SyncTaskExecutor", "task not running & quit");
                chainActive = false;
                return;
            }
            chainActive = true;
        }

        SyncRuntime.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SyncTaskExecutor.SyncTask nextTask = taskQueue.poll();
                if (null == nextTask) {
                    //get from db and queue
                    List<SyncInfo> list = SyncDao.getList(100);
                    if (null == list || list.isEmpty()) {
                        Log.i("SyncTaskExecutor", "no more task");
                        // If a task was enqueued while the database was being read, stopIfIdle
                        // sees a non-empty queue and the chain continues; otherwise the executor
                        // stops itself and chainActive is cleared.
                        if (!stopIfIdle()) {
                            runNext();
                        }
                        return;
                    }
                    for (SyncInfo info : list) {
                        if (null == info) {
                            continue;
                        }
                        taskQueue.offer(new SyncTask(info));
                    }
                    nextTask = taskQueue.poll();
                    if (null == nextTask) {
                        Log.i("SyncTaskExecutor", "no more task");
                        if (!stopIfIdle()) {
                            runNext();
                        }
                        return;
                    }
                    // The 200 ms delay spaces out requests; the posted task's reply callback, not
                    // this code, triggers the following runNext.
                    mHandler.postDelayed(nextTask, 200L);

                } else {
                    mHandler.postDelayed(nextTask, 200L);
                }
            }
        });
    }

    /**
     * Returns false while the queue still holds tasks; otherwise calls stop(), which sets STOPPED,
     * and ends the chain. stop() takes the same lock again, which Java monitors allow because they
     * are reentrant.
     */
    private boolean stopIfIdle() {
        synchronized (this) {
            if (!taskQueue.isEmpty()) {
                return false;
            }
            stop();
            chainActive = false;
            return true;
        }
    }

    public static class SyncTask implements Runnable {
        private SyncInfo syncInfo;

        public SyncTask(SyncInfo info) {
            if (null == info) {
                throw new IllegalArgumentException("SyncInfo can not be null");
            }
            syncInfo = info;
        }

        /**
         * A task counts as exhausted once its retry count reaches 2, the same bound the reply
         * handler applies to timeouts.
         */
        public boolean isRetryExhausted() {
            return syncInfo.getRetry() >= 2;
        }

        @Override
        public void run() {
            //go network
            SyncRuntime.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String uri = syncInfo.getOperation();
                    Request.Builder rb = Request.request(uri);
                    rb.header("dt", "p");
                    rb.payload(syncInfo.getPayload());
                    final Request request = rb.build();
                    request.setHeaders(syncInfo.getHeaders());
                    request.setTimeout(syncInfo.getTimeout());
                    final MessageID newMid = MessageID.newMid();
                    request.setMessageID(newMid);

                    Log.v("SyncTaskExecutor", "run task " + newMid.getId());

                    // OK calls onSuccess. INTERNAL_SERVER_ERROR decodes a ResultError with the
                    // cast named by the response's dt header. A timeout or broken network with
                    // incrementRetry() below 2 only stores the new retry count and keeps the row.
                    // Every other status fails, with the payload as UTF-8 text. An exception in
                    // the try, including one thrown by onSuccess, is reported as UNKNOWN, and
                    // finally then calls runNext.
                    LWP.ask(request, new Reply<Response>() {
                        @Override
                        public void on(Response response) {
                            Cast cast = CastFactory.getCast(response.header("dt"));
                            try {
                                Constants.Status status = response.status();
                                final byte[] data = response.payload();
                                Log.v("SyncTaskExecutor", "task response " + newMid.getId() + " " + status.code);
                                if (Constants.Status.OK == status) {
                                    onSuccess(data);
                                } else if (Constants.Status.INTERNAL_SERVER_ERROR == status) {
                                    ResultError error = (ResultError) cast.cast(data, ResultError.class);
                                    if (null != error) {
                                        onFailure(error.code, error.reason);
                                    } else {
                                        onFailure("" + Constants.Status.UNKNOWN.code, "unknown error");
                                    }
                                } else if ((Constants.Status.REQUEST_TIMEOUT == status
                                        || Constants.Status.NETWORK_BROKEN == status)
                                        && syncInfo.incrementRetry() < 2) {
                                    Log.w("SyncTaskExecutor", "task timeout " + syncInfo.getRetry());
                                    SyncDao.update2(syncInfo);
                                } else {
                                    onFailure("" + status.code, null == data ? "" : new String(data, "utf-8"));
                                }
                            } catch (Exception e) {
                                onFailure("" + Constants.Status.UNKNOWN.code, "unknown error");
                            } finally {
                                SyncTaskExecutor.getInstance().runNext();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Deletes the row before notifying, so even with no listener the request is not sent
         * again. The result's args are the payload parsed against the listener's parameter types.
         * Its data is the response decoded with the p cast into the listener's result type, and is
         * left unset for a null body or a Void result type.
         */
        protected void onSuccess(byte[] responseData) throws Exception {

            SyncDao.delete2(syncInfo);

            SyncListener<Object> listener = listeners.get(syncInfo.getOperation());
            if (null != listener) {
                Object[] args = SyncArgsParser.parseArgs(syncInfo.getPayload(), listener.getParamsType());
                Cast cast = CastFactory.getCast("p");
                SyncResult<Object> result = new SyncResult<Object>();
                result.mSuccess = true;
                result.args = args;
                if (null != responseData && listener.getResultType() != Void.class) {
                    result.mData = cast.cast(responseData, listener.getResultType());
                }
                result.mExtras = syncInfo.mExtras;
                listener.onResult(result);
            }
        }

        /**
         * Failure is final: the row is deleted so the request is not reloaded, and the listener
         * gets the error code and description along with the same parsed args and extras as on
         * success.
         */
        protected void onFailure(String errorCode, String errorDesc) {
            Log.v("SyncTaskExecutor", "task failed " + errorCode + " " + errorDesc);
            SyncDao.delete2(syncInfo);

            SyncListener<Object> listener = listeners.get(syncInfo.getOperation());
            if (null != listener) {
                Object[] args = SyncArgsParser.parseArgs(syncInfo.getPayload(), listener.getParamsType());
                SyncResult<Object> result = new SyncResult<Object>();
                result.mSuccess = false;
                result.args = args;
                result.mErrorCode = errorCode;
                result.mErrorDesc = errorDesc;
                result.mExtras = syncInfo.mExtras;
                listener.onResult(result);
            }
        }

    }

    /**
     * Listeners are keyed by operation name, so a later registration with the same name replaces
     * the earlier one; empty names and null listeners are ignored.
     */
    public void registerListener(String name, SyncListener<Object> listener) {
        if (TextUtils.isEmpty(name) || null == listener) {
            return;
        }
        listeners.put(name, listener);
    }

    /**
     * Holder idiom: the single instance is created when getInstance first touches this class.
     */
    static class InstanceHolder {
        static SyncTaskExecutor instance = new SyncTaskExecutor();
    }
}
