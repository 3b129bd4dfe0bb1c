package app.trace;

import android.view.View;

/**
 * [View]フィルタ
 */
public interface ViewFilter {
	/**
	 * [View]を判定する。
	 */
	public boolean accept(final View view);
}
