// Stand-in for the CanRefresh library (com.github.canyinghao:CanRefresh): what a header or footer
// view of CanRefreshLayout is told while the user pulls.
package com.canyinghao.canrefresh;

public interface CanRefresh {

	/** Back to rest (pull ended or the work completed). */
	void onReset();

	/** The pull moved; percent is pull distance / trigger distance (1 or more: release triggers). */
	void onPositionChange(float percent);

	/** Released past the trigger: the work is running. */
	void onRelease();
}
