/*
 * Builds a per-instance channel name from a prefix and an id, e.g. "prefix_" and 3 give
 * "prefix_3".
 */
package bridge;

public final class ChannelNames {
    private ChannelNames() {
    }

    public static String concat(String prefix, int id) {
        return prefix + id;
    }
}
