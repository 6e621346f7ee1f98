package com.garrivex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * TabActivity's children under Robolectric: Android's LocalActivityManager launches them through ActivityThread,
 * which the host lacks. Here each child is built by Robolectric under the parent (getParent()), follows the
 * parent's resume/pause (only the current child runs, as in single mode), and hands TabHost its window.
 * Robolectric's own TabActivity, TabHost and TabSpec shadows are fakes that start no child: the three shadows
 * below put the real classes back (all four are registered in robolectric.properties, for every test class).
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject LocalActivityManager real;
	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	private String current;
	private boolean resumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> c = children.get(id);
		if (!id.equals(current) && current != null && resumed)
			children.get(current).pause();
		if (c == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) ReflectionHelpers.loadClass(
					getClass().getClassLoader(), intent.getComponent().getClassName());
			c = Robolectric.buildActivity(type, intent);
			shadowOf(c.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
			children.put(id, c.create().start().postCreate(null));
		}
		if (resumed && !id.equals(current))
			c.resume();
		current = id;
		return c.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = children.get(id);
		return c == null ? null : c.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return getActivity(current);
	}

	@Implementation
	protected void dispatchResume() {
		resumed = true;
		if (current != null)
			children.get(current).resume();
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (resumed && current != null)
			children.get(current).pause();
		resumed = false;
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> c : children.values())
			c.destroy();
		children.clear();
		current = null;
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
