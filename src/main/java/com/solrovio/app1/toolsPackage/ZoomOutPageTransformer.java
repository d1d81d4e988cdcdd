/*
 * Animates ViewPager swipes. A page within one position of the centre shrinks to no less than 85%
 * and fades to no less than half opacity; pages further away are hidden.
 */
package com.solrovio.app1.toolsPackage;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    @Override
    public void transformPage(@NonNull View page, float position) {
        if (position < -1) {
            page.setAlpha(0f);
        } else if (position <= 1) {
            // Scale floors at 0.85: position 0.1 gives 0.9, and 0.5 gives 0.85.
            float max = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float finalheight = (page.getHeight() * (1 - max)) / 2;
            float finalwidth = (page.getWidth() * (1 - max)) / 2;
            // The offset is the same size on both sides of the centre but opposite in sign.
            if (position < 0) {
                page.setTranslationX(finalwidth - finalheight / 2);
            } else {
                page.setTranslationX(-finalwidth + finalheight / 2);
            }
            page.setScaleX(max);
            page.setScaleY(max);
            float MIN_ALPHA = 0.5f;
            // Maps scale 0.85–1 onto alpha 0.5–1; scale 0.9 gives 0.5 + (0.05/0.15)×0.5 ≈ 0.667.
            page.setAlpha(MIN_ALPHA + (max - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        } else {
            page.setAlpha(0f);
        }
    }
}
