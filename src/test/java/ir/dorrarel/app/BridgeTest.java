/*
 * Robolectric tests of MainActivity's page-facing features: the HilmaApp JavaScript bridge, the
 * file chooser and geolocation prompts, and downloads. Each test launches through Host.launch with
 * a config naming SITE. It then reports a page start by hand, because the bridge acts only on
 * SITE's own pages. Results are delivered by calling onActivityResult and
 * onRequestPermissionsResult directly with request codes 11 to 14. Assertions read the Robolectric
 * shadows for started intents, toasts, DownloadManager requests and the last evaluated JavaScript.
 */
package ir.dorrarel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.webutil.JsBridge;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  /**
   * The address serves only as the site's origin in the installed config. The tests drive page
   * events by hand and never load from it.
   */
  static final String SITE = "http://127.0.0.1:1";

  /** Starts the app and shows a page of the given URL. */
  static MainActivity onPage(ActivityController<MainActivity> controller, String url) {
    MainActivity activity = controller.get();
    // Calling the activity's own WebViewClient makes this URL the current page, so the bridge's
    // same-site check judges against it.
    shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, url, null);
    return activity;
  }

  static JsBridge bridge(MainActivity activity) {
    // Fetches the object registered under the JavaScript name HilmaApp, the same object page
    // scripts call.
    return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("HilmaApp");
  }

  @Test
  public void theBridgeAnswersOnlyOnTheSitesOwnPages() throws Exception {
    // The shown page belongs to another origin. Of the calls below, only version answers. The
    // later checks prove that theme, share and listenSms left no trace: an unchanged bar colour,
    // no saved theme, no started activity and no SMS receiver.
    MainActivity activity = onPage(Host.launch(SITE, null), "https://other.example/");
    assertEquals("1.1.4", bridge(activity).version());
    int bar = activity.getWindow().getStatusBarColor();
    bridge(activity).theme("dark", "dark");
    bridge(activity).share("t", "x", "u");
    bridge(activity).listenSms();
    assertEquals(bar, activity.getWindow().getStatusBarColor());
    assertFalse(activity.getSharedPreferences("ui", Context.MODE_PRIVATE).contains("theme"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertNull(activity.smsConsentReceiver);
  }

  @Test
  public void themeColoursTheBarsAndSavesThePreference() throws Exception {
    MainActivity activity = onPage(Host.launch(SITE, null), SITE + "/");
    UiModeManager ui = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
    bridge(activity).theme("dark", "dark");
    // The dark theme colours both bars 0xFF121212, saves "dark" in the "ui" preferences and forces
    // the app into night mode.
    assertEquals(0xFF121212, activity.getWindow().getStatusBarColor());
    assertEquals(0xFF121212, activity.getWindow().getNavigationBarColor());
    assertEquals("dark", activity.getSharedPreferences("ui", Context.MODE_PRIVATE)
        .getString("theme", null));
    assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(ui).getApplicationNightMode());

    // The second argument is the saved mode. "auto" saves an empty string and hands night mode
    // back to the system, while the first argument still sets the bars white.
    bridge(activity).theme("light", "auto");
    assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
    assertEquals("", activity.getSharedPreferences("ui", Context.MODE_PRIVATE)
        .getString("theme", null));
    assertEquals(UiModeManager.MODE_NIGHT_AUTO, shadowOf(ui).getApplicationNightMode());
  }

  @Test
  public void shareOpensTheChooserWithCappedTexts() throws Exception {
    MainActivity activity = onPage(Host.launch(SITE, null), SITE + "/p");
    // The inputs of 300, 1500 and 2500 characters check the caps. The subject is cut to 200, the
    // text to 1000 and the URL to 2000, and the text and URL are joined by a newline.
    bridge(activity).share("s".repeat(300), "t".repeat(1500), "u".repeat(2500));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("s".repeat(200), send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("t".repeat(1000) + "\n" + "u".repeat(2000),
        send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void anSmsConsentPutsItsCodeIntoThePage() throws Exception {
    ActivityController<MainActivity> controller = Host.launch(SITE, null);
    MainActivity activity = onPage(controller, SITE + "/login");
    // consentRequests is a static counter on SmsRetrieverClient. Reading it before and after shows
    // that listenSms started exactly one consent request.
    int requests = SmsRetrieverClient.consentRequests;
    bridge(activity).listenSms();
    assertEquals(requests + 1, SmsRetrieverClient.consentRequests);

    Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
    // The broadcast copies the SMS Retriever one, including its sender permission, with a consent
    // intent as extra. Host.idle lets the main looper deliver it, and SmsConsentReceiver must then
    // start that intent for request 14.
    activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent), SmsRetriever.SEND_PERMISSION);
    Host.idle(100);
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(14, started.requestCode);
    assertEquals(consent.getAction(), started.intent.getAction());

    // Each message body is returned as the consent screen's result. The expected codes come out in
    // ASCII digits, and the first message expects its second number.
    String[][] smsToCode = {
        {"کد ۱۲۳۴۵ یا ۶۵۴۳۲۱", "654321"},
        {"رمز ٤٥٦٧", "4567"},
        {"call 0912345678", "4567"}, // a phone number is no code: the last code stays
    };
    for (String[] sms : smsToCode) {
      activity.onActivityResult(14, Activity.RESULT_OK, new Intent()
          .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", sms[0]));
      // The code reaches the page through a guarded call, so a page without window.hilmaSmsCode
      // throws nothing.
      assertEquals("window.hilmaSmsCode&&window.hilmaSmsCode('" + sms[1] + "')",
          shadowOf(activity.webView).getLastEvaluatedJavascript());
    }
    // Destroying the activity must also unregister SmsConsentReceiver from the application.
    controller.destroy();
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
        .anyMatch(w -> w.broadcastReceiver instanceof app.webutil.SmsConsentReceiver));
  }

  @Test
  public void pickedFilesOrANonEmptyCaptureReachThePage() throws Exception {
    MainActivity activity = onPage(Host.launch(SITE, null), SITE + "/upload");
    WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
    // Of these hand-made params, only createIntent feeds the chooser; it returns a GET_CONTENT
    // picker for images.
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN_MULTIPLE; }
      public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
      }
    };
    Uri a = Uri.parse("content://docs/a");
    Uri b = Uri.parse("content://docs/b");
    // A ClipData holding two URIs models a multi-select result, which arrives without setData.
    ClipData two = ClipData.newRawUri("", a);
    two.addItem(new ClipData.Item(b));
    Intent picked = new Intent();
    picked.setClipData(two);
    // Columns: result code, returned intent, whether the camera wrote a picture, expected URIs.
    // Rows: single pick, multi-pick, capture with no intent, empty capture, cancel.
    Object[][] cases = {
        {Activity.RESULT_OK, new Intent().setData(a), false, new Uri[] {a}},
        {Activity.RESULT_OK, picked, false, new Uri[] {a, b}},
        {Activity.RESULT_OK, null, true, null},
        {Activity.RESULT_OK, null, false, null},
        {Activity.RESULT_CANCELED, null, false, null},
    };
    for (Object[] c : cases) {
      // Uri.EMPTY seeds the slot, so the later assertion proves the callback really ran, even when
      // it was given null.
      Uri[][] answer = {{Uri.EMPTY}};
      // Each round must start a chooser for request 11 whose first initial intent is the camera,
      // writing to cameraImageUri.
      assertTrue(chrome.onShowFileChooser(activity.webView, uris -> answer[0] = uris, params));
      IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(11, started.requestCode);
      Intent camera = ((Intent[]) started.intent.getParcelableArrayExtra(
          Intent.EXTRA_INITIAL_INTENTS))[0];
      Uri capture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      assertEquals(activity.cameraImageUri, capture);
      if ((Boolean) c[2]) {
        // The camera wrote a picture.
        ContentValues written = new ContentValues();
        // Setting SIZE to 3 makes the prepared row non-empty, as a picture the camera wrote would.
        written.put(MediaStore.MediaColumns.SIZE, 3);
        activity.getContentResolver().update(capture, written, null, null);
      }
      activity.onActivityResult(11, (Integer) c[0], (Intent) c[1]);
      // A written capture wins over anything the intent carries. Otherwise the page gets the
      // picked URIs, or null for an empty capture or a cancel. cameraImageUri is cleared after
      // every result.
      assertArrayEquals((Boolean) c[2] ? new Uri[] {capture} : (Uri[]) c[3], answer[0]);
      assertNull(activity.cameraImageUri);
      // Only a kept capture stays in MediaStore.
      try (Cursor rows = activity.getContentResolver().query(capture, null, null, null, null)) {
        // An empty capture row is deleted, so its query counts 0 rows; a kept capture counts 1.
        assertEquals((Boolean) c[2] ? 1 : 0, rows.getCount());
      }
    }
  }

  @Test
  public void aGeolocationPromptIsAnsweredWithThePermission() throws Exception {
    MainActivity activity = onPage(Host.launch(SITE, null), SITE + "/map");
    WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
    Boolean[] answer = {null};
    // No location permission is granted yet, so the prompt is parked, request 12 goes out and the
    // callback stays unanswered.
    chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answer[0] = allow);
    assertNull(answer[0]);
    assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(12, new String[] {"location"},
        new int[] {PackageManager.PERMISSION_DENIED});
    // A denial answers the parked callback with false.
    assertFalse(answer[0]);

    // Once fine location is granted, a new prompt gets true at once, with no permission request.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answer[0] = allow);
    assertTrue(answer[0]);
  }

  @Test
  public void aDownloadIsQueuedWithTheSessionOrFailsWithAToast() throws Exception {
    MainActivity activity = onPage(Host.launch(SITE, null), SITE + "/orders");
    DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    // The session cookie set for SITE must travel in the download's Cookie header, along with the
    // page's user agent.
    CookieManager.getInstance().setCookie(SITE, "sid=42");
    shadowOf(activity.webView).getDownloadListener().onDownloadStart(SITE + "/files/invoice.pdf",
        "UA", "attachment; filename=\"invoice.pdf\"", "application/pdf", 10);
    assertEquals(1, shadowOf(dm).getRequestCount());
    DownloadManager.Request request = shadowOf(dm).getRequest(0);
    // The title is the filename taken from the Content-Disposition header.
    assertEquals("invoice.pdf", shadowOf(request).getTitle());
    assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
    assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "UA")));
    assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

    // A non-http scheme only shows the failure toast. The request count reaching just 2 below
    // shows it was never queued.
    activity.startDownload("ftp://127.0.0.1/a.pdf", "UA", null, null);
    assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

    // Before Android 10 the download waits for the storage permission (request 13).
    activity.pendingDownloadArgs = new String[] {SITE + "/b.pdf", "UA", null, "application/pdf"};
    // pendingDownloadArgs holds the parked URL, user agent, content disposition and MIME type. A
    // grant for request 13 queues that download; a denial drops it and shows the failure toast.
    activity.onRequestPermissionsResult(13, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(2, shadowOf(dm).getRequestCount());
    activity.pendingDownloadArgs = new String[] {SITE + "/c.pdf", "UA", null, "application/pdf"};
    activity.onRequestPermissionsResult(13, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(2, shadowOf(dm).getRequestCount());
    assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
  }
}
