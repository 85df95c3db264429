package com.selrovel.protocol.schedule;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.log.LogHelper;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.IoExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Picks the server node. The Extension's fixed URI wins; otherwise the nodes of the route lookup
 * (fast nodes first) are tried in order, a failed one dropped, and the lookup is made again when
 * none is left or they expired; without any, the Extension's default URI.
 * The "aladdin" command drops the looked-up nodes so the next connect looks them up again.
 */
public class ScheduleEngine implements CommandHandler.Command {

    private final Logger logger = LogHelper.getLogger();
    private final IoExecutor executor;
    private final Extension extension;
    private final List<VipRoute> routes = new ArrayList<VipRoute>();

    public ScheduleEngine(IoExecutor executor, Extension extension) {
        this.executor = executor;
        this.extension = extension;
    }

    /**
     * Blocks for the lookup when one is needed; null when there is no node at all.
     */
    public synchronized URI nextRoute() {
        URI fixed = extension.fixedServerURI();
        if (fixed != null) {
            return fixed;
        }
        for (Iterator<VipRoute> it = routes.iterator(); it.hasNext(); ) {
            if (it.next().isExpired()) {
                it.remove();
            }
        }
        if (routes.isEmpty()) {
            routes.addAll(lookup());
        }
        if (!routes.isEmpty()) {
            return routes.get(0).getUri();
        }
        return extension.defaultServerURI();
    }

    public synchronized void onRouteFailed(URI uri) {
        for (Iterator<VipRoute> it = routes.iterator(); it.hasNext(); ) {
            if (it.next().getUri().equals(uri)) {
                it.remove();
                logger.info("[Schedule] drop route " + uri);
                return;
            }
        }
    }

    private List<VipRoute> lookup() {
        try {
            RouteResult result = RouteUtils.lookupVipServer(extension.vipServerUri(), Config.CONNECT_TIMEOUT, extension);
            List<VipRoute> found = new ArrayList<VipRoute>();
            found.addAll(RouteUtils.toVipRoutes(result.getFastList(), result.getExpired()));
            found.addAll(RouteUtils.toVipRoutes(result.getIpList(), result.getExpired()));
            String domain = result.getDefaultDomain();
            if (domain != null && domain.contains("://")) {
                found.addAll(RouteUtils.toVipRoutes(Collections.singletonList(domain), result.getExpired()));
            }
            logger.info("[Schedule] lookup routes " + found);
            return found;
        } catch (Throwable e) {
            logger.error("[Schedule] lookup failed", e);
            return Collections.emptyList();
        }
    }

    @Override
    public synchronized void execute(String args) {
        routes.clear();
    }
}
