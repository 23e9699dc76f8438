package ir.dorrarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric, its host here: `mvn -q test -Dtest=StartApp -Dsite=<address>`.
 * It installs a package whose config names the site, opens MainActivity from the launcher intent,
 * plays the WebView's renderer for the page it loads and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    // Without -Dsite the app points at port 8000 on this machine.
    MainActivity activity =
        Host.launch(System.getProperty("site", "http://127.0.0.1:8000"), launcher).get();
    String url = shadowOf(activity.webView).getLastLoadedUrl();
    WebViewClient client = shadowOf(activity.webView).getWebViewClient();
    // These play the renderer's callbacks in the order a real page load fires them.
    client.onPageStarted(activity.webView, url, null);
    client.onPageCommitVisible(activity.webView, url);
    client.onPageFinished(activity.webView, url);
    // The update check answers from its own thread; the looper runs what it posts.
    for (int i = 0; i < 30 || i < 80 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      Host.idle(100);
      Thread.sleep(100);
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("loaded: " + url);
    System.out.println("splash shown: " + (activity.splashView.getVisibility() == View.VISIBLE));
    System.out.println("offline card shown: "
        + (activity.offlineView.getVisibility() == View.VISIBLE));
    System.out.println("update dialog: "
        + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
  }
}
