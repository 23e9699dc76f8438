/*
 * Carries a dark flag into MainActivity.applyThemeColors when run, so a theme change can be queued
 * as a Runnable.
 */
package app.webutil;

import ir.dorrarel.app.MainActivity;

public final class ThemeApplier implements Runnable {
    public final MainActivity activity;
    public final boolean dark;

    public ThemeApplier(MainActivity activity, boolean dark) {
        this.activity = activity;
        this.dark = dark;
    }

    @Override
    public void run() {
        activity.applyThemeColors(dark);
    }
}
