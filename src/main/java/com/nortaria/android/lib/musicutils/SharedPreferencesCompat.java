/*
 * Saves SharedPreferences edits through Editor.apply when reflection finds that method, and
 * otherwise through the synchronous commit. The lookup runs once, when the class loads, and every
 * call shares its result.
 */
package com.nortaria.android.lib.musicutils;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        Method method = null;
        try {
            method = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException ignored) {
        }
        return method;
    }

    /**
     * If apply cannot be called or throws, control falls through to commit, so the edits are still
     * written.
     */
    public static void apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException ignored) {
            } catch (IllegalAccessException ignored) {
            }
        }
        editor.commit();
    }
}
