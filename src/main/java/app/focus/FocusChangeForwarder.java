/*
 * Relays global focus changes in a view tree to a single View.OnFocusChangeListener on behalf of
 * one host layout. On every change it computes a flag with a_2.C on the host and a new Logger,
 * then reports that flag as though the host itself changed focus. The old and new views passed in
 * are ignored. The constructor chosen sets kind, which decides whether host is cast to k_2 or to
 * FocusHost.
 */
package app.focus;

import android.support.v4.media.session.a_2;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.common.Logger;
import io.flutter.plugin.platform.k_2;

public final class FocusChangeForwarder implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final int kind;
    public final android.view.View.OnFocusChangeListener listener;
    public final FrameLayout host;

    public FocusChangeForwarder(k_2 platformHost, android.view.View.OnFocusChangeListener onFocusChangeListener) {
        this.kind = 1;
        this.listener = onFocusChangeListener;
        this.host = platformHost;
    }

    @Override
    public final void onGlobalFocusChanged(View view, View view2) {
        boolean hasFocus;
        switch (this.kind) {
            case 1:
                k_2 platformHost = (k_2) this.host;
                hasFocus = a_2.C(platformHost, new Logger());
                this.listener.onFocusChange(platformHost, hasFocus);
                return;
            default:
                FocusHost focusHost = (FocusHost) this.host;
                hasFocus = a_2.C(focusHost, new Logger());
                this.listener.onFocusChange(focusHost, hasFocus);
                return;
        }
    }

    public FocusChangeForwarder(View.OnFocusChangeListener onFocusChangeListener, FocusHost focusHost) {
        this.kind = 0;
        this.listener = onFocusChangeListener;
        this.host = focusHost;
    }
}
