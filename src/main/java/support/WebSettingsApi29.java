package support;

import android.webkit.WebSettings;

/** Force dark for API 29 to 32; kept apart so older levels never load it. */
public final class WebSettingsApi29 {
    /**
     * setForceDark exists from API 29; from 33 Api33WebSettings applies instead.
     */
    public static void apply(WebSettings s) {
        s.setForceDark(WebSettings.FORCE_DARK_AUTO);
    }
}
