// Stand-in for the in-app billing helper (billing.util.IabHelper, the helper class of the Play
// in-app billing sample) that talks to the Play store's billing service. No billing service is
// reached: setup succeeds, and an inventory query answers that nothing is owned. Only a test can
// make a purchase owned, through the package-private setters below; nothing in the app calls
// them. Only the members the app calls.
package com.nortaria.android.billing.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int IABHELPER_ERROR_BASE = -1000;

    /** Purchases a test has declared owned; empty unless a test adds one. */
    private static final List<Purchase> sOwnedForTest = new ArrayList<Purchase>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Both arguments are ignored; the sample's helper keeps them to reach the billing service and
     * check purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Answers on the main thread, as the billing service connection does.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) {
                    return;
                }
                mSetupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                            "Setup successful."));
                }
            }
        });
    }

    /**
     * The inventory holds only what a test declared owned; in the app it is always empty.
     */
    public void queryInventoryAsync(boolean querySkuDetails,
            final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        // The owned list is copied at the call, not at delivery; querySkuDetails is ignored, and
        // unlike the sample no check refuses a second async operation while one is pending.
        final Inventory inventory = new Inventory();
        synchronized (sOwnedForTest) {
            for (Purchase purchase : sOwnedForTest) {
                inventory.addPurchase(purchase);
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed && listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                            "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /** Test only: declares a purchase owned for the following inventory queries. */
    static void addOwnedPurchaseForTest(Purchase purchase) {
        synchronized (sOwnedForTest) {
            sOwnedForTest.add(purchase);
        }
    }

    /** Test only: forgets every purchase a test declared. */
    static void clearOwnedPurchasesForTest() {
        synchronized (sOwnedForTest) {
            sOwnedForTest.clear();
        }
    }
}
