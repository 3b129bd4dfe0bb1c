/*
 * View filter that accepts a view holding input focus.
 */
package app.common;

import android.view.View;

import app.trace.ViewFilter;

public final class FocusedViewFilter implements ViewFilter {
    @Override
    public boolean accept(View view) {
        return view.hasFocus();
    }
}
