/*
 * Runs a Uri job picked by taskKind: kind 0 calls one static helper, every other kind calls the
 * other, each given the stored uri.
 */
package com.serenegiant.encoder.helper;

import android.net.Uri;

public final class UriTaskRunnable implements Runnable {
	public final int taskKind;
	public final Uri uri;

	public UriTaskRunnable(final Uri uri, final int taskKind) {
		super();
		this.taskKind = taskKind;
		this.uri = uri;
	}

	@Override
	public final void run() {
		switch (taskKind) {
			case 0: MediaSurfaceEncoderHelper$1.a(uri); break;
			default: MediaVideoBufferEncoderHelper$2.a(uri);
		}
	}
}
