package support;

import android.webkit.WebSettings;

/** Settings that exist from API 26; kept apart so older levels never load them. */
public final class WebSettingsApi26 {
    /**
     * Call only on API 26 or later, where this setter first exists.
     */
    public static void apply(WebSettings s) {
        s.setSafeBrowsingEnabled(true);
    }
}
