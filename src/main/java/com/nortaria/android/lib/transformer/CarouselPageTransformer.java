/*
 * Spins, shrinks and fades ViewPager pages by their offset from center. Pages between -1 and 1 are
 * scaled and faded linearly with distance, and pages farther out are left unrotated at alpha 0.1
 * and the static scaleFactor.
 */
package com.nortaria.android.lib.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CarouselPageTransformer implements ViewPager.PageTransformer {

    public static float scaleFactor = .8f;

    @Override
    public void transformPage(View page, float position) {
        if(position < -1){
            page.setRotationY(0);
            page.setAlpha(0.1f);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);

        }else if(position <= 0){
            // With the default factor 0.8, position -0.5 gives rotation 180 degrees, scale 1 + 0.8
            // * -0.5 = 0.6 and alpha 1 - 0.45 = 0.55.
            page.setRotationY(-position * 360);

            // The local variable shadows the static field, so the field is reached through the
            // class name.
            float scaleFactor = 1 + CarouselPageTransformer.scaleFactor * position;
            float alphaFactor = 1 + 0.9f * position;
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            page.setAlpha(alphaFactor);
        } else if(position <= 1){
            page.setRotationY(-position * 360);

            float scaleFactor = 1 - CarouselPageTransformer.scaleFactor * position;
            float alphaFactor = 1 - 0.9f * position;
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            page.setAlpha(alphaFactor);
        }else {
            page.setRotationY(0);
            page.setAlpha(0.1f);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }
    }
}
