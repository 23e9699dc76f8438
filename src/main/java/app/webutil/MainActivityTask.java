package app.webutil;

import android.animation.ValueAnimator;
import android.view.View;

import ir.dorrarel.app.MainActivity;
import ir.dorrarel.app.ProgressLine;
import ir.dorrarel.app.R;

/**
 * Delayed steps of MainActivity: 0 hides the splash, 1 ends its fade-out, 3 ends the offline
 * card's fade-out, 4 hides a splash still shown when the page never appeared.
 */
public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public MainActivityTask(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Runs once: the splash fades out while the WebView fades in.
                if (activity.splashFinished) return;
                activity.splashFinished = true;
                // Mode 1 runs when the fade-out ends, so the splash leaves the layout only once
                // invisible.
                activity.splashView.animate().alpha(0f).setDuration(350)
                    .withEndAction(new MainActivityTask(activity, 1)).start();
                // webView can be null here; then only the splash fades.
                if (activity.webView != null) {
                    activity.webView.animate().alpha(1f).setDuration(350).start();
                }
                break;
            case 1:
                activity.splashView.setVisibility(View.GONE);
                ((ProgressLine) activity.findViewById(R.id.splashBar)).setWaiting(false);
                // Splash animations end with the splash so none keep running on a gone view.
                for (ValueAnimator animator : activity.runningAnimators) animator.cancel();
                break;
            case 3:
                activity.offlineView.setVisibility(View.GONE);
                break;
            case 4:
                // Fallback timer: if mode 0 already ran, nothing happens.
                if (!activity.splashFinished) activity.scheduleSplashHide();
                break;
            // Any other mode, including 2, does nothing.
            default:
                break;
        }
    }
}
