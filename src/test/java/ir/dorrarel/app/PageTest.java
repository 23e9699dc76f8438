/*
 * Robolectric tests of MainActivity's page handling. They cover load progress and script
 * injection, the offline card and its reasons, retry, network callbacks, the splash timeout,
 * renderer crashes, back presses, night mode and the lifecycle. Tests launch through Host.launch,
 * then call the WebViewClient and WebChromeClient callbacks by hand. They switch connectivity
 * through the ConnectivityManager shadow and let posted work and animations run with Host.idle.
 */
package ir.dorrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.SystemClock;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
  static final String SITE = "http://127.0.0.1:1";

  static void online(boolean on) {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Turns the shadowed default network on or off. Only when on does the active network also
    // report NET_CAPABILITY_INTERNET.
    shadowOf(cm).setDefaultNetworkActive(on);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    if (on) shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  static int reason(MainActivity activity) {
    // Gives 0 while the card is hidden. Otherwise the tests below establish 1 for no network, 2
    // for a failed main-frame load while online, and 3 for a certificate error on the site's own
    // URL.
    return activity.offlineView.getVisibility() == View.VISIBLE ? activity.offlineReason : 0;
  }

  @Test
  public void progressFollowsTheLoadAndTheBridgeIsInjectedOnOwnPagesOnly() throws Exception {
    MainActivity activity = Host.launch(SITE, null).get();
    WebView web = activity.webView;
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, SITE + "/a", null);
    // Starting an own page shows the progress line. A report of 60 settles at 0.6 once the 200 ms
    // animation has run.
    assertEquals(View.VISIBLE, activity.progressLine.getVisibility());
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
    Host.idle(500);
    assertEquals(0.6f, activity.progressLine.progress, 0.001f);
    client.onPageFinished(web, SITE + "/a");
    // Finishing an own page evaluates a script mentioning window.__hilmaApp, and half a second
    // later the progress line is gone.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.__hilmaApp"));
    Host.idle(500);
    assertEquals(View.GONE, activity.progressLine.getVisibility());

    // A fresh activity has evaluated nothing yet. A foreign page finishing with the last script
    // still null therefore proves nothing was injected.
    activity = Host.launch(SITE, null).get();
    web = activity.webView;
    shadowOf(web).getWebViewClient().onPageFinished(web, "https://other.example/");
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void loadFailuresShowTheCardForTheirReason() throws Exception {
    online(true);
    MainActivity activity = Host.launch(SITE, null).get();
    WebView web = activity.webView;
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, SITE + "/", null);
    // An error for a sub-resource such as an image keeps the card hidden; only main-frame errors
    // show it.
    client.onReceivedError(web, Host.request(SITE + "/x.png", false), null);
    assertEquals(0, reason(activity));
    client.onReceivedError(web, Host.request(SITE + "/", true), null);
    assertEquals(2, reason(activity));
    // The same main-frame error gives reason 1 instead of 2 once the network is off.
    online(false);
    client.onReceivedError(web, Host.request(SITE + "/", true), null);
    assertEquals(1, reason(activity));

    boolean[] cancelled = new boolean[1];
    SslErrorHandler handler = new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    };
    // A certificate error for another host is cancelled without touching the card. The same error
    // on the site's own URL shows reason 3.
    client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null,
        "https://cdn.example/a.js"));
    assertTrue(cancelled[0]);
    assertEquals(1, reason(activity));
    client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null,
        SITE + "/"));
    assertEquals(3, reason(activity));
  }

  @Test
  public void retryReloadsTheLastPageOrShowsNoNetworkAndAShownPageHidesTheCard() throws Exception {
    online(true);
    MainActivity activity = Host.launch(SITE, null).get();
    WebView web = activity.webView;
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageStarted(web, SITE + "/cart", null);
    client.onReceivedError(web, Host.request(SITE + "/cart", true), null);
    // Loading about:blank first makes retry's reload of the failed page visible in
    // getLastLoadedUrl.
    web.loadUrl("about:blank");
    activity.findViewById(R.id.retry).performClick();
    assertEquals(SITE + "/cart", shadowOf(web).getLastLoadedUrl());
    // When the last started page is a data: URL, retry loads the site root instead.
    client.onPageStarted(web, "data:text/html,x", null);
    activity.findViewById(R.id.retry).performClick();
    assertEquals(SITE + "/", shadowOf(web).getLastLoadedUrl());

    // Offline, retry loads nothing and shows the no-network card.
    online(false);
    web.loadUrl("about:blank");
    activity.findViewById(R.id.retry).performClick();
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    assertEquals(1, reason(activity));

    client.onPageStarted(web, SITE + "/cart", null);
    // A page becoming visible hides the card with a fade that has ended within a second.
    client.onPageCommitVisible(web, SITE + "/cart");
    Host.idle(1000);
    assertEquals(View.GONE, activity.offlineView.getVisibility());
  }

  @Test
  public void networkChangesReachOwnPagesAndRetryANoNetworkCard() throws Exception {
    MainActivity activity = Host.launch(SITE, null).get();
    WebView web = activity.webView;
    // The test holds the activity's callback and calls it directly. The network argument goes
    // unused, so null is passed.
    ConnectivityManager.NetworkCallback callback = activity.networkCallback;
    WebViewClient client = shadowOf(web).getWebViewClient();
    // On a foreign page, a lost network tells the page nothing.
    client.onPageStarted(web, "https://other.example/", null);
    callback.onLost(null);
    assertNull(shadowOf(web).getLastEvaluatedJavascript());

    client.onPageStarted(web, SITE + "/p", null);
    online(false);
    callback.onLost(null);
    assertEquals("window.hilmaNet&&window.hilmaNet(false)",
        shadowOf(web).getLastEvaluatedJavascript());
    client.onReceivedError(web, Host.request(SITE + "/p", true), null);
    assertEquals(1, reason(activity));
    web.loadUrl("about:blank");
    online(true);
    // With the card at reason 1, a regained network both notifies the page and reloads the page
    // that failed.
    callback.onAvailable(null);
    assertEquals("window.hilmaNet&&window.hilmaNet(true)",
        shadowOf(web).getLastEvaluatedJavascript());
    assertEquals(SITE + "/p", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void theSplashHidesAfterNineSecondsWhenNoPageShows() throws Exception {
    // Timed from before the launch: the splash still shows at 8.5 s and is gone by 11 s, which
    // leaves room for its 350 ms fade.
    long created = SystemClock.uptimeMillis();
    MainActivity activity = Host.launch(SITE, null).get();
    Host.idle(created + 8500 - SystemClock.uptimeMillis());
    assertEquals(View.VISIBLE, activity.splashView.getVisibility());
    Host.idle(2500);
    assertEquals(View.GONE, activity.splashView.getVisibility());
  }

  @Test
  public void aRendererCrashRebuildsTheActivityOnlyForTheCurrentWebView() throws Exception {
    ActivityController<MainActivity> controller = Host.launch(SITE, null);
    MainActivity activity = controller.get();
    WebView web = activity.webView;
    WebViewClient client = shadowOf(web).getWebViewClient();
    // A crash reported for some other WebView is claimed as handled but leaves the activity's
    // WebView in place.
    assertTrue(client.onRenderProcessGone(new WebView(activity), null));
    assertSame(web, activity.webView);

    // For the current WebView, the view is detached and destroyed. The activity is then rebuilt
    // and loads the start URL with source=android.
    assertTrue(client.onRenderProcessGone(web, null));
    Host.idle(100);
    assertNull(web.getParent());
    assertTrue(shadowOf(web).wasDestroyCalled());
    MainActivity rebuilt = controller.get();
    assertNotSame(activity, rebuilt);
    assertEquals(SITE + "/?source=android", shadowOf(rebuilt.webView).getLastLoadedUrl());
  }

  @Test
  public void backGoesThroughHistoryThenLeavesOnASecondPress() throws Exception {
    MainActivity activity = Host.launch(SITE, null).get();
    WebView web = activity.webView;
    shadowOf(web).setCanGoBack(true);
    // With history available, back goes back one page and also fades out a shown card.
    activity.showOfflineState(2);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    Host.idle(1000);
    assertEquals(View.GONE, activity.offlineView.getVisibility());

    // Without history, the first press only shows the exit hint toast, and a second press finishes
    // the activity.
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    assertEquals(activity.getString(R.string.exit_again), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  @Config(qualifiers = "night")
  public void nightModeColoursSplashCardAndBarsAtStartAndOnAChange() throws Exception {
    // The night qualifier colours the bars and card 0xFF121212 at start. A change to a light
    // configuration then turns the bars, card and splash white.
    ActivityController<MainActivity> controller = Host.launch(SITE, null);
    MainActivity activity = controller.get();
    activity.showOfflineState(2);
    assertEquals(0xFF121212, activity.getWindow().getStatusBarColor());
    assertEquals(0xFF121212, ((ColorDrawable) activity.offlineView.getBackground()).getColor());

    Configuration light = new Configuration(activity.getResources().getConfiguration());
    light.uiMode = (light.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
        | Configuration.UI_MODE_NIGHT_NO;
    // assertSame shows the activity takes the uiMode change itself instead of being recreated.
    controller.configurationChange(light);
    assertSame(activity, controller.get());
    assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
    assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.offlineView.getBackground()).getColor());
    assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.splashView.getBackground()).getColor());
  }

  @Test
  public void lifecyclePassesToTheWebViewRestoresStateAndCleansUp() throws Exception {
    ActivityController<MainActivity> controller = Host.launch(SITE, null);
    MainActivity activity = controller.get();
    WebView web = activity.webView;
    controller.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    controller.resume();
    assertTrue(shadowOf(web).wasOnResumeCalled());

    // An entry pushed into history before recreate must come back as the restored WebView's loaded
    // URL.
    shadowOf(web).pushEntryToHistory(SITE + "/saved");
    controller.recreate();
    MainActivity restored = controller.get();
    assertEquals(SITE + "/saved", shadowOf(restored.webView).getLastLoadedUrl());

    ConnectivityManager cm = (ConnectivityManager) restored.getSystemService(
        Context.CONNECTIVITY_SERVICE);
    // The network callback is registered while the activity lives and removed on destroy. Destroy
    // also clears webView and leaves the first running animator stopped.
    assertTrue(shadowOf(cm).getNetworkCallbacks().contains(restored.networkCallback));
    controller.destroy();
    assertFalse(shadowOf(cm).getNetworkCallbacks().contains(restored.networkCallback));
    assertNull(restored.webView);
    assertFalse(restored.runningAnimators.get(0).isStarted());
  }
}
