package app.webutil;

import android.animation.ValueAnimator;
import android.view.View;

/** Shakes the offline card sideways, dying away as the value goes from 0 to 1. */
public final class OfflineCardUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final View card;
    public final float density;

    public OfflineCardUpdater(View card, float density) {
        this.card = card;
        this.density = density;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();
        // Three full sine waves over the run; amplitude falls linearly from 12 dp to 0, so at
        // value 0.5 the peak is 6 dp.
        card.setTranslationX((float) Math.sin(value * Math.PI * 6) * (1f - value) * 12f * density);
    }
}
