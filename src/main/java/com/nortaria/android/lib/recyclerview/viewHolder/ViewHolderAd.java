/*
 * Recycler view row that holds one banner ad inside a LinearLayout item view and ignores taps and
 * long presses. loadAd adds and requests a banner only while the layout is empty. destroy tears
 * the banner down, so a later loadAd builds a fresh one.
 */
package com.nortaria.android.lib.recyclerview.viewHolder;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.adapters.base.RecyclerViewAdapterBase;

public class ViewHolderAd extends RecyclerViewAdapterBase.ViewHolderBase {

    public ViewHolderAd(View itemView, RecyclerViewAdapterBase adapter) {
        super(itemView, adapter);
    }

    @Override
    protected boolean isItemClickable() {
        return false;
    }

    @Override
    protected boolean isItemLongClickable() {
        return false;
    }

    /**
     * The child-count check makes repeated binds keep the existing banner instead of stacking a
     * second AdView. itemView must be a LinearLayout or the cast throws.
     */
    private void addBanner() {
        if (((LinearLayout) itemView).getChildCount() == 0) {
            AdView mAdview = new AdView(SharyApplication.getContext());
            mAdview.setAdSize(AdSize.BANNER);
            mAdview.setAdUnitId(getContext().getString(R.string.ad_unit_id));

            ((LinearLayout) itemView).addView(mAdview);
            AdRequest mAdRequest = new AdRequest.Builder().build();
            mAdview.loadAd(mAdRequest);
        }
    }

    public void loadAd() {
        addBanner();
    }

    /**
     * Treats the first child, if there is one, as the AdView from addBanner; removing it empties
     * the layout so addBanner's guard passes again.
     */
    public void destroy() {
        AdView mAdView = (AdView) ((LinearLayout) itemView).getChildAt(0);
        if (mAdView != null) {
            mAdView.removeAllViews();
            mAdView.destroy();
            ((LinearLayout) itemView).removeView(mAdView);
        }
    }
}
