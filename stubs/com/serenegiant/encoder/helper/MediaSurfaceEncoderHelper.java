/*
 * Stand-in for the UVC camera library's MediaSurfaceEncoderHelper: recording to a Uri, which this app never starts.
 */
package com.serenegiant.encoder.helper;

import android.net.Uri;

public final class MediaSurfaceEncoderHelper {
    public static void a(MediaSurfaceEncoderHelper helper, Uri uri) {
        throw new UnsupportedOperationException("recording is not part of this app");
    }
}
