/*
 * Answers command requests by looking up the "cmd" header in a registry shared by every instance.
 * An unknown name is answered at once on the calling thread. A known command runs on the executor,
 * and the reply is sent when it returns or throws. A later registration under the same name
 * replaces the earlier one.
 */
package com.selrovel.protocol.push;

import com.selrovel.protocol.android.Receive;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.LogHelper;
import com.selrovel.protocol.thread.IoExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server commands on "/push/lwp": header "cmd" names the command, the payload (UTF-8) is its
 * argument. An unknown command gets 400, a failing one 500.
 */
public class CommandHandler implements Receive<Request, Response> {

    /**
     * One named command.
     */
    public interface Command {
        void execute(String args) throws Exception;
    }

    private static final Map<String, Command> commands = new ConcurrentHashMap<String, Command>();
    private final IoExecutor executor;

    public CommandHandler(IoExecutor executor) {
        this.executor = executor;
    }

    public static void register(String name, Command command) {
        commands.put(name, command);
    }

    @Override
    public void apply(final Request request, final Callback<Response> callback) {
        String name = request.header("cmd");
        // A request with no "cmd" header is treated as an unknown command.
        final Command command = name == null ? null : commands.get(name);
        if (command == null) {
            callback.apply(Response.response(request, Constants.Status.BAD_REQUEST).build());
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] payload = request.payload();
                    // The payload is decoded as UTF-8, and a missing payload becomes a null
                    // argument. The callback then runs on the executor thread.
                    command.execute(payload == null ? null : new String(payload, "UTF-8"));
                    callback.apply(Response.response(request, Constants.Status.OK).build());
                } catch (Exception e) {
                    LogHelper.getLogger().error("[Command] " + request.header("cmd"), e);
                    callback.apply(Response.response(request, Constants.Status.INTERNAL_SERVER_ERROR).build());
                }
            }
        });
    }
}
