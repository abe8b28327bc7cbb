/*
 * Hides the detail activity's sheet once its fade-out animation finishes, so the transparent sheet
 * no longer takes touches.
 */
package com.cyvevia.gpslocation;

import android.animation.Animator;
import android.view.View;

class SheetAnimatorListener implements Animator.AnimatorListener {

    final LibItemDetailActivity activity;

    SheetAnimatorListener(LibItemDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // setOnInfoWindowClickListener makes it visible again before fading in.
        activity.laySheet.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
