/*
 * Stand-in for the Flutter engine's wrapper layout around a platform view.
 */
package io.flutter.plugin.platform;

import android.content.Context;
import android.widget.FrameLayout;

public class k_2 extends FrameLayout {
    public k_2(Context context) {
        super(context);
    }
}
