/*
 * Base for call handlers: a concurrent key/value store, one filter chain and the request builder,
 * plus getType, which recovers the result type by walking the runtime class's generic
 * superclasses. ConcurrentHashMap rejects null keys and values, so get and put need a non-null key
 * and put a non-null value.
 */
package com.selrovel.idl.client;

import com.selrovel.protocol.core.Request;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the call's values, request builder and filters. The result type T is read from the
 * subclass's generic superclasses, e.g. List&lt;Long&gt; for
 * new RPCRequestHandler&lt;List&lt;Long&gt;, V&gt;(...) {}.
 */
public abstract class BaseRequestHandler<T> implements RequestHandler<T> {

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
    private final FilterChain filterChain = new FilterChain();
    private volatile Request.Builder requestBuilder;

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void setRequestBuilder(Request.Builder builder) {
        this.requestBuilder = builder;
    }

    @Override
    public Request.Builder getRequestBuilder() {
        return requestBuilder;
    }

    @Override
    public FilterChain getRequestFilterChain() {
        return filterChain;
    }

    public void addBeforeFiler(RequestFilter filter) {
        filterChain.addBefore(filter);
    }

    public void addAfterFilter(RequestFilter filter) {
        filterChain.addAfter(filter);
    }

    @Override
    public Type getType() {
        Map<TypeVariable<?>, Type> resolved = new HashMap<TypeVariable<?>, Type>();
        Class<?> cls = getClass();
        // Walks up from the concrete class, mapping each parameterized superclass's type variables
        // to their arguments and substituting any argument that is a variable already mapped lower
        // down. E.g. for an anonymous subclass of RPCRequestHandler<List<Long>, V>, if that class
        // extends BaseRequestHandler<A>, the first step maps A to List<Long> and the second maps T
        // to List<Long>.
        while (cls != null && cls != BaseRequestHandler.class) {
            Type sup = cls.getGenericSuperclass();
            if (sup instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) sup;
                Class<?> raw = (Class<?>) pt.getRawType();
                TypeVariable<?>[] vars = raw.getTypeParameters();
                Type[] args = pt.getActualTypeArguments();
                for (int i = 0; i < vars.length; i++) {
                    Type arg = args[i];
                    if (arg instanceof TypeVariable && resolved.containsKey(arg)) {
                        arg = resolved.get(arg);
                    }
                    resolved.put(vars[i], arg);
                }
                cls = raw;
            } else {
                cls = cls.getSuperclass();
            }
        }
        Type type = resolved.get(BaseRequestHandler.class.getTypeParameters()[0]);
        // An unresolved T, left as a variable or never reached, falls back to Object.
        return type == null || type instanceof TypeVariable ? Object.class : type;
    }
}
