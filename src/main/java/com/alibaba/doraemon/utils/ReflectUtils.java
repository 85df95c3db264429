/*
 * Reads and writes a named field by reflection, starting at the object's own class and then trying
 * each superclass in turn. The first class that declares the name wins, so a subclass field hides
 * a parent field with the same name.
 */
package com.alibaba.doraemon.utils;

import java.lang.reflect.Field;

/**
 * 读写对象（含父类）的私有字段
 */
public class ReflectUtils {

    public static Object getProperty(Object owner, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        return findField(owner.getClass(), fieldName).get(owner);
    }

    public static void setProperty(Object owner, String fieldName, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        findField(owner.getClass(), fieldName).set(owner, value);
    }

    private static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                // Needed so private and protected fields can be read and set.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // 继续找父类
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
