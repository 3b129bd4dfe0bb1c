/*
 * Receives a loaded Typeface.
 */
package font;

import android.graphics.Typeface;

public interface TypefaceCallback {
    void applyTypeface(Typeface typeface);
}
