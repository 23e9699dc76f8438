/*
 * Decides where each link tapped inside the app's WebView opens, and turns WebView page events
 * into changes on the shared MainActivity state that drives the splash, offline card and progress
 * line. onPageStarted records the current host and last URL, clears splashDone and resets the
 * progress line. onPageCommitVisible or onPageFinished then hide the splash once. onReceivedError
 * and onReceivedSslError set splashDone early, so the offline card they show is not cleared by
 * later page callbacks. currentHost, set here, is also what JsBridge checks before it acts.
 */
package app.webutil;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.dorrarel.app.MainActivity;
import ir.dorrarel.app.ProgressLine;
import ir.dorrarel.app.R;

import java.util.Locale;

public final class AppWebViewClient extends WebViewClient {
    /**
     * Shared, mutable state holder: webView, lastUrl, currentHost, splashDone and retryCount are
     * read and written directly across these callbacks.
     */
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        // Returning true stops the WebView from loading the URL, and false lets it load in place;
        // each scheme branch below picks one.
        Uri u = req.getUrl();

        // Locale.ROOT keeps scheme matching independent of the device locale.
        switch (u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT)) {

            case "intent":
                try {
                    String intentUri = u.toString();
                    // A parse failure or any other exception in this branch lands in the outer
                    // catch and shows the no-app toast.
                    Intent i = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
                    // Only browsable targets, with no explicit component or selector.
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector leaves only action, data and category
                    // for the system to resolve the target.
                    i.setComponent(null);
                    i.setSelector(null);
                    try {
                        activity.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // Used only when no activity matches; the fallback must be an http or
                        // https URL, or the toast is shown instead.
                        String fallback = i.getStringExtra("browser_fallback_url");
                        if (fallback != null && (fallback.startsWith("https://") || fallback.startsWith("http://"))) {
                            Uri fallbackUri = Uri.parse(fallback);
                            if (activity.isAppHost(fallbackUri.getHost())) {
                                // lastUrl is updated before loading so it already holds the
                                // fallback while the load starts.
                                activity.lastUrl = fallback;
                                activity.webView.loadUrl(fallback);
                            } else {
                                activity.openInBrowser(fallbackUri);
                            }
                        } else {
                            activity.showToast(activity.getString(R.string.no_app));
                        }
                    }
                } catch (Exception ignored) {
                    activity.showToast(activity.getString(R.string.no_app));
                }
                return true;

            // These schemes are left to the WebView itself.
            case "blob":
            case "data":
            case "javascript":
            case "about":
                return false;
            case "file":
            case "content":
                // Local files and content URIs are never loaded.
                return true;
            case "http":
            case "https":
                // App hosts stay inside the WebView; every other http(s) host is checked against
                // the blocked list.
                if (activity.isAppHost(u.getHost())) return false;
                String h = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
                boolean external = false;
                for (String d : MainActivity.BLOCKED_HOSTS) {
                    // Matches the host itself or any subdomain: with d = "example.com",
                    // "m.example.com" matches but "badexample.com" does not.
                    if (h.equals(d) || h.endsWith("." + d)) { external = true; break; }
                }
                // Google Maps links also open outside the WebView.
                String path = u.getPath() != null ? u.getPath() : "";
                // Loads in place unless the host is blocked or is google.com (or a subdomain) with
                // a path starting with /maps.
                if (!external && !((h.equals("google.com") || h.endsWith(".google.com")) && path.startsWith("/maps"))) return false;
                activity.openInBrowser(u);
                return true;

            default:
                // Any other scheme is handed to the OS.
                activity.openInBrowser(u);
                return true;
        }
    }

    // Renderer crashed: drop the dead WebView and rebuild the activity.
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Only the WebView the activity currently holds is torn down; nulling the field stops
        // later code from using the destroyed view.
        if (activity.webView == view) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
            view.destroy();
            activity.webView = null;
            activity.recreate();
        }
        // Returning true reports the crash as handled, so the app process is not killed along with
        // the renderer.
        return true;
    }

    // Earliest visible render, before onPageFinished.
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // splashDone makes this run once per page load, since onPageStarted is what clears it.
        if (!activity.splashDone) {
            activity.splashDone = true;
            activity.retryCount = 0;
            if (activity.offlineView.getVisibility() == View.VISIBLE) activity.hideOfflineCard();
            activity.scheduleSplashHide();
            MainActivity.logState("page");
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Flushing writes session cookies to disk, so they survive if the process is killed.
        CookieManager.getInstance().flush();

        // The window.__hilmaApp flag keeps the script from installing twice on one document; it
        // reports the page's data-theme and stored theme choice to HilmaApp.theme, again on every
        // data-theme change, and adds navigator.share backed by HilmaApp.share when the browser
        // lacks it.
        if (activity.isAppHost(MainActivity.extractHost(url))) {
            // Bridge wiring runs only for app pages.
            view.evaluateJavascript(
                "(function(){if(window.__hilmaApp)return;window.__hilmaApp=1;var H=window.HilmaApp;if(!H)return;"
                + "function t(){var c='';try{c=localStorage.getItem('hilma-theme')||''}catch(e){}try{H.theme(document.documentElement.getAttribute('data-theme')||'light',c)}catch(e){}}"
                + "t();try{new MutationObserver(t).observe(document.documentElement,{attributes:true,attributeFilter:['data-theme']})}catch(e){}"
                + "if(!navigator.share){navigator.share=function(d){d=d||{};H.share(String(d.title||''),String(d.text||''),String(d.url||location.href));return Promise.resolve();};}"
            + "})();", null);
        }

        // Hide progress line
        activity.progressLine.animate().alpha(0f).setDuration(250).withEndAction(
                () -> activity.progressLine.setVisibility(View.GONE)).start();

        // Fallback: if commitVisible missed somehow, still remove splash
        if (!activity.splashDone) {
            // Same steps as onPageCommitVisible; after an error, splashDone is already true, so
            // the offline card is not hidden here.
            activity.retryCount = 0;
            if (activity.offlineView.getVisibility() == View.VISIBLE) activity.hideOfflineCard();
            activity.scheduleSplashHide();
            MainActivity.logState("page");
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // JsBridge and onReceivedSslError compare against this host, so it must be set before the
        // page's scripts run.
        activity.currentHost = MainActivity.extractHost(url);
        activity.lastUrl = url;
        activity.splashDone = false;

        ProgressLine line = activity.progressLine;
        ValueAnimator anim = line.animator;
        // Cancelling the running animator first keeps its pending updates from overwriting the
        // reset to zero.
        if (anim != null) anim.cancel();
        line.progress = 0f;
        line.invalidate();
        activity.progressLine.setAlpha(1f);
        activity.progressLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        if (!req.isForMainFrame()) return; // subresource failure (favicon, analytics) is not a page-load failure
        // Setting splashDone here keeps the page callbacks that follow an error from hiding the
        // offline card or resetting retryCount.
        activity.splashDone = true;

        // Still online with retries left: try again shortly.
        if (activity.retryCount > 0 && activity.isOnline()) {
            activity.retryCount--;
            activity.mainHandler.postDelayed(activity::retryConnection, 1500);
        } else {
            // Passes state 2 when the device reports being online and 1 when it does not.
            activity.showOfflineState(activity.isOnline() ? 2 : 1);
            activity.scheduleSplashHide();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The request is cancelled before any checks, so every branch refuses the connection.
        handler.cancel(); // Never proceed on SSL error
        String errHost = MainActivity.extractHost(error.getUrl());
        // Errors from hosts other than the page's own are cancelled silently.
        if (errHost != null && errHost.equalsIgnoreCase(activity.currentHost)) {
            activity.splashDone = true;
            activity.showOfflineState(3);
            activity.scheduleSplashHide();
        }
    }
}
