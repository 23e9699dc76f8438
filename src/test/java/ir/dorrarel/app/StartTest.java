package ir.dorrarel.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void configuredSiteLoadsAndSplashHidesOncePageShows() throws Exception {
    StartApp.installConfig("http://127.0.0.1:1/shop");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String url = shadowOf(activity.webView).getLastLoadedUrl();
    assertEquals("http://127.0.0.1:1/?source=android", url);

    // The page shows at once: the splash still stays 1.4 s from the start.
    activity.startTime = System.currentTimeMillis();
    shadowOf(activity.webView).getWebViewClient().onPageCommitVisible(activity.webView, url);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.VISIBLE, activity.splashView.getVisibility());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals(View.GONE, activity.splashView.getVisibility());
    assertEquals(View.GONE, activity.offlineView.getVisibility());
  }

  @Test
  public void withoutConfigTheNoAddressCardShowsWithoutRetry() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNull(activity.webView);
    assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
    assertEquals(activity.getString(R.string.nourl_title),
        ((TextView) activity.findViewById(R.id.offlineTitle)).getText().toString());
    assertEquals(View.GONE, activity.findViewById(R.id.retry).getVisibility());
  }
}
