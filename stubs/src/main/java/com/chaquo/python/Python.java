// Replacement for Chaquopy's Java API class com.chaquo.python.Python: a module is the JVM class of that name (loaded
// by this class's own loader, so it also works inside Robolectric's sandbox); its public static methods are its attributes.
package com.chaquo.python;

public class Python {
    public abstract static class Platform {}

    private static Python instance;

    public static synchronized boolean isStarted() { return instance != null; }

    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        try {
            return new PyObject(Class.forName(name, true, Python.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            throw new PyException("No module named '" + name + "'", e);
        }
    }
}
