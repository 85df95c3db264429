/*
 * Turns a call on a service proxy into an asynchronous request. invoke builds the path from the
 * declaring interface and the method, packs every argument but the trailing RequestHandler between
 * the handler's two filter passes, and sends the request through LWP, retrying unless the method
 * carries NoRetry. A ResponseReply then decodes the response by status and reports to each of its
 * handlers. For AntRpcCache methods, mRpcKeyCache keeps one key per pending call; an equal later
 * call joins that key's reply instead of sending, and the key is dropped when the response arrives
 * or the send throws.
 */
package com.selrovel.idl.client;

import com.selrovel.idl.Alias;
import com.selrovel.idl.AntRpcCache;
import com.selrovel.idl.NoAuth;
import com.selrovel.idl.common.NoRetry;
import com.selrovel.idl.service.ResultError;
import com.selrovel.idl.service.ServiceKeyUtil;
import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RpcCall implements InvocationHandler {
	private static String DAPTOR_URI = "Adaptor";
	private String appName = null;
	private String alias = null;
	
	/**
	 * Keys of AntRpcCache calls still awaiting a response; it is shared with every ResponseReply
	 * of this instance and guarded by synchronizing on the list itself.
	 */
	private final List<RpcKey> mRpcKeyCache = new ArrayList<RpcKey>();
	
	public RpcCall(String appName, String alias) {
		this.appName = appName;
		this.alias = alias;
	}
	
	public RpcCall(String appName) {
		this(appName, null);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Class<?>[] types = method.getParameterTypes();
        // The handler must be the declared last parameter and is read from that position, e.g.
        // getNews(String, RequestHandler) takes it from args[1].
        if (types.length == 0 || !RequestHandler.class.isAssignableFrom(types[types.length - 1])) {
            throw new IllegalArgumentException("RequestHandler should be the last parameter at: " + method.getName());
        }
        RequestHandler<Object> handler = (RequestHandler<Object>) args[types.length - 1];
        
        try {
            Request.Builder builder = Request.request(url(method));
            Object mid = handler.get("mid");
            // The header is the mid, a space and 0, e.g. mid 42 gives "42 0".
            if (mid != null)
                builder.header("mid", mid + " " + "0");
            handler.setRequestBuilder(builder);
            // filterBefore sees the builder before any payload exists, and filterAfter sees it
            // after writePack; only then is the request built.
            handler.getRequestFilterChain().filterBefore(handler);
            handler.setRequestBuilder(writePack(handler.getRequestBuilder(), args));
            handler.getRequestFilterChain().filterAfter(handler);
            Request request = handler.getRequestBuilder().build();
            if(method.isAnnotationPresent(NoAuth.class)){
                request.attr(Attributes.NO_AUTH).set(true);
            }
            
            //IXXService.getNews(requestHandler), 该方法被调用时，如果之前已调用过IXXService.getNews(requestHandler) 且没有收到相应，
            //则requestHandler不会进行远程调用去获取新数据，仅仅是将requestHandler记录在缓存里，等前一次远程调用收到相应后，再通知requestHandler
            Annotation annotation = method.getAnnotation(AntRpcCache.class);
            ResponseReply responseReply = new ResponseReply(handler);
            // A pending key equal to this call (same method name, and same arguments apart from
            // the handler) makes this handler a listener of the earlier reply, and nothing is
            // sent.
            if (annotation != null) {
            	synchronized (mRpcKeyCache) {
            		RpcKey rpcKey = new RpcKey(method.getName(), args);
            		int index = mRpcKeyCache.indexOf(rpcKey);
            		if (index != -1) {
            			RpcKey rpcKeyExsit = mRpcKeyCache.get(index);
            			rpcKeyExsit.getReply().addHandler(handler);
            			
            			return null;
            		}
            		// Key and reply point at each other so that the reply can remove its own key
            		// once it finishes.
            		responseReply.setRpcKey(rpcKey);
                	rpcKey.setReply(responseReply);
                	
                	mRpcKeyCache.remove(rpcKey);
                	mRpcKeyCache.add(rpcKey);
				}
            }
            
            try {
                call(request, responseReply, !method.isAnnotationPresent(NoRetry.class));
            } catch (Exception e) {
                // A send that fails leaves no pending key; handlers that joined it get the error too.
                synchronized (mRpcKeyCache) {
                    mRpcKeyCache.remove(responseReply.mRpcKey);
                }
                // The loop starts at 1 because mHandlers[0] is this call's own handler, which the
                // outer catch notifies after the rethrow.
                for (int i = 1; i < responseReply.mHandlers.size(); i++) {
                    responseReply.mHandlers.get(i).caught(null, e);
                }
                throw e;
            }
        } catch (Exception e) {
            handler.caught(null, e);
        }
        return null;
	}
	
	/**
	 * The path is PATH_START, then Adaptor and PATH_SEP if appName is set, then the alias or the
	 * class-derived domain, PATH_SEP, and the Alias value or the method name.
	 */
	protected String url(Method method) {
        String domain = ServiceKeyUtil.getServiceDomainFromClass(method.getDeclaringClass().getSimpleName());
        StringBuilder sb = new StringBuilder(ServiceKeyUtil.PATH_START);
        if (appName != null) {
            sb.append(DAPTOR_URI).append(ServiceKeyUtil.PATH_SEP);
        }
        if (alias != null)
            domain = alias;
        String methodName = method.getName();
        Alias methodAlias = method.getAnnotation(Alias.class);
    	if (methodAlias != null) {
    		// 存在注解，则使用注解的值
    		methodName = methodAlias.value();
    	}
        return sb.append(domain).append(ServiceKeyUtil.PATH_SEP).append(methodName).toString();
    }
	
	protected Request.Builder writePack(Request.Builder request, Object[] args) throws Exception {
        // A payload is written only when at least one argument precedes the handler; (a, b,
        // handler) packs [a, b], and a call that takes only a handler sends none.
        if (args != null && args.length > 1) {
            List<String> dtList = request.headers("dt");
            // The format comes from the first dt header, which a filter may have set; it defaults
            // to p.
            String dt = "p";
            if (dtList != null && !dtList.isEmpty())
                dt = dtList.get(0);
            Object[] newArgs = new Object[args.length - 1];
            for (int i = 0; i < newArgs.length; i++) {
                newArgs[i] = args[i];
            }
            request = request.payload(CastFactory.getCast(dt).cast(newArgs, false));
        }
        return request;
    }

	private void call(Request request, Reply<Response> reply, boolean retry) {
		if (!retry) {
			LWP.askOnce(request, reply);
		} else {
			LWP.ask(request, reply);
		}
	}
	
	/**
	 * Holds every handler waiting on one request; the first is the handler that started the
	 * request, and later ones joined through the cache.
	 */
	class ResponseReply implements Reply<Response> {
		private RpcKey mRpcKey;
		
		private final List<RequestHandler<Object>> mHandlers = new ArrayList<RequestHandler<Object>>();
		
		public ResponseReply(RequestHandler<Object> handler) {
			mHandlers.add(handler);
		}
		
		public void addHandler(RequestHandler<Object> handler) {
			mHandlers.add(handler);
		}
		
		public void setRpcKey(RpcKey rpcKey) {
			mRpcKey = rpcKey;
		}
		
		@Override
		public void on(Response response) {
			// The key is removed before any handler runs, so a call made from a callback sends a
			// fresh request instead of joining a finished one.
			synchronized (mRpcKeyCache) {
				mRpcKeyCache.remove(mRpcKey);
			}
			postHandler(response, mHandlers);
		}
		
		private void postHandler(Response response, List<RequestHandler<Object>> handlers) {
            try {
                Constants.Status status = response.status();
                byte[] bytes = response.payload();
                Cast cast = CastFactory.getCast(response.header("dt"));
                // Each handler decodes the same bytes into its own type; a Void type or a null
                // payload yields onSuccess(null).
                if (Constants.Status.OK == status) {
                	for (RequestHandler<Object> handler : handlers) {
                		if (handler.getType() == Void.class || bytes == null) {
                			handler.onSuccess(null);
                		} else {
                			handler.onSuccess(cast.cast(bytes, handler.getType()));
                		}
                	}
                } else if (Constants.Status.INTERNAL_SERVER_ERROR == status) {
                	// A body that does not decode as a ResultError throws, and the outer catch
                	// turns that into caught(null, e) for every handler.
                	for (RequestHandler<Object> handler : handlers) {
                		handler.caught((ResultError) cast.cast(bytes, ResultError.class), null);
                	}
                } else if (Constants.Status.BAD_REQUEST == status) {
                    ResultError error = null;
                    try {
                        error = (ResultError) cast.cast(bytes, ResultError.class);
                    } catch (Throwable ignore) {
                    }
                    // The fallback error carries the numeric status code and the body as UTF-8
                    // text, or an empty message when there is no body.
                    if (error == null)
                        error = new ResultError("" + status.code, bytes != null ? new String(bytes, "utf-8") : "");
                    for (RequestHandler<Object> handler : handlers) {
                    	handler.caught(error, null);
                    }
                } else {
                	for (RequestHandler<Object> handler : handlers) {
                		handler.caught(new ResultError("" + status.code, bytes != null ? new String(bytes, "utf-8") : ""), null);
                	}
                }
            } catch (Exception e) {
            	// A failure anywhere above, even partway through the success loop, goes to every
            	// handler in the list.
            	for (RequestHandler<Object> handler : handlers) {
            		handler.caught(null, e);
            	}
            }
        }
	}
	
	/**
	 * 一个RPC调用的唯一标识
	 */
	static class RpcKey {
		private String methodName;
		private Object[] args;
		private ResponseReply reply;
		
		public RpcKey(String methodName, Object[] args) {
			this.methodName = methodName;
			this.args = args;
		}
		
		public void setReply(ResponseReply reply) {
			this.reply = reply;
		}
		
		public ResponseReply getReply() {
			return reply;
		}
		
		@Override
		public boolean equals(Object o) {
			// Two null argument arrays are equal; one null or a length mismatch is not. Otherwise
			// every argument except the last one, the handler, is compared, so calls that differ
			// only in their handler count as equal.
			RpcKey rpcKey = (RpcKey)o;
			if (!methodName.equals(rpcKey.methodName)) {
				return false;
			}
			if (args == null || rpcKey.args == null || args.length != rpcKey.args.length) {
				return rpcKey.args == null && args == null;
			}
			for (int i=0; i<args.length-1; i++) {
				if (args[i] != null ? !args[i].equals(rpcKey.args[i]) : rpcKey.args[i] != null) {
					return false;
				}
			}
			
			return true;
		}
		
		@Override
		public int hashCode() {
			// Identity hash; the cache uses only List.indexOf and remove, which rely on equals
			// alone.
			return super.hashCode();
		}
	}
}
