/*
 * Receives loading outcomes: notices of compressed assets and results keyed by position.
 */
package app.uvc;

public interface LoadCallback {
    void onCompressedAsset();

    void onResult(int position, Object value);
}
