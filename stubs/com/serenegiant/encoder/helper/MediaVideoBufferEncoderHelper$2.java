/*
 * Stand-in for the UVC camera library's recording callback MediaVideoBufferEncoderHelper$2, which this app never starts.
 */
package com.serenegiant.encoder.helper;

import android.net.Uri;

public final class MediaVideoBufferEncoderHelper$2 {
    public static void a(Uri uri) {
        throw new UnsupportedOperationException("recording is not part of this app");
    }
}
