/*
 * Animator callback that writes each animated float into a ProgressLine field and redraws it.
 */
package app.webutil;

import android.animation.ValueAnimator;

import ir.dorrarel.app.ProgressLine;

public final class ProgressAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final ProgressLine line;

    public ProgressAnimListener(ProgressLine line, int mode) {
        this.mode = mode;
        this.line = line;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // Mode 0 drives progress; every other mode drives phase.
        switch (mode) {
            case 0:
                line.progress = (float) animator.getAnimatedValue();
                line.invalidate();
                break;
            default:
                line.phase = (float) animator.getAnimatedValue();
                line.invalidate();
                break;
        }
    }
}
