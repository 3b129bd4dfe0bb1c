/*
 * Relays global focus changes in a view tree to a single View.OnFocusChangeListener on behalf of
 * one host layout. On every change it computes a flag with ActivityHelpers.anyViewMatches on the
 * host and a new FocusedViewFilter, then reports that flag as though the host itself changed focus.
 * The old and new views passed in are ignored. The constructor chosen sets kind, which decides
 * whether host is cast to PlatformViewWrapper or to FocusHost.
 */
package app.focus;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.common.ActivityHelpers;
import app.common.FocusedViewFilter;
import io.flutter.plugin.platform.PlatformViewWrapper;

public final class FocusChangeForwarder implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final int kind;
    public final android.view.View.OnFocusChangeListener listener;
    public final FrameLayout host;

    public FocusChangeForwarder(PlatformViewWrapper platformHost, android.view.View.OnFocusChangeListener onFocusChangeListener) {
        this.kind = 1;
        this.listener = onFocusChangeListener;
        this.host = platformHost;
    }

    @Override
    public final void onGlobalFocusChanged(View view, View view2) {
        boolean hasFocus;
        switch (this.kind) {
            case 1:
                PlatformViewWrapper platformHost = (PlatformViewWrapper) this.host;
                hasFocus = ActivityHelpers.anyViewMatches(platformHost, new FocusedViewFilter());
                this.listener.onFocusChange(platformHost, hasFocus);
                return;
            default:
                FocusHost focusHost = (FocusHost) this.host;
                hasFocus = ActivityHelpers.anyViewMatches(focusHost, new FocusedViewFilter());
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
