/*
 * Holds the process-wide state that the rest of the app reaches through the static instance: the
 * artwork ImageCache with its decode and disk-write executors, the song info caches with their
 * loader executor, and analytics trackers made on demand. onCreate fills every field, so the
 * getters return null until the platform has called it. The cookie handler is installed there too,
 * before any network code can run. The executors are fixed pools that are never shut down, so they
 * live as long as the process.
 */
package com.nortaria.android;

import android.app.Application;
import android.content.Context;
import android.support.v4.util.LruCache;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nortaria.android.controller.artwork.ImageCache;
import com.nortaria.android.models.LocalMusic;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.fabric.sdk.android.Fabric;

/**
 * The application: reachable from everywhere through getInstance()/getContext(), it holds the
 * caches and executors that outlive single screens.
 */
public class SharyApplication extends Application {

    /**
     * Analytics trackers of the app.
     */
    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Set first thing in onCreate, so static callers see null only before the application object
     * is created.
     */
    private static SharyApplication sInstance;

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private RefWatcher mRefWatcher;

    private ImageCache mArtworkCache;
    private ExecutorService mArtworkTaskExecutor;
    private ExecutorService mArtworkDiskCacheSaveExecutor;
    private ExecutorService mLocalMusicInfoLoaderExecutor;

    private LruCache<String, LocalMusic> mLocalMusicInfoCache;
    private LruCache<String, String> mLocalMusicFilePathCache;
    /**
     * Kept without type arguments so getMusicMatchCache can cast it to whatever value type each
     * caller asks for.
     */
    private LruCache mMusicMatchCache;

    public static SharyApplication getContext() {
        return sInstance;
    }

    public static SharyApplication getInstance() {
        return sInstance;
    }

    public static RefWatcher getRefWatcher(Context context) {
        // The cast requires that the context's application object is a SharyApplication.
        SharyApplication application = (SharyApplication) context.getApplicationContext();
        return application.mRefWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // Volley's HurlStack goes through HttpURLConnection, which keeps the backend session
        // cookie only when a cookie handler is installed.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }

        // Keeps LeakCanary's watcher so getRefWatcher can hand it to screens and fragments.
        mRefWatcher = LeakCanary.install(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        Fabric.with(this, new Crashlytics());

        // An eighth of the heap, in kilobytes, for decoded artwork.
        int memCacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        // With a 256 MB heap limit this is 262144 KB / 8 = 32768 KB, about 32 MB of decoded
        // bitmaps.
        mArtworkCache = new ImageCache(new File(getCacheDir(), "artwork"), memCacheSizeKb);
        // Three threads bound how many artwork decodes run at once; further tasks wait in the
        // pool's queue.
        mArtworkTaskExecutor = Executors.newFixedThreadPool(3);
        // A single thread runs disk writes one after another and keeps them off the decode
        // threads.
        mArtworkDiskCacheSaveExecutor = Executors.newSingleThreadExecutor();
        mLocalMusicInfoLoaderExecutor = Executors.newFixedThreadPool(2);

        // sizeOf is not overridden, so each entry counts as one: 500 means 500 songs or paths, not
        // bytes.
        mLocalMusicInfoCache = new LruCache<String, LocalMusic>(500);
        mLocalMusicFilePathCache = new LruCache<String, String>(500);
        mMusicMatchCache = new LruCache(500);
    }

    /**
     * Synchronized so two threads asking at once do not both create a tracker. The first call for
     * a name builds it from the ga_tracking_id string, and later calls return that same object.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        Tracker tracker = mTrackers.get(trackerId);
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(getString(R.string.ga_tracking_id));
            mTrackers.put(trackerId, tracker);
        }
        return tracker;
    }

    /**
     * Memory and disk cache of artwork bitmaps.
     */
    public ImageCache getArtworkCache() {
        return mArtworkCache;
    }

    /**
     * Runs artwork decode tasks, a few at a time.
     */
    public Executor getArtworkTaskExecutor() {
        return mArtworkTaskExecutor;
    }

    /**
     * Writes artwork to the disk cache, one at a time.
     */
    public Executor getArtworkDiskCacheSaveExecutor() {
        return mArtworkDiskCacheSaveExecutor;
    }

    /**
     * Runs the tasks that read song details and ask the backend about songs.
     */
    public Executor getLocalMusicInfoLoaderExecutor() {
        return mLocalMusicInfoLoaderExecutor;
    }

    public LruCache<String, LocalMusic> getLocalMusicInfoCache() {
        return mLocalMusicInfoCache;
    }

    public LruCache<String, String> getLocalMusicFilePathCache() {
        return mLocalMusicFilePathCache;
    }

    /**
     * Songs the backend did not know, keyed by local song; the value type belongs to the caller.
     */
    @SuppressWarnings("unchecked")
    public <V> LruCache<String, V> getMusicMatchCache() {
        return (LruCache<String, V>) mMusicMatchCache;
    }
}
