// Stand-in for xUtils 2 (com.lidroid.xutils): binds a method(AdapterView, View, int, long) as item-selected
// listener of the given AdapterView ids.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnItemSelected {
	int[] value();
}
