package app.webutil;

import android.webkit.WebSettings;

/** Algorithmic darkening from API 33; kept apart so older levels never load it. */
public final class Api33WebSettings {
    /**
     * Call only on API 33 or later, where this setter first exists.
     */
    public static void apply(WebSettings s) {
        s.setAlgorithmicDarkeningAllowed(true);
    }
}
