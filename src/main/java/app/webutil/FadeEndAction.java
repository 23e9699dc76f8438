package app.webutil;

import android.view.View;

/** Splash steps: 0 hides the app name before its fade-in, 1 settles the pulsed logo. */
public final class FadeEndAction implements Runnable {
    public final int mode;
    public final View view;

    public FadeEndAction(int mode, View view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                view.setAlpha(0f);
                break;
            // Any mode other than 0 acts as 1: the logo eases back to its normal size over 220 ms.
            default:
                view.animate().scaleX(1f).scaleY(1f).setDuration(220).start();
                break;
        }
    }
}
