/*
 * One entry of a loaded profile cache: a name and its bytes.
 */
package app.uvc;

public final class CacheEntry {
    public final String name;
    public final byte[] data;

    public CacheEntry(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
