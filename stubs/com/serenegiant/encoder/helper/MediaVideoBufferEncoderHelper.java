/*
 * Stand-in for the UVC camera library's MediaVideoBufferEncoderHelper: recording to a Uri, which this app never starts.
 */
package com.serenegiant.encoder.helper;

import android.net.Uri;

public final class MediaVideoBufferEncoderHelper {
    public static void a(MediaVideoBufferEncoderHelper helper, Uri uri) {
        throw new UnsupportedOperationException("recording is not part of this app");
    }
}
