/*
 * Decides, as a process-wide singleton, whether a newer app version exists. It keeps the last
 * successful check time and the server's latest version code in preferences. start answers at once
 * from the stored version, or else fetches it when more than 12 hours have passed. onSuccess
 * records both values and notifies listeners held through weak references, so a screen that never
 * calls stop can still be collected. mIsLoading keeps at most one request in flight.
 */
package com.nortaria.android.controller;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.response.AppVersionResponse;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.library.utils.DateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VersionController implements HttpRequest.RequestListener<AppVersionResponse> {
  private ArrayList<WeakReference<OnVersionCheckListener>> mListeners = new ArrayList<>();

  private boolean mIsLoading = false;

  private long mLastCheckTime = 0;
  /**
   * 12 × 60 × 60 × 1000 = 43,200,000 ms.
   */
  private final long CHECK_INTERVAL = 12l /*hour*/ * 60 /*minute*/ * 60 /*sec*/ * 1000; // 12시간

  private VersionController() {
    mLastCheckTime =
        PreferenceUtils.get(SharyApplication.getContext(), "shary_app_version_check_time", 0l);
  }

  /**
   * LazyHolder builds the instance on first access, which also reads the saved check time.
   */
  public static synchronized VersionController getInstance() {
    return VersionController.LazyHolder.INSTANCE;
  }

  public void start(OnVersionCheckListener listener) {
    if (listener != null) {
      // Adding the same listener twice gives two entries, and each stop removes only one.
      mListeners.add(new WeakReference<OnVersionCheckListener>(listener));
    }
    if (isNeedUpgrade()) {
      // Only the caller is told here, not the other registered listeners.
      if (listener != null) {
        listener.onNewVersionAvailable();
      }
    } else if (isNeedToCheck()) {
      connect();
    }
  }

  public void stop(OnVersionCheckListener listener) {
    removeListener(listener);
  }

  private boolean isNeedToCheck() {
    // A stored time of 0 (never checked) makes any current time above 43,200,000 ms due for a
    // fetch.
    return (DateUtils.getUTCTime() - mLastCheckTime) > CHECK_INTERVAL;
  }

  private void connect() {
    if (!mIsLoading) {
      mIsLoading = true;
      new HttpRequest<AppVersionResponse>(
          SharyApplication.getContext().getString(R.string.url_app_version),
          AppVersionResponse.class, this).get();
    }
  }

  @Override
  public void onSuccess(AppVersionResponse response) {
    mIsLoading = false;
    // Only success advances the check time, so after onFailed the next start retries at once.
    mLastCheckTime = DateUtils.getUTCTime();
    PreferenceUtils
        .set(SharyApplication.getContext(), "shary_app_version_check_time", mLastCheckTime);
    PreferenceUtils
        .set(SharyApplication.getContext(), "shary_app_version", response.getPayload().version);
    if (response.getPayload().version > CommonUtils.getVersion(SharyApplication.getContext())) {
      notifyToListener();
    }
  }

  @Override
  public void onFailed() {
    mIsLoading = false;
  }

  public boolean isNeedUpgrade() {
    int version = PreferenceUtils
        .get(SharyApplication.getContext(), "shary_app_version", 0);
    boolean result = false;
    // A stored 0 means no version was ever fetched, so no upgrade is reported.
    if (version > 0) {
      result = (version > CommonUtils.getVersion(SharyApplication.getContext()));
    }
    return result;
  }

  private void removeListener(OnVersionCheckListener listener) {
    for (WeakReference<OnVersionCheckListener> item : mListeners) {
      // Only the first match is removed, and break stops iteration right after changing the list.
      if (item.get() != null && item.get().equals(listener)) {
        mListeners.remove(item);
        break;
      }
    }
  }

  private void notifyToListener() {
    // Walking backwards lets remove(i) drop collected entries without shifting ones not yet
    // visited.
    for (int i = mListeners.size() - 1; i >= 0; i--) {
      WeakReference<OnVersionCheckListener> item = mListeners.get(i);
      if (item.get() != null) {
        item.get().onNewVersionAvailable();
      } else {
        mListeners.remove(i);
        LogUtils.log("UpgradeController > remove weak listener");
      }
    }
  }

  private static class LazyHolder {
    private static final VersionController INSTANCE = new VersionController();
  }

  public static interface OnVersionCheckListener {
    void onNewVersionAvailable();
  }
}
