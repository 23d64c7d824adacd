// Replacement for Chaquopy's com.chaquo.python.PyObject: wraps a module (a JVM class) or a call's result.
package com.chaquo.python;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class PyObject {
    private final Object value;

    PyObject(Object value) { this.value = value; }

    /** Calls the module's public static method [key] that takes args.length arguments. */
    public PyObject callAttr(String key, Object... args) {
        for (Method m : ((Class<?>) value).getMethods()) {
            if (!m.getName().equals(key) || m.getParameterCount() != args.length || !Modifier.isStatic(m.getModifiers())) continue;
            try {
                return new PyObject(m.invoke(null, args));
            } catch (InvocationTargetException e) {
                throw new PyException(e.getCause().getMessage(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new PyException(e.getMessage(), e);
            }
        }
        throw new PyException("module has no attribute '" + key + "' taking " + args.length + " arguments", null);
    }

    @Override
    public String toString() { return value == null ? "None" : value.toString(); }
}
