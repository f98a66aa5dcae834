/*
 * Adapts ViewPager.PageTransformer so every subclass starts from a clean page. transformPage,
 * called for each page as the pager scrolls, first resets rotation, scale, translation, pivot and
 * alpha. onTransform then applies the subclass effect for that page's position.
 */
package com.nortaria.android.lib.transformer.accordion;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer base: each page is first put back to its plain state, then onTransform applies
 * the effect for its position (0 = centred, -1 = one page to the left, 1 = one to the right).
 */
public abstract class BaseTransformer implements ViewPager.PageTransformer {

    protected abstract void onTransform(View view, float position);

    @Override
    public void transformPage(View page, float position) {
        // reset must run first: onTransform sets only the properties it uses, and the rest would
        // otherwise keep values from earlier positions.
        reset(page, position);
        onTransform(page, position);
    }

    /**
     * Undoes what another transformer or an earlier position left on the page. Pages more than
     * one page away are hidden.
     */
    private void reset(View page, float position) {
        page.setRotation(0);
        page.setRotationX(0);
        page.setRotationY(0);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setTranslationX(0);
        page.setTranslationY(0);
        // Puts the pivot back at the page centre, e.g. 540 and 960 for a 1080 by 1920 page.
        page.setPivotX(page.getWidth() / 2f);
        page.setPivotY(page.getHeight() / 2f);
        // Exactly -1 or 1 counts as off screen too, so a page one full page away is transparent.
        page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
    }
}
