/*
 * Callback for a click, passing an untyped source and the clicked position.
 */
package com.draretia.circle.library.dialog;

public interface OnItemClickListener {
	void onItemClick(Object o, int position);
}
