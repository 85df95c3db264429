/*
 * Routes incoming push requests to handlers registered by URL pattern, kept in two static maps:
 * one keyed by the compiled regex and one by the raw pattern string, which register and unRegister
 * keep in step. dispatch first tries an exact string lookup and only then falls back to full regex
 * matching. Each handler gets a callback that forwards its response through the shared remote
 * agent when the request is flagged remote, and otherwise to the request's own reply.
 * setRemoteAgent must run before any remote-flagged request is dispatched.
 */
package com.selrovel.protocol.push;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.android.agent.RemoteAgent;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushDispatch {

    private static Map<Pattern, Receive<Request, Response>> handlers = new HashMap<Pattern, Receive<Request, Response>>();
    private static Map<String, Receive<Request, Response>> pathHandlers
            = new HashMap<String, Receive<Request, Response>>();

    /**
     * Registering the same string twice replaces the entry in the string map but adds a second
     * compiled Pattern, since Pattern keys compare by identity; unRegister removes every one of
     * them.
     */
    public static void register(String pattern, Receive<Request, Response> consumer) {
        handlers.put(Pattern.compile(pattern), consumer);
        pathHandlers.put(pattern, consumer);
    }

    /**
     * Compiled keys must be scanned and compared by their source string, and removing through the
     * iterator avoids ConcurrentModificationException.
     */
    public static void unRegister(String pattern) {
        for (Iterator<Map.Entry<Pattern, Receive<Request, Response>>> iterator = handlers.entrySet().iterator();
             iterator.hasNext(); ) {
            Map.Entry<Pattern, Receive<Request, Response>> entry = iterator.next();
            Pattern key = entry.getKey();
            if (key.pattern().equals(pattern)) {
                iterator.remove();
            }
        }
        pathHandlers.remove(pattern);
    }

    static RemoteAgent remoteAgent;

    public static void setRemoteAgent(RemoteAgent remoteAgent) {
        PushDispatch.remoteAgent = remoteAgent;
    }

    public static void clear() {
        handlers.clear();
        pathHandlers.clear();
    }

    public static boolean dispatch(final Request request) {
        final String uri = request.url();

        boolean find = false;
        final Callback<Response> cb = new Callback<Response>() {
            @Override
            public void apply(Response par) {
                if (request.booleanAttr(Attributes.REMOTE, false)) {
                    remoteAgent.sendResponse(par);
                } else {
                    // Only responses whose start line value is 200 or above reach a local reply;
                    // lower values are dropped.
                    if (par.startLine() >= 200) {
                        request.getReply().on(par);
                    }
                }
            }
        };
        // An exact string match wins and skips the regex handlers entirely, even if a pattern
        // would also match.
        Receive<Request, Response> receive = pathHandlers.get(uri);
        if (receive != null) {
            receive.apply(request, cb);
            find = true;
        } else {
            // Every matching pattern runs, so one request may be handled several times, in the
            // unspecified order of the HashMap.
            for (Pattern pattern : handlers.keySet()) {
                Matcher matcher = pattern.matcher(uri);
                if (matcher.matches()) {
                    find = true;
                    handlers.get(pattern).apply(request, cb);
                }
            }
            // Outside remote mode an unmatched request gets a BAD_REQUEST reply and then counts as
            // handled; in remote mode nothing is sent and false is returned.
            if (!find && !LWP.remote) {
                cb.apply(Response.response(request, Constants.Status.BAD_REQUEST).build());
            }
            find = find || !LWP.remote;
        }
        return find;
    }
}
