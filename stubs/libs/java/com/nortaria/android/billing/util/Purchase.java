// Stand-in for an in-app billing purchase (billing.util.Purchase of the Play in-app billing
// sample). The billing stand-in (IabHelper) creates none; only a test builds one, through the
// package-private constructor. Only the members the app calls.
package com.nortaria.android.billing.util;

public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final int mPurchaseState;

    /** Test only. purchaseState: 0 purchased, 1 cancelled, 2 refunded. */
    Purchase(String itemType, String sku, int purchaseState) {
        mItemType = itemType;
        mSku = sku;
        mPurchaseState = purchaseState;
    }

    String getItemType() {
        return mItemType;
    }

    String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }
}
