/*
 * Converts loosely typed decoded values into the Java type a caller declares, recursing through
 * generic types. castByType picks a rule by the shape of the type and the runtime class of the
 * value; toArray and the collection and map branches call it again for each element, and toModel
 * builds a Marshal instance from a field-id map using field types found by fields. The per-class
 * field maps are cached in FIELDS and shared across threads.
 */
package com.selrovel.idl;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the values MessageReader returns into the declared type: numbers to the declared width,
 * lists and maps element by element, and maps of field id to value into Marshal models (each
 * field converted by its generic type, then handed to decode).
 */
public class Converter {

    private static final Map<Class<?>, Map<Integer, Field>> FIELDS = new ConcurrentHashMap<Class<?>, Map<Integer, Field>>();

    public static Object[] batchCast(Type[] types, Object[] values) throws Exception {
        // Types and values are paired by index; the result has one entry per type.
        Object[] result = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            result[i] = castByType(types[i], values[i]);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Object castByType(Type type, Object value) throws Exception {
        // Null passes through for any type, primitives included.
        if (value == null) {
            return null;
        }
        if (type instanceof WildcardType) {
            // A wildcard converts by its first upper bound: "? extends Number" by Number, "? super
            // X" by Object.
            return castByType(((WildcardType) type).getUpperBounds()[0], value);
        }
        if (type instanceof TypeVariable) {
            // A type variable names no class to convert to, so the value is kept as is.
            return value;
        }
        if (type instanceof GenericArrayType) {
            return toArray(((GenericArrayType) type).getGenericComponentType(), value);
        }
        Type[] args = null;
        Class<?> cls;
        if (type instanceof ParameterizedType) {
            args = ((ParameterizedType) type).getActualTypeArguments();
            cls = (Class<?>) ((ParameterizedType) type).getRawType();
        } else {
            cls = (Class<?>) type;
        }
        if (cls == Object.class) {
            return value;
        }
        // Numbers take the declared numeric width with the usual Java narrowing, e.g. 300 as a
        // byte gives 44; a number with any other declared class goes on to the later rules.
        if (value instanceof Number) {
            Number n = (Number) value;
            if (cls == Long.class || cls == long.class) {
                return n.longValue();
            } else if (cls == Integer.class || cls == int.class) {
                return n.intValue();
            } else if (cls == Double.class || cls == double.class) {
                return n.doubleValue();
            } else if (cls == Float.class || cls == float.class) {
                return n.floatValue();
            } else if (cls == Short.class || cls == short.class) {
                return n.shortValue();
            } else if (cls == Byte.class || cls == byte.class) {
                return n.byteValue();
            } else if (cls == String.class) {
                return n.toString();
            }
        }
        if (Marshal.class.isAssignableFrom(cls) && value instanceof Map) {
            return toModel(cls, (Map<Object, Object>) value);
        }
        // Lists become arrays, except for byte[], which must already be a byte[] and falls through
        // to the instance check.
        if (cls.isArray() && cls != byte[].class && value instanceof List) {
            return toArray(cls.getComponentType(), value);
        }
        if (Collection.class.isAssignableFrom(cls) && value instanceof Collection) {
            // Set types get a HashSet and every other collection an ArrayList; a raw type converts
            // its elements as Object.
            Collection<Object> result = Set.class.isAssignableFrom(cls) ? new HashSet<Object>() : new ArrayList<Object>();
            for (Object item : (Collection<Object>) value) {
                result.add(castByType(args != null ? args[0] : Object.class, item));
            }
            return result;
        }
        if (Map.class.isAssignableFrom(cls) && value instanceof Map) {
            // A TreeMap target stays sorted; every other map becomes a LinkedHashMap, keeping the
            // source order.
            Map<Object, Object> result = cls == TreeMap.class ? new TreeMap<Object, Object>() : new LinkedHashMap<Object, Object>();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                result.put(castByType(args != null ? args[0] : Object.class, e.getKey()),
                        castByType(args != null ? args[1] : Object.class, e.getValue()));
            }
            return result;
        }
        // A primitive target with an unconverted value, such as a Boolean for boolean, is returned
        // unchanged.
        if (cls.isPrimitive() || cls.isInstance(value)) {
            return value;
        }
        throw new ClassCastException("can not cast " + value.getClass().getName() + " to " + type);
    }

    private static Object toArray(Type component, Object value) throws Exception {
        List<?> list = (List<?>) value;
        // The array's element class is the raw class of a generic component, or Object when the
        // component is a type variable or wildcard.
        Class<?> raw = component instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) component).getRawType()
                : component instanceof Class ? (Class<?>) component : Object.class;
        Object array = Array.newInstance(raw, list.size());
        for (int i = 0; i < list.size(); i++) {
            Array.set(array, i, castByType(component, list.get(i)));
        }
        return array;
    }

    private static Object toModel(Class<?> cls, Map<Object, Object> values) throws Exception {
        // The model needs a no-argument constructor, which may be private.
        Constructor<?> constructor = cls.getDeclaredConstructor();
        constructor.setAccessible(true);
        Marshal model = (Marshal) constructor.newInstance();
        Map<Integer, Field> fields = fields(cls);
        for (Map.Entry<Object, Object> e : values.entrySet()) {
            // Keys must be numbers; ids with no matching field are handed to decode unconverted.
            int id = ((Number) e.getKey()).intValue();
            Field field = fields.get(id);
            model.decode(id, field == null ? e.getValue() : castByType(field.getGenericType(), e.getValue()));
        }
        return model;
    }

    /**
     * The @FieldId fields of the class and its superclasses, by id in ascending order.
     */
    static Map<Integer, Field> fields(Class<?> cls) {
        Map<Integer, Field> fields = FIELDS.get(cls);
        if (fields == null) {
            fields = new TreeMap<Integer, Field>();
            // Walks from the class up through its superclasses, so when a subclass and a
            // superclass share an id the subclass field wins.
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    FieldId id = f.getAnnotation(FieldId.class);
                    if (id != null && !fields.containsKey(id.value())) {
                        f.setAccessible(true);
                        fields.put(id.value(), f);
                    }
                }
            }
            // Two threads missing the cache at once each build an equal map, and the later put
            // replaces the earlier.
            FIELDS.put(cls, fields);
        }
        return fields;
    }
}
