/*
 * Layout that hosts a platform view and reports focus changes within it.
 */
package app.focus;

import android.content.Context;
import android.widget.FrameLayout;

public class FocusHost extends FrameLayout {
    public FocusHost(Context context) {
        super(context);
    }
}
