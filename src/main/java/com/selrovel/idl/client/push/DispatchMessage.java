/*
 * Routes incoming requests on topics matching "/s/.*" to handlers registered by topic name,
 * decodes each payload on a small thread pool and answers through the request's callback. The
 * shared DISPATCH instance subscribes itself when it is created. registryHandler fills a
 * concurrent map keyed by topic, and apply strips the "/s/" prefix from the request URL to look up
 * that map. Decoding picks a Cast by the request's "dt" header and converts to the handler's
 * return type. The handler then reports through an AckCallback that turns success into OK and
 * failure into INTERNAL_SERVER_ERROR carrying the message.
 */
package com.selrovel.idl.client.push;

import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DispatchMessage implements Receive<Request, Response> {

    private static final String IDL_TOPIC = "/s/.*";
    public static final DispatchMessage DISPATCH = new DispatchMessage();
    /**
     * Keyed by the topic without its "/s/" prefix; registryHandler writes it and apply reads it on
     * the calling thread.
     */
    private Map<String,ReceiverMessageHandler<Object>> handlers =  new ConcurrentHashMap<String, ReceiverMessageHandler<Object>>();
    private ExecutorService executor = null;

    private DispatchMessage(){
        LWP.subscribe(IDL_TOPIC, this);
        // There are no core threads, and workers idle out after ten seconds; beyond the first, a
        // worker is only added once fifty tasks are queued. When five workers are busy and the
        // queue is full, CallerRunsPolicy runs the task on the thread that called apply.
        executor = new ThreadPoolExecutor(0, 5,
                        10, TimeUnit.SECONDS,
                        new ArrayBlockingQueue<Runnable>(50),
                        new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public void unSubscribe(){
        LWP.unSubscribe(IDL_TOPIC);
    }

    @Override
    public void apply(final Request request, final Callback<Response> responseCallback) {

        // A URL of "/s/order" gives the key "order"; a URL without the prefix is used whole.
        String key = getKey(request.url());
        if(key == null) {
            responseCallback.apply(response(request, Constants.Status.BAD_REQUEST));
            return;
        }

        final ReceiverMessageHandler<Object> handler = handlers.get(key);
        // An unregistered key is answered with BAD_REQUEST at once, without using the pool.
        if(handler == null) {
            responseCallback.apply(response(request, Constants.Status.BAD_REQUEST));
            return;
        }

        // Each call to success or failed sends one response through responseCallback; getMid
        // exposes the request id to the handler.
        final ReceiverMessageHandler.AckCallback ackCallback =  new ReceiverMessageHandler.AckCallback() {
            @Override
            public void success() {
                responseCallback.apply(Response.response(request, Constants.Status.OK).build());
            }

            @Override
            public void failed(String errorMsg) {
                responseCallback.apply(response(request, Constants.Status.INTERNAL_SERVER_ERROR, errorMsg));
            }

            @Override
            public String getMid() {
                return request.getId();
            }
        };

        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] content = request.payload();
                if(content == null) {
                    ackCallback.failed("payload is empty");
                    return;
                }

                try {
                    // Any throwable from choosing the Cast, decoding or the handler becomes a
                    // failed ack; if it has no message, errorMsg is null and the error response
                    // carries no payload.
                    Cast cast = CastFactory.getCast(request.header("dt"));
                    handler.onReceived(cast.cast(content, handler.getReturnType()), ackCallback);
                }catch (Throwable e) {
                    ackCallback.failed(e.getMessage());
                }
            }
        });
    }

    private Response response(Request request, Constants.Status status) {
        return response(request, status, null);
    }

    private Response response(Request request, Constants.Status status, String errorMsg) {
        Response.Builder builder =  Response.response(request, status);
        if(errorMsg != null) {
            // getBytes without a charset encodes with the platform default charset.
            builder.payload(errorMsg.getBytes());
        }

        return builder.build();
    }

    public void registryHandler(ReceiverMessageHandler<Object> ReceiverMessageHandler) {
        // A later registration with the same topic replaces the earlier handler, and the topic
        // must equal the URL part after "/s/" to be reached; ConcurrentHashMap rejects a null
        // topic with NullPointerException.
        handlers.put(ReceiverMessageHandler.getTopic(), ReceiverMessageHandler);
    }



    private String getKey(String topic) {
        if(topic.startsWith("/s/")){
            return topic.substring(3);
        }

        return topic;
    }
}
