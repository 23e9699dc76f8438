/*
 * Robolectric tests of MainActivity's start-up, each reading the activity's webView, splashView
 * and offlineView fields. With a usable site the activity loads the site's start page and hides
 * the splash only after both the page has shown and a minimum time has passed. Without a site, or
 * with an ftp address, no WebView is created and the offline card explains that no address is set.
 */
package ir.dorrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void configuredSiteLoadsAndSplashHidesOncePageShows() throws Exception {
    // The configured path /shop is dropped: the start page is the site's origin plus
    // "/?source=android".
    MainActivity activity = Host.launch("http://127.0.0.1:1/shop", null).get();
    String url = shadowOf(activity.webView).getLastLoadedUrl();
    assertEquals("http://127.0.0.1:1/?source=android", url);

    // The page shows at once: the splash still stays 1.4 s from the start.
    activity.startTime = System.currentTimeMillis();
    shadowOf(activity.webView).getWebViewClient().onPageCommitVisible(activity.webView, url);
    Host.idle(500);
    assertEquals(View.VISIBLE, activity.splashView.getVisibility());
    Host.idle(1500);
    assertEquals(View.GONE, activity.splashView.getVisibility());
    assertEquals(View.GONE, activity.offlineView.getVisibility());
  }

  @Test
  public void withoutOrWithBadConfigTheNoAddressCardShowsWithoutRetry() throws Exception {
    // Launched without any site configured, the activity never creates a WebView.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNull(activity.webView);
    // An ftp address is treated like no address: the card shows the nourl title, and its retry
    // button is hidden.
    activity = Host.launch("ftp://shop.example", null).get();
    assertNull(activity.webView);
    assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
    assertEquals(activity.getString(R.string.nourl_title),
        ((TextView) activity.findViewById(R.id.offlineTitle)).getText().toString());
    assertEquals(View.GONE, activity.findViewById(R.id.retry).getVisibility());
  }
}
