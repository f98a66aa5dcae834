/*
 * Loads one member's info over HTTP and hands the result or failure to a single attached listener.
 * start either replays an earlier outcome at once or sends a GET carrying the member index, and
 * the HTTP callbacks update the shared status before forwarding to whichever listener is attached.
 * stop detaches the listener without aborting the request, so a later response is still stored. A
 * FAILED status persists: a later start reports failure again instead of retrying.
 */
package com.nortaria.android.controller;

import android.support.annotation.NonNull;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.models.UserInfo;
import com.nortaria.android.models.UserInfoResponse;

public class UserInfoLoadController implements HttpRequest.RequestListener<UserInfoResponse> {
  long mMemIdx;
  OnUserInfoLoadListener mListener;
  UserInfoResponse mCurrentUserInfo;
  /**
   * Null until the first load, so a fresh controller falls through to load() in start.
   */
  Status mStatus;

  public static synchronized UserInfoLoadController newInstance(long memIdx) {
    return new UserInfoLoadController(memIdx);
  }

  private UserInfoLoadController(long memIdx) {
    this.mMemIdx = memIdx;
  }

  public void start(@NonNull OnUserInfoLoadListener listener) {
    mListener = listener;

    if (mStatus == Status.LOADED) {
      if (mCurrentUserInfo != null) {
        mListener.onUserInfoLoaded(mCurrentUserInfo.getPayload());
        return;
      }
    } else if (mStatus == Status.FAILED) {
      mListener.onUserInfoLoadFailed();
      return;
    }
    // Reached on the first start, while LOADING (which sends another request), or when LOADED with
    // no stored response.
    load();
  }

  public void stop() {
    if (mListener != null) {
      // onCancelled is sent only while a request is in flight; that request still completes and
      // updates status.
      if (mStatus == Status.LOADING) {
        mListener.onCancelled();
      }
      mListener = null;
    }
  }

  private void load() {
    mStatus = Status.LOADING;
    new HttpRequest<UserInfoResponse>(
        SharyApplication.getContext().getString(R.string.url_user_info), UserInfoResponse.class,
        this).addParam("mem_idx", mMemIdx).get();
    if (mListener != null) {
      mListener.onConnecting();
    }
  }

  @Override
  public void onSuccess(UserInfoResponse response) {
    // A response counts as success only when its result code equals the configured integer
    // resource; any other code goes through onFailed.
    if (response.getResult() == SharyApplication.getContext().getResources()
        .getInteger(R.integer.result_code_user_info)) {
      mCurrentUserInfo = response;
      mStatus = Status.LOADED;
      if (mListener != null) {
        mListener.onUserInfoLoaded(mCurrentUserInfo.getPayload());
      }
    } else {
      onFailed();
    }
  }

  @Override
  public void onFailed() {
    mStatus = Status.FAILED;
    if (mListener != null) {
      mListener.onUserInfoLoadFailed();
    }
  }

  enum Status {
    LOADING, LOADED, FAILED
  }

  public static interface OnUserInfoLoadListener {
    void onConnecting();

    void onUserInfoLoaded(UserInfo userInfo);

    void onUserInfoLoadFailed();

    void onCancelled();
  }
}
