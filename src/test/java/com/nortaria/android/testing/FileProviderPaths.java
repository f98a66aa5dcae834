/*
 * Clears FileProvider's static path cache by reflection, so a test's FileProvider lookups read
 * this test's data directory instead of roots cached by an earlier test.
 */
package com.nortaria.android.testing;

import android.support.v4.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * FileProvider keeps the roots it read for an authority in a static cache, but every Robolectric
 * test gets a fresh data directory: the cache of an earlier test would refuse this test's files.
 */
public final class FileProviderPaths {

    private FileProviderPaths() {
    }

    /**
     * The cache map is cleared while holding its own lock, so no other thread sees it half
     * cleared.
     */
    public static void forget() {
        Map<?, ?> cache = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        synchronized (cache) {
            cache.clear();
        }
    }
}
