/*
 * Robolectric tests of how MainActivity routes incoming view intents and in-page navigations, and
 * of its update check against a local HTTP server. Each test launches the activity through Host
 * with a site address. It then checks what the shadow WebView last loaded, which activity the
 * shadow recorded as started next, and what the app wrote to the "app" shared preferences. The
 * update tests share the server and request-counter fields. The After method shuts the server
 * down, so each test may start at most one server through serveVersion.
 */
package ir.dorrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
  /**
   * Configured site used by the routing tests; whenever a link is not followed, the expected page
   * is the site's start page, SITE + "/?source=android".
   */
  static final String SITE = "http://shop.example";

  HttpServer server;
  /**
   * Counts requests the server has answered. It is incremented only after the exchange is closed,
   * so a test must give the app's thread time before reading it.
   */
  final AtomicInteger asked = new AtomicInteger();

  /** Serves version.json with the status and body given, as the site would. */
  String serveVersion(int status, String json) throws Exception {
    // Port 0 lets the OS choose a free loopback port. The returned address carries that port and
    // becomes the site given to Host.launch, so the version file is served under that site's path.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/app/android/version.json", exchange -> {
      byte[] body = json.getBytes(StandardCharsets.UTF_8);
      // The body length is sent as a fixed content length; the status is passed through unchanged,
      // so a test can serve a failing 500 answer with a valid-looking body.
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
      asked.incrementAndGet();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    // Server is null when the test never called serveVersion; stop(0) closes it without waiting
    // for open exchanges.
    if (server != null) server.stop(0);
  }

  /** Runs the looper while the update check answers from its own thread. */
  static AlertDialog awaitUpdate() throws Exception {
    // Up to 40 rounds of a 50 ms sleep plus 50 ms of looper time, about 4 s at most. The sleep
    // lets the background request finish, and the idle runs what it posted, such as showing the
    // dialog. It returns null when no dialog appears, which the failed-answer test relies on.
    for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      Thread.sleep(50);
      Host.idle(50);
    }
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  static SharedPreferences appPrefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
  }

  static Intent view(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  @Test
  public void appLinksOnTheSitesHostOpenTheirPage() throws Exception {
    // Pairs of launch link and expected load. A link on the site's host loads as given, even with
    // a www prefix and https while SITE is http. Another host, or a non-web scheme on the same
    // host, falls back to the start page.
    String[][] linkToLoaded = {
        {"https://www.shop.example/p/1", "https://www.shop.example/p/1"},
        {"https://other.example/p/1", SITE + "/?source=android"},
        {"ftp://shop.example/p/1", SITE + "/?source=android"},
    };
    for (String[] link : linkToLoaded) {
      MainActivity activity = Host.launch(SITE, view(link[0])).get();
      assertEquals(link[1], shadowOf(activity.webView).getLastLoadedUrl());
    }
    // With no launch intent, links are then delivered through newIntent to check the same rule on
    // an activity that is already running.
    ActivityController<MainActivity> controller = Host.launch(SITE, null);
    controller.newIntent(view("https://other.example/p/2"));
    assertEquals(SITE + "/?source=android",
        shadowOf(controller.get().webView).getLastLoadedUrl());
    controller.newIntent(view(SITE + "/p/2"));
    assertEquals(SITE + "/p/2", shadowOf(controller.get().webView).getLastLoadedUrl());
  }

  @Test
  public void navigationsStayInlineOpenOutsideOrAreBlocked() throws Exception {
    MainActivity activity = Host.launch(SITE, null).get();
    WebView web = activity.webView;
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Each of these returns false and stays in the WebView, including hosts other than the site's
    // and about: and data: URLs.
    String[] inline = {SITE + "/cart", "https://evilx.com/", "https://google.com/search",
        "about:blank", "data:text/html,x"};
    for (String url : inline) {
      assertFalse(url, client.shouldOverrideUrlLoading(web, Host.request(url, true)));
    }
    // Each of these returns true and is handed to another activity whose intent data is the URL
    // unchanged.
    String[] outside = {"https://m.instagram.com/shop", "https://www.google.com/maps/place/x",
        "tel:+982100000000"};
    for (String url : outside) {
      assertTrue(url, client.shouldOverrideUrlLoading(web, Host.request(url, true)));
      assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
    }
    String scan = "intent://scan/#Intent;scheme=zxing;";
    assertTrue(client.shouldOverrideUrlLoading(web, Host.request(scan + "end", true)));
    assertEquals("zxing://scan/", shadowOf(activity).getNextStartedActivity().getDataString());
    // file: and content: URLs are consumed (true), yet nothing is started.
    for (String url : new String[] {"file:///sdcard/a.html", "content://media/x"}) {
      assertTrue(url, client.shouldOverrideUrlLoading(web, Host.request(url, true)));
      assertNull(shadowOf(activity).getNextStartedActivity());
    }
    // None of the calls above changed the WebView's page; it still shows the start page loaded at
    // launch.
    assertEquals(SITE + "/?source=android", shadowOf(web).getLastLoadedUrl());

    // No app takes the intent: a safe fallback is used; a browser is installed.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
    IntentFilter browsable = new IntentFilter(Intent.ACTION_VIEW);
    browsable.addCategory(Intent.CATEGORY_DEFAULT);
    browsable.addCategory(Intent.CATEGORY_BROWSABLE);
    browsable.addDataScheme("https");
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, browsable);
    // A fallback URL on the site's host is loaded in the WebView.
    client.shouldOverrideUrlLoading(web, Host.request(
        scan + "S.browser_fallback_url=" + Uri.encode(SITE + "/scan") + ";end", true));
    assertEquals(SITE + "/scan", shadowOf(web).getLastLoadedUrl());
    // A fallback URL on another host is opened in the browser instead.
    client.shouldOverrideUrlLoading(web, Host.request(
        scan + "S.browser_fallback_url=" + Uri.encode("https://other.example/scan") + ";end", true));
    assertEquals("https://other.example/scan",
        shadowOf(activity).getNextStartedActivity().getDataString());
    // Without a fallback, nothing starts and the no_app toast is shown.
    client.shouldOverrideUrlLoading(web, Host.request(scan + "end", true));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(activity.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aNewerOptionalVersionIsOfferedAndLaterSkipsIt() throws Exception {
    // The answer has no minVersionCode: the dialog is cancelable, and its message carries the
    // version name and notes.
    String site = serveVersion(200,
        "{\"versionCode\":7,\"versionName\":\"1.2.0\",\"notes\":\"Faster.\"}");
    Host.launch(site, null);
    AlertDialog dialog = awaitUpdate();
    String message = shadowOf(dialog).getMessage().toString();
    assertTrue(message, message.contains("1.2.0") && message.contains("Faster."));
    assertTrue(shadowOf(dialog).isCancelable());
    // The negative button stores the offered code, 7, as "updateSkipped". Reading "updateRequired"
    // with a default of true and getting false shows false was written.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Host.idle(100);
    assertEquals(7, appPrefs().getInt("updateSkipped", 0));
    assertFalse(appPrefs().getBoolean("updateRequired", true));
  }

  @Test
  public void aRequiredVersionOnlyOpensItsUrlOnTheSitesHostAndCloses() throws Exception {
    // The answer has minVersionCode and a url on another host. The dialog can't be cancelled and
    // has no visible negative button. The positive button opens site + "/app" instead of that url,
    // finishes the activity and stores "updateRequired" as true.
    String site = serveVersion(200, "{\"versionCode\":8,\"minVersionCode\":7,"
        + "\"versionName\":\"2.0\",\"url\":\"https://other.example/app.apk\"}");
    MainActivity activity = Host.launch(site, null).get();
    AlertDialog dialog = awaitUpdate();
    assertFalse(shadowOf(dialog).isCancelable());
    assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle(100);
    assertEquals(site + "/app", shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(activity.isFinishing());
    assertTrue(appPrefs().getBoolean("updateRequired", false));
  }

  @Test
  public void theCheckIsSpacedUnlessRequiredAndAFailedAnswerChangesNothing() throws Exception {
    String site = serveVersion(500, "{\"versionCode\":9}");
    // A check stored one minute ago spaces the next one out: the first launch makes no request
    // within 300 ms.
    long recent = System.currentTimeMillis() - 60000;
    appPrefs().edit().putLong("updateCheck", recent).commit();
    Host.launch(site, null);
    Thread.sleep(300);
    assertEquals(0, asked.get());

    // Once "updateRequired" is true, the check runs despite the recent timestamp. The 500 answer
    // shows no dialog and leaves "updateCheck" at its old value.
    appPrefs().edit().putBoolean("updateRequired", true).commit();
    Host.launch(site, null);
    assertNull(awaitUpdate());
    assertEquals(1, asked.get());
    assertEquals(recent, appPrefs().getLong("updateCheck", 0));
  }
}
