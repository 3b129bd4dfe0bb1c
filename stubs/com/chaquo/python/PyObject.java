/*
 * Stand-in for Chaquopy's PyObject: a module whose functions are called by name, or a returned
 * value whose toString is the Python str().
 */
package com.chaquo.python;

public final class PyObject {
    private final Object value;

    PyObject(Object value) {
        this.value = value;
    }

    public PyObject callAttr(String name, Object... args) {
        if (!(value instanceof PosAndroidHost)) throw new PyException("AttributeError: " + name);
        return new PyObject(((PosAndroidHost) value).call(name, args));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
