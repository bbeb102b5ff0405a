/*
 * Each instance wraps either a Class, for static access, or a target object, for instance access;
 * mIsClass tells which, and type() gives the class to search. newInstance, method and field find a
 * member whose parameter types fit the arguments, make it accessible, use it, and wrap the result
 * as a new object-mode instance, so calls chain, e.g. reflect(name).method("m").get(). Every
 * reflective failure, including an exception thrown by the invoked code, surfaces as
 * ReflectException.
 */
package com.taptap.forum.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection wrapper: reflect a class (by name) or an object, then create, call methods and read fields by
 * name. method and field act at once and wrap their result; get returns the wrapped value. Failures are
 * thrown as ReflectException.
 */
public class ReflectUtils {

    private final Object mObject;
    /**
     * True when mObject is a Class looked up by name; then only static methods match and fields
     * are read with a null receiver.
     */
    private final boolean mIsClass;

    private ReflectUtils(Object object, boolean isClass) {
        mObject = object;
        mIsClass = isClass;
    }

    public static ReflectUtils reflect(String className) {
        try {
            return new ReflectUtils(Class.forName(className), true);
        } catch (ClassNotFoundException e) {
            throw new ReflectException(e);
        }
    }

    public static ReflectUtils reflect(Object object) {
        return new ReflectUtils(object, false);
    }

    public ReflectUtils newInstance(Object... args) {
        // Declared constructors include private ones; the first whose parameter types fit the
        // arguments is used.
        for (Constructor<?> constructor : type().getDeclaredConstructors()) {
            if (matches(constructor.getParameterTypes(), args)) {
                try {
                    constructor.setAccessible(true);
                    return reflect(constructor.newInstance(args));
                } catch (Exception e) {
                    throw new ReflectException(e);
                }
            }
        }
        throw new ReflectException(new NoSuchMethodException(type().getName() + ".<init>"));
    }

    public ReflectUtils method(String name, Object... args) {
        // The search walks up from the class through its superclasses, so inherited and private
        // methods are found; within one class the first fitting declaration wins.
        for (Class<?> c = type(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && matches(method.getParameterTypes(), args)
                        && (!mIsClass || Modifier.isStatic(method.getModifiers()))) {
                    try {
                        method.setAccessible(true);
                        // A null return value still comes back wrapped, and get then returns null.
                        return reflect(method.invoke(mIsClass ? null : mObject, args));
                    } catch (Exception e) {
                        throw new ReflectException(e);
                    }
                }
            }
        }
        throw new ReflectException(new NoSuchMethodException(type().getName() + "." + name));
    }

    public ReflectUtils field(String name) {
        for (Class<?> c = type(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                // On a class-mode instance a static field is read with a null receiver; an
                // instance field there fails and is rethrown as ReflectException.
                return reflect(field.get(mIsClass ? null : mObject));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                throw new ReflectException(e);
            }
        }
        throw new ReflectException(new NoSuchFieldException(type().getName() + "." + name));
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) mObject;
    }

    private Class<?> type() {
        return mIsClass ? (Class<?>) mObject : mObject.getClass();
    }

    private static boolean matches(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any reference parameter but no primitive one, since null cannot
            // be unboxed.
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    public static class ReflectException extends RuntimeException {
        public ReflectException(Throwable cause) {
            super(cause);
        }
    }

}
