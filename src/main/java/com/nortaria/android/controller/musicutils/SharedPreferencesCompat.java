/*
 * Saves SharedPreferences edits with Editor.apply, located once by reflection when the class
 * loads, and otherwise with commit.
 */
package com.nortaria.android.controller.musicutils;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {

    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            Method method = SharedPreferences.Editor.class.getMethod("apply");
            return method;
        } catch (NoSuchMethodException e) {
            // fallback
        }
        return null;
    }

    /**
     * Falls back to commit when apply was not found, or when its reflective call throws
     * InvocationTargetException or IllegalAccessException.
     */
    public static void apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException unused) {
                // fallthrough
            } catch (IllegalAccessException unused) {
                // fallthrough
            }
        }
        editor.commit();
    }

}
