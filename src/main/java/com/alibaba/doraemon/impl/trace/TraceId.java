/*
 * Keeps the current thread's traceId in a ThreadLocal and a shared table with one TraceIdReference
 * per id. getTraceIdRef creates and registers a reference on first use. The static listener drops
 * it once both its plain and transfer counts reach zero, and only if the table still maps the id
 * to that same object, so a newer reference under the same id stays.
 */
package com.alibaba.doraemon.impl.trace;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 线程上的 traceId 以及每个 traceId 的引用计数；引用全部释放后删除
 */
public class TraceId {

    private static final ThreadLocal<String> sThreadTraceId = new ThreadLocal<String>();
    private static final Map<String, TraceIdReference> sRefs = new HashMap<String, TraceIdReference>();

    static {
        TraceIdReference.addListener(new TraceIdReference.TraceIdRefListener() {
            @Override
            public void onTraceIdRefChanged(TraceIdReference traceIdRef) {
                synchronized (sRefs) {
                    if (traceIdRef.getRefCount() == 0 && traceIdRef.getTransferRefCount() == 0
                            && sRefs.get(traceIdRef.getTraceId()) == traceIdRef) {
                        sRefs.remove(traceIdRef.getTraceId());
                    }
                }
            }
        });
    }

    public static String getThreadTraceId() {
        return sThreadTraceId.get();
    }

    public static void setThreadTraceId(String traceId) {
        sThreadTraceId.set(traceId);
    }

    public static String newTraceId() {
        // Gives the first 16 characters of a random UUID's hex digits, with the dashes removed.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public static TraceIdReference getTraceIdRef(String traceId, String tag) {
        synchronized (sRefs) {
            TraceIdReference ref = sRefs.get(traceId);
            if (ref == null) {
                ref = new TraceIdReference(traceId);
                // The tag is recorded only when the reference is created; later callers with other
                // tags get the existing reference unchanged.
                ref.setTag(tag);
                sRefs.put(traceId, ref);
            }
            return ref;
        }
    }
}
