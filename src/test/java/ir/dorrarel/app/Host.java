package ir.dorrarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part for the launcher and the tests: the installed package and the renderer. */
final class Host {

  /** Writes a package file whose assets/config.json names the site, and installs it. */
  static void installConfig(String site) throws Exception {
    // Removed when the test JVM exits so temp packages do not pile up.
    File apk = File.createTempFile("app", ".apk");
    apk.deleteOnExit();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/config.json"));
      // Only the url key is written; site is inserted unescaped, so it must hold no quote or
      // backslash.
      zip.write(("{\"url\":\"" + site + "\"}").getBytes(StandardCharsets.UTF_8));
    }
    // Pointing sourceDir at this file makes it the installed package the app reads.
    RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
  }

  /** Starts MainActivity for the site from the intent (null: the plain start). */
  static ActivityController<MainActivity> launch(String site, Intent intent) throws Exception {
    // The config must exist before setup() runs onCreate.
    installConfig(site);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static void idle(long millis) {
    // Advances the main looper clock, running posted and delayed work due within that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** A request as the renderer hands it to the WebViewClient. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the URL and main-frame flag vary; every request is a GET with a gesture and no headers.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
