/*
 * Single-method callback for a dismissal, passing the dismissed object untyped.
 */
package com.draretia.circle.library.dialog;

public interface OnDismissListener {
	void onDismiss(Object object);
}
