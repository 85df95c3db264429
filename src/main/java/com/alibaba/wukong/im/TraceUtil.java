/*
 * Wraps the TRACE artifact looked up from Doraemon so that log calls can open a trace, write one
 * entry and close it. startTrace returns a TraceWrapper even when the artifact is missing, so
 * writes become no-ops instead of throwing. Each helper calls endTrace in a finally block, so a
 * trace that was opened is closed even if writing throws.
 */
package com.alibaba.wukong.im;

import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.im.context.IMContext;

import java.io.File;

public class TraceUtil {
	
	static public TraceWrapper startTrace(String tag) {
		Trace trace = (Trace) Doraemon.getArtifact("TRACE");
		
        if (trace != null) {
            // The trace path is the current user id, then the file separator, then "im". For
            // example, uid 42 gives "42/im" on Android.
            trace.startTrace(tag, IMContext.getInstance().getUid()
                 + File.separator + "im");
        } else {
   		 	Log.w("TraceUtil", "Trace getArtifact is null");
        }
		
		
		return new TraceWrapper(trace);
	}
	
	/**
	 * mid is passed to infoWithMid as its second argument, which forwards it to Trace.info
	 * together with the message.
	 */
	static public void traceWithMid(String mid, String tag, String msg) {
		TraceWrapper trace = null;
		try {
			trace = startTrace(tag);
			trace.infoWithMid(msg, mid);
		} finally {
			endTrace(trace);
		}
	}
	
	static public void endTrace(TraceWrapper trace) {
		if (trace != null) {
			trace.endTrace();
		}
	}
	
	static public void logInfo(String tag, String msg) {
		TraceWrapper traceWrapper = null;
		try {
			traceWrapper = startTrace(tag);
			traceWrapper.info(msg);
		} finally {
			endTrace(traceWrapper);
		}	
	}
	
	static public void logError(String tag, String msg) {
		TraceWrapper traceWrapper = null;
		try {
			traceWrapper = startTrace(tag);
			traceWrapper.error(msg);
		} finally {
			endTrace(traceWrapper);
		}	
	}
}
