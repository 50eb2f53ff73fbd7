/*
 * Keeps one cached reflective lookup, so each save pays no lookup cost; callers pass an editor
 * after making their changes.
 */
package com.brilerel.link.ble;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Saves preferences with apply() when the platform has it, otherwise with commit().
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
final class EditorCompat {

	// Resolved once when the class loads; null means the platform has no apply method.
	@SuppressWarnings("rawtypes")
	private static final Method applyMethod = findApplyMethod();

	@SuppressWarnings("unchecked")
	private static Method findApplyMethod() {
		try {
			Class cls = SharedPreferences.Editor.class;
			return cls.getMethod("apply");
		} catch (NoSuchMethodException ignored) {
			return null;
		}
	}

	// If apply is missing or invoking it throws, the changes are saved with commit, which writes
	// synchronously. A successful apply returns at once, without a commit.
	public static void applyOrCommit(SharedPreferences.Editor editor) {
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (IllegalArgumentException ignored) {
			}
		}
		editor.commit();
	}
}
