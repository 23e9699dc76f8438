/*
 * Methods a page calls through the JavaScript interface; each one casts its host to MainActivity,
 * acts only while currentHost is an app host, and posts its UI work to the main thread.
 */
package app.webutil;

import android.webkit.JavascriptInterface;

import ir.dorrarel.app.MainActivity;

/**
 * Bridge between JavaScript and Java, exposed to pages via addJavascriptInterface.
 */
public final class JsBridge {
    
    public final BridgeHost host;
    
    public JsBridge(BridgeHost host) {
        this.host = host;
    }
    
    @JavascriptInterface
    public String version() { return "1.1.4"; }
    
    @JavascriptInterface
    public void theme(String scheme, String pref) {
        // Any BridgeHost that is not a MainActivity makes this cast throw.
        MainActivity activity = (MainActivity) host;
        if (!activity.isAppHost(activity.currentHost)) return;
        boolean dark = "dark".equals(scheme);
        // JavascriptInterface methods run on a WebView background thread, so view changes are
        // posted to the UI thread.
        activity.runOnUiThread(() -> activity.applyThemeColors(dark));
        // Any value other than "dark" or "light" becomes "", including null.
        String themePref = ("dark".equals(pref) || "light".equals(pref)) ? pref : "";
        activity.runOnUiThread(() -> activity.updateThemeMeta(themePref));
    }

    @JavascriptInterface
    public void share(String subject, String text, String extraUrl) {
        MainActivity activity = (MainActivity) host;
        if (!activity.isAppHost(activity.currentHost)) return; // accept request only from app host
        // Cap the lengths of page-supplied strings before sharing.
        if (subject == null) subject = ""; else if (subject.length() > 200) subject = subject.substring(0, 200);
        if (text == null) text = "";    else if (text.length() > 1000) text = text.substring(0, 1000);
        if (extraUrl == null) extraUrl = "";           else if (extraUrl.length() > 2000) extraUrl = extraUrl.substring(0, 2000);
        final String shareSubject = subject, shareText = text, shareUrl = extraUrl;
        // Note the argument order: text, URL, then subject.
        activity.runOnUiThread(() -> activity.showShareSheet(shareText, shareUrl, shareSubject));
    }
    
    @JavascriptInterface
    public void listenSms() {
        MainActivity activity = (MainActivity) host;
        if (activity.isAppHost(activity.currentHost)) {
            activity.runOnUiThread(activity::startListeningForOtp);
        }
    }
}
