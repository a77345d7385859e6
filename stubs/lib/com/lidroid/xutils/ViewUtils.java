// Stand-in for xUtils 2 (com.lidroid.xutils.ViewUtils): fills @ViewInject fields and binds @OnClick /
// @OnItemSelected methods by reflection. Ids not present in the layout are skipped.
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemSelected;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	private ViewUtils() {
	}

	public static void inject(Activity activity) {
		inject(activity, activity, null);
	}

	public static void inject(Object handler, View root) {
		inject(handler, null, root);
	}

	private static void inject(final Object handler, Activity activity, View root) {
		// 从处理者的类向上，直到 android./java. 框架类为止
		for (Class<?> c = handler.getClass(); c != null && !c.getName().startsWith("android.")
				&& !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if (vi == null)
					continue;
				View v = find(activity, root, vi.value());
				if (v == null)
					continue;
				try {
					f.setAccessible(true);
					f.set(handler, v);
				} catch (Exception e) {
					Log.e("ViewUtils", "cannot inject " + f, e);
				}
			}
			// This stub binds only @OnClick and @OnItemSelected methods, while xUtils also binds
			// its other event annotations, such as @OnLongClick and @OnItemClick.
			for (final Method m : c.getDeclaredMethods()) {
				OnClick oc = m.getAnnotation(OnClick.class);
				if (oc != null) {
					m.setAccessible(true);
					for (int id : oc.value()) {
						View v = find(activity, root, id);
						if (v != null)
							v.setOnClickListener(view -> invoke(m, handler, view));
					}
				}
				OnItemSelected os = m.getAnnotation(OnItemSelected.class);
				if (os != null) {
					m.setAccessible(true);
					for (int id : os.value()) {
						View v = find(activity, root, id);
						if (v instanceof AdapterView)
							((AdapterView<?>) v).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
									invoke(m, handler, parent, view, position, rowId);
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {
								}
							});
					}
				}
			}
		}
	}

	private static View find(Activity activity, View root, int id) {
		return activity != null ? activity.findViewById(id) : root.findViewById(id);
	}

	private static void invoke(Method m, Object handler, Object... args) {
		try {
			m.invoke(handler, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
