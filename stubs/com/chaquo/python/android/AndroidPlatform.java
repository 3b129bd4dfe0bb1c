/*
 * Stand-in for Chaquopy's Android platform, which starts Python with the app's context.
 */
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public final class AndroidPlatform extends Python.Platform {
    public final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }
}
