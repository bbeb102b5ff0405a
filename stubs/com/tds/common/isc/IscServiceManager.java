// Stand-in for the TDS common library's ISC: com.tds.common.isc.IscServiceManager. A class annotated @IscService is
// registered under that name; service(name).method(name).call(args) invokes its @IscMethod method of that name whose
// parameters take the arguments (static methods directly, others on an instance made with the no-argument constructor).
package com.tds.common.isc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IscServiceManager {

    private static final Map<String, Class<?>> services = new ConcurrentHashMap<>();

    public static void register(Class<?> serviceClass) {
        services.put(serviceClass.getAnnotation(IscService.class).value(), serviceClass);
    }

    public static boolean hasMethod(String serviceName, String methodName) {
        Class<?> serviceClass = services.get(serviceName);
        return serviceClass != null && !methods(serviceClass, methodName).isEmpty();
    }

    public static ServiceCall service(String serviceName) {
        return new ServiceCall(serviceName);
    }

    private static java.util.List<Method> methods(Class<?> serviceClass, String methodName) {
        java.util.List<Method> found = new java.util.ArrayList<>();
        for (Method m : serviceClass.getMethods()) {
            IscMethod named = m.getAnnotation(IscMethod.class);
            if (named != null && named.value().equals(methodName)) {
                found.add(m);
            }
        }
        return found;
    }

    public static class ServiceCall {
        private final String serviceName;

        ServiceCall(String serviceName) {
            this.serviceName = serviceName;
        }

        public MethodCall method(String methodName) {
            return new MethodCall(serviceName, methodName);
        }
    }

    public static class MethodCall {
        private final String serviceName;
        private final String methodName;

        MethodCall(String serviceName, String methodName) {
            this.serviceName = serviceName;
            this.methodName = methodName;
        }

        public Object call(Object... args) throws IscException {
            if (args == null) {
                args = new Object[0];
            }
            Class<?> serviceClass = services.get(serviceName);
            if (serviceClass == null) {
                throw new IscException("no ISC service " + serviceName);
            }
            for (Method m : methods(serviceClass, methodName)) {
                if (!accepts(m.getParameterTypes(), args)) {
                    continue;
                }
                try {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : serviceClass.newInstance();
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw new IscException(cause != null ? cause.getMessage() : e.getMessage(), cause);
                } catch (Exception e) {
                    throw new IscException(e.getMessage(), e);
                }
            }
            throw new IscException("no ISC method " + serviceName + "." + methodName + " for " + args.length + " arguments");
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (args[i] == null) {
                if (type.isPrimitive()) return false;
                continue;
            }
            if (type.isPrimitive()) {
                type = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0).getClass();
            }
            if (!type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
