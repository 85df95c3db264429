/*
 * Null-guards a Trace so callers can use it without checks. Every method forwards to mTrace when
 * it is set and otherwise does nothing, except wrapRunnable, which then returns the runnable
 * unchanged.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.trace.Trace;

public class TraceWrapper {

	private Trace mTrace;
	
	public TraceWrapper(Trace trace) {
		mTrace = trace;
	}
	
    public void info(String msg) {
    	if (mTrace != null) {
    		mTrace.info(msg);
    	}
    }
    
    public void error(String msg) {
    	if (mTrace != null) {
    		mTrace.error(msg);
    	}
    }
    
    public void infoWithMid(String msg, String anotherTraceId) {
    	if (mTrace != null) {
    		mTrace.info(msg, anotherTraceId);
    	}
    }
    
    public void endTrace() {
    	if (mTrace != null) {
    		mTrace.endTrace();
    	}
    }
    
    public Runnable wrapRunnable(Runnable runnable) {
    	if (mTrace != null) {
    		return mTrace.wrapRunnable(runnable);
    	} else {
    		return runnable;
    	}
    }
}
