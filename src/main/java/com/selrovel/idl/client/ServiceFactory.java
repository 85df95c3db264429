/*
 * Lazily builds and caches one dynamic proxy per service interface, each backed by its own
 * RpcCall.
 */
package com.selrovel.idl.client;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service interfaces as proxies whose calls RpcCall turns into LWP requests; one proxy per
 * interface.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> service) {
        Object proxy = services.get(service);
        if (proxy == null) {
            synchronized (services) {
                // Checked again under the lock so two threads racing on a new interface share one
                // proxy.
                proxy = services.get(service);
                if (proxy == null) {
                    proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new RpcCall(null));
                    services.put(service, proxy);
                }
            }
        }
        // The unchecked cast holds because the proxy implements exactly the requested interface.
        return (T) proxy;
    }
}
