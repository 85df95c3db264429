/*
 * Fetches route addresses over HTTP and turns them into routing results. lookupVipServer sends a
 * GET to the given URI, optionally resolving its host through the extension's HTTP DNS while
 * keeping the original name in the Host header. It reports timeouts back to that resolver, derives
 * an expiry from the Max-Age header and hands the body to parseResponse. parseResponse joins the
 * non-blank trimmed lines and lets DomainParser extract IP lists and a default domain, while
 * toVipRoutes separately turns address strings into VipRoute objects sharing one expiry.
 */
package com.selrovel.protocol.schedule;

import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;

import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.log.LogHelper;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.PerfLogger;
import com.selrovel.protocol.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class RouteUtils {

    private static Logger logger = LogHelper.getLogger();

    /**
     * Blank entries are skipped and malformed URIs are logged and skipped, so the result may be
     * shorter than vips; a null list throws.
     */
    public static List<VipRoute> toVipRoutes(List<String> vips, long expired) {
        List<VipRoute> routes = new ArrayList<VipRoute>();
        for (String vip : vips) {
            try {
                if (!StringUtils.isEmpty(vip)) {
                    routes.add(new VipRoute(URI.create(vip.trim()), expired));
                }
            } catch (Exception e) {
                logger.error("[RouteUtils] toVips " + vip, e);
            }
        }
        return routes;
    }

    public static RouteResult lookupVipServer(URI lwsURI, int connectTimeout, Extension extension) throws Throwable {
        // The monotonic clock keeps the timings unaffected by wall-clock changes.
        long start = SystemClock.elapsedRealtime();
        long connected = 0;
        HttpURLConnection conn = null;
        boolean success = true;
        String hostFromURI = null;
        String ipFromDNSResolver = null;
        try {
            // The tag attributes this thread's socket traffic in Android's per-tag network
            // statistics, an API available from level 14.
            if (Build.VERSION.SDK_INT >= 14) {
                TrafficStats.setThreadStatsTag(0xA001);
            }
            if (extension != null && extension.getDNSForHttp() != null) {
                hostFromURI = lwsURI.getHost();
                ipFromDNSResolver = extension.getDNSForHttp().lookup(hostFromURI);
                logger.debug("[RouteUtils] lookupLwsFromAladdin use http dns " + hostFromURI + ", " + ipFromDNSResolver);
                if (ipFromDNSResolver != null && ipFromDNSResolver.length() > 0) {
                    URI uri = URI.create(lwsURI.toString().replaceFirst(hostFromURI, ipFromDNSResolver));
                    conn = (HttpURLConnection)uri.toURL().openConnection();
                    // The original name is kept in the Host header so the server sees the intended
                    // host while the socket goes to the resolved IP.
                    conn.setRequestProperty("Host", hostFromURI);
                }
            }
            // System DNS is used when there is no resolver or it returned nothing.
            if (conn == null) {
                conn = (HttpURLConnection)lwsURI.toURL().openConnection();
                logger.debug("[RouteUtils] lookupLwsFromAladdin use local dns " + lwsURI);
            }

            logger.debug("[RouteUtils] lookupLwsFromAladdin nothing keepalive");

            // One value bounds both connecting and each read.
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(connectTimeout);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Redirects are not followed, so a 3xx status fails the status check below.
            conn.setInstanceFollowRedirects(false);
            try {
                conn.connect();
            } catch (SocketTimeoutException socketTimeoutExc) {
                // The timeout is reported only when a resolved IP was actually used, then rethrown
                // unchanged.
                if (extension != null && extension.getDNSForHttp() != null && hostFromURI != null && ipFromDNSResolver != null) {
                    extension.getDNSForHttp().requestTimeout(hostFromURI, ipFromDNSResolver);
                }
                throw socketTimeoutExc;
            } finally {
                // The connect time is recorded whether connect succeeds or throws.
                connected = SystemClock.elapsedRealtime();
            }
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // A 408 from the server is reported to the resolver the same way as a connect
                // timeout.
                if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT &&
                        extension != null && extension.getDNSForHttp() != null &&
                        hostFromURI != null && ipFromDNSResolver != null) {
                    extension.getDNSForHttp().requestTimeout(hostFromURI, ipFromDNSResolver);
                }
                throw new IllegalStateException("Status code is " + responseCode);
            }

            // Positive Max-Age values are raised to at least one hour.
            int ttl = 3600;
            String str = conn.getHeaderField("Max-Age");
            if (str != null) {
                try {
                    ttl = Integer.valueOf(str);
                    // Zero or negative values are kept, and an unparsable header leaves 3600; for
                    // example 600 becomes 3600 while 7200 stays.
                    if (ttl > 0 && ttl < 3600) {
                        ttl = 3600;
                    }
                } catch (NumberFormatException e) {
                }
            }
            // The 1000L keeps the multiplication in long; a ttl of 7200 gives now plus 7,200,000
            // ms.
            long expired = System.currentTimeMillis() + ttl * 1000L;

            InputStream is = conn.getInputStream();
            try {
                // The stream is closed even if parsing throws, and the returned result still
                // passes through the outer finally.
                return parseResponse(is, expired);
            } finally {
                is.close();
            }
        } catch (Throwable throwable) {
            // Any failure is marked unsuccessful for PerfLogger and rethrown as is.
            success = false;
            throw throwable;
        } finally {
            // Both durations are measured from start, so transfer covers the whole attempt
            // including parsing.
            long transfered = SystemClock.elapsedRealtime();
            long connectTime = connected - start;
            long transfer = transfered - start;
            PerfLogger.record(connectTime, transfer, success);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Lines are concatenated with no separator after trimming, so line breaks carry no meaning to
     * DomainParser.
     */
    private static RouteResult parseResponse(InputStream is, long expired) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (!StringUtils.isEmpty(line)) {
                builder.append(line);
            }
        }

        RouteResult result;
        // An empty body yields empty lists, no default domain and an expiry of 0 instead of the
        // header-derived value.
        if (builder.length() <= 0) {
            result = new RouteResult(null, new ArrayList<String>(), new ArrayList<String>(), 0);
        } else {
            DomainList domainList = DomainParser.parse(builder.toString());

            List<String> ipList = DomainParser.getIpList(domainList);

            List<String> fast = DomainParser.getFastIpList(domainList);

            String defaultDomain = DomainParser.getDefaultDomain(domainList);

            result = new RouteResult(defaultDomain, ipList, fast, expired);
        }
        return result;

    }
}
