/*
 * Stand-in for the UVC camera library's recording callback MediaSurfaceEncoderHelper$1, which this app never starts.
 */
package com.serenegiant.encoder.helper;

import android.net.Uri;

public final class MediaSurfaceEncoderHelper$1 {
    public static void a(Uri uri) {
        throw new UnsupportedOperationException("recording is not part of this app");
    }
}
