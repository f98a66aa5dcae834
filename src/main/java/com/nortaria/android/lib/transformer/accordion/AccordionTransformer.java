/*
 * Squeezes each page toward its outer edge: the pivot is at the left for negative positions and at
 * the right otherwise, and scaleX is 1 - |position|, so -0.25 gives 0.75.
 */
package com.nortaria.android.lib.transformer.accordion;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class AccordionTransformer extends BaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        ViewCompat.setPivotX(view, position < 0 ? 0 : view.getWidth());
        ViewCompat.setScaleX(view, position < 0 ? 1f + position : 1f - position);
    }
}
