/*
 * One key and its value, for building maps in order.
 */
package app.util;

public final class Pair {
    public final Object key;
    public final Object value;

    public Pair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
