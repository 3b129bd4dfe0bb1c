/*
 * Reads and writes the content-sensitivity flag of one view, found by id in the held activity, on
 * Android versions that have the flag. The constructor registers itself on the host as its
 * controller, so the host can route calls here. Both methods look the view up again on every call
 * instead of keeping a reference to it.
 */
package app.view;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import embedding.ActivityBinding;
import logging.Logger;
import sensitivity.ViewChannelHost;

/**
 * FlutterView 에 대해 setContentSensitivity() 를 대행한다.
 *
 * 값은 View.CONTENT_SENSITIVITY_* 와 같다 (0=AUTO, 1=SENSITIVE, 2=NOT_SENSITIVE).
 */
public final class ContentSensitivityController {
    public final int viewId;
    public final ViewChannelHost host;
    public Activity activity;

    public ContentSensitivityController(int viewId,
                                        ActivityBinding binding,
                                        ViewChannelHost host) {
        this.activity = binding;
        this.viewId = viewId;
        this.host = host;
        this.host.controller = this;
    }

    /**
     * Below the API level that added the flag, this returns NOT_SENSITIVE (2) without touching the
     * view. At or above it, the method throws IllegalArgumentException when no view has viewId.
     */
    public int getContentSensitivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View view = this.activity.findViewById(this.viewId);
            if (view == null) {
                throw new IllegalArgumentException("FlutterView with ID " + this.viewId + "not found");
            }
            return view.getContentSensitivity();
        } else {
            return View.CONTENT_SENSITIVITY_NOT_SENSITIVE;
        }
    }

    /**
     * @param sensitivity 0=AUTO, 1=SENSITIVE, 2=NOT_SENSITIVE
     */
    public void setContentSensitivity(int sensitivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View view = this.activity.findViewById(this.viewId);
            if (view == null) {
                throw new IllegalArgumentException("FlutterView with ID " + this.viewId + "not found");
            }
            // Skips the set and the redraw when the value already matches. For example, setting 1
            // on a view already at 1 does nothing.
            if (view.getContentSensitivity() == sensitivity) {
                return;
            }
            view.setContentSensitivity(sensitivity);
            view.invalidate();
        } else {
            // On older devices the request is only logged. Nothing is thrown and the view is
            // untouched.
            Logger.log(
                    "isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
        }
    }
}
