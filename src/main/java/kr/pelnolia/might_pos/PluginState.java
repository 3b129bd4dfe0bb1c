/*
 * Process-wide flag: set once the plugins have been registered with an engine.
 */
package kr.pelnolia.might_pos;

public final class PluginState {
    public static volatile boolean registered;

    private PluginState() {
    }
}
