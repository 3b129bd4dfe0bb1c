/*
 * Stand-in for Chaquopy's embedded Python: start, the started check, and module lookup. The only
 * module the app loads, pos_android_host, is its Java replacement PosAndroidHost.
 */
package com.chaquo.python;

public final class Python {
    private static Python instance;

    /** Stand-in for the interpreter's platform (the Android one in this app). */
    public abstract static class Platform {
    }

    private Python() {
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        if ("pos_android_host".equals(name)) return new PyObject(new PosAndroidHost());
        throw new PyException("ModuleNotFoundError: No module named '" + name + "'");
    }
}
