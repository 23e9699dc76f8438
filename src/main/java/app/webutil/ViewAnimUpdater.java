/*
 * Copies each ValueAnimator frame onto one set of view properties, chosen by mode.
 */
package app.webutil;

import android.animation.ValueAnimator;
import android.view.View;

/** Mode 0 turns the view (retry spinner), 1 scales it (glow), 2 grows and fades it (ring). */
public final class ViewAnimUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final int mode;

    public ViewAnimUpdater(View view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();
        switch (mode) {
            case 0:
                // The value is taken as degrees, so an animator from 0 to 360 turns the view once.
                view.setRotation(value);
                break;
            case 1:
                view.setScaleX(value);
                view.setScaleY(value);
                break;
            default:
                // Every mode other than 0 and 1 lands here. At 0.5 the view is 1.5 times its size
                // at half opacity; at 1 it is doubled and fully transparent.
                view.setScaleX(1f + value);
                view.setScaleY(1f + value);
                view.setAlpha(1f - value);
                break;
        }
    }
}
