/*
 * Hosts a single WebView for a site whose address is read from a config embedded in the installed
 * package, along with a splash screen, an error card and native services for the page: downloads,
 * sharing, theme, SMS codes and file choosing. onCreate starts the splash animations, builds
 * ServerConfig from the embedded URL, then configures and loads the WebView, registers a
 * default-network callback and may start an update check on a background thread. If no valid
 * address exists, it shows the no-address card, creates no WebView and returns, so later methods
 * check webView for null. Helpers from app.webutil are each constructed with this activity and
 * share its public fields. Requests that leave the activity (file chooser, SMS consent,
 * permissions) park their state in fields that onActivityResult and onRequestPermissionsResult
 * consume and clear.
 */
package ir.dorrarel.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import support.ServerConfig;
import support.WebSettingsApi26;
import support.WebSettingsApi29;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.webutil.Api33WebSettings;
import app.webutil.AppWebViewClient;
import app.webutil.BridgeHost;
import app.webutil.ConnectivityCallback;
import app.webutil.DownloadListenerImpl;
import app.webutil.FadeEndAction;
import app.webutil.HilmaWebChromeClient;
import app.webutil.JsBridge;
import app.webutil.MainActivityTask;
import app.webutil.OfflineCardUpdater;
import app.webutil.RetryClickListener;
import app.webutil.SmsConsentReceiver;
import app.webutil.ThemeApplier;
import app.webutil.UpdateChecker;
import app.webutil.ViewAnimUpdater;

/**
 * Acts as the BridgeHost handed to the app.webutil helpers; its public fields are the state those
 * helpers are given access to.
 */
public class MainActivity extends Activity implements BridgeHost {

  /** Hosts of well-known external services: messengers, social networks, stores and maps. */
  public static final String[] BLOCKED_HOSTS = new String[] {
      "instagram.com", "t.me", "telegram.me", "telegram.org", "wa.me", "whatsapp.com",
      "eitaa.com", "ble.ir", "bale.ai", "rubika.ir",
      "youtube.com", "youtu.be", "aparat.com", "twitter.com", "x.com",
      "linkedin.com", "facebook.com", "pinterest.com",
      "play.google.com", "cafebazaar.ir", "myket.ir",
      "neshan.org", "balad.ir", "enamad.ir", "samandehi.ir",
      "maps.app.goo.gl", "goo.gl"
  };

  /**
   * Null when there is no valid site address and after onDestroy; uses outside onCreate check it
   * before touching it.
   */
  public WebView webView;
  public ProgressLine progressLine;
  public View splashView;
  public View offlineView;
  public ConnectivityCallback networkCallback;
  /**
   * Every task posted here is dropped in onDestroy through removeCallbacksAndMessages(null).
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Holds the endlessly repeating splash animators (glow and rings) so onDestroy can cancel them;
   * the retry spinner is kept separately in retryAnimator.
   */
  public final ArrayList<ValueAnimator> runningAnimators = new ArrayList<ValueAnimator>();
  public ValueAnimator retryAnimator;

  public ServerConfig appConfig;
  /**
   * scheduleSplashHide does nothing once this is true, and onConfigurationChanged repaints the
   * splash only while it is false.
   */
  public boolean splashFinished;
  /**
   * Host checked by isAppHost before any script is sent to the page; volatile so a write on one
   * thread is seen by reads on another.
   */
  public volatile String currentHost;
  /**
   * Start of the splash, used by scheduleSplashHide to keep the splash up for at least 1400 ms.
   */
  public long startTime;
  public boolean splashDone;
  public Typeface boldTypeface;
  public Typeface regularTypeface;
  /**
   * Last URL handed to loadUrl; retryConnection reloads it.
   */
  public String lastUrl;
  /**
   * Time of the previous back press that ended in the exit toast, for the two-second double-press
   * exit.
   */
  public long lastBackPressTime;
  /**
   * Matches a run of 4 to 8 digits with no digit directly before or after it; in "code 123456789"
   * nothing matches, because every 4–8 digit window inside the 9-digit run touches another digit.
   */
  public static final Pattern OTP_PATTERN = Pattern.compile("(?<![0-9])([0-9]{4,8})(?![0-9])");

  /**
   * Reason last passed to showOfflineState: 4 no address, 3 TLS, 2 server, and any other value
   * shows the offline text.
   */
  public int offlineReason;

  /**
   * Pending file chooser callback; onActivityResult for request 11 takes it, clears it and answers
   * it once.
   */
  public ValueCallback filePathCallback;
  /**
   * Target for a camera capture; it is deleted unless onActivityResult returns it as the chosen
   * file.
   */
  public Uri cameraImageUri;
  /**
   * url, userAgent, contentDisposition and mimeType, in that order, kept while storage permission
   * request 13 is open.
   */
  public String[] pendingDownloadArgs;

  /**
   * Geolocation prompt waiting for permission request 12, answered and cleared in
   * onRequestPermissionsResult together with geoOrigin.
   */
  public GeolocationPermissions.Callback geoCallback;
  public String geoOrigin;

  /**
   * Registered once by startListeningForOtp and unregistered in onDestroy.
   */
  public SmsConsentReceiver smsConsentReceiver;
  public int retryCount;

  public static void logState(String message) {
    Log.i("HilmaApp", "state " + message);
  }

  /** Applies the saved theme preference on Android versions before 12. */
  @Override
  public final void attachBaseContext(Context newBase) {
    // Value written by updateThemeMeta: "dark", "light", or empty to follow the system.
    String theme = newBase
        .getSharedPreferences("ui", MODE_PRIVATE)
        .getString("theme", "");
    // From Android 12 the theme goes through UiModeManager.setApplicationNightMode instead, so the
    // override here is only applied on older versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !theme.isEmpty()) {
      Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
      // Clears the night bits and sets only yes or no; any saved value other than "dark" is
      // treated as light.
      configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
          | ("dark".equals(theme)
          ? Configuration.UI_MODE_NIGHT_YES
          : Configuration.UI_MODE_NIGHT_NO);
      // The wrapped context resolves resources such as R.color.bg with the chosen night mode for
      // the whole activity.
      newBase = newBase.createConfigurationContext(configuration);
    }
    super.attachBaseContext(newBase);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate and setContentView so the layout is inflated
    // with it.
    setTheme(R.style.Theme_Hilma);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    try {
      // If either font asset cannot be loaded, both fall back to the platform default typefaces.
      boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/vazirmatn_bold.ttf");
      regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/vazirmatn_regular.ttf");
    } catch (RuntimeException ex) {
      boldTypeface = Typeface.DEFAULT_BOLD;
      regularTypeface = Typeface.DEFAULT;
    }
    progressLine = findViewById(R.id.progress);
    splashView = findViewById(R.id.splash);
    offlineView = findViewById(R.id.offline);

    ((TextView) findViewById(R.id.splashName)).setTypeface(boldTypeface);
    ((TextView) findViewById(R.id.offlineTitle)).setTypeface(boldTypeface);
    ((TextView) findViewById(R.id.retryText)).setTypeface(boldTypeface);
    ((TextView) findViewById(R.id.offlineText)).setTypeface(regularTypeface);
    ((TextView) findViewById(R.id.offlineBrand)).setTypeface(regularTypeface);

    findViewById(R.id.retry).setOnClickListener(new RetryClickListener(this));

    // Apply the current night mode to the UI on the UI thread.
    boolean splashThemeIsDark = (getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    runOnUiThread(new ThemeApplier(this, splashThemeIsDark));
    logState((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light");

    // The site address comes from a config stored in the installed package; without a valid
    // one nothing is loaded.
    String seedUrl = null;
    try {
      // Reads the config from the package file at sourceDir; any failure, including invalid JSON,
      // leaves seedUrl null.
      String localConfig = ServerConfig.readEmbeddedConfig(getApplicationInfo().sourceDir);
      if (localConfig != null) seedUrl = new JSONObject(localConfig).optString("url", null);
    } catch (Throwable ignored) {}
    if (!ServerConfig.isValidUrl(seedUrl)) seedUrl = "";
    String configuredOrigin = null;
    if (ServerConfig.isValidUrl(seedUrl)) {
      Uri seedUri = Uri.parse(seedUrl);
      configuredOrigin = seedUri.getScheme() + "://" + seedUri.getEncodedAuthority();
    }
    appConfig = new ServerConfig(configuredOrigin);
    startTime = System.currentTimeMillis();

    float density = getResources().getDisplayMetrics().density;
    final View splashLogo = findViewById(R.id.splashLogo);
    final View splashName = findViewById(R.id.splashName);
    final ProgressLine splashBar = findViewById(R.id.splashBar);
    final View splashGlow = findViewById(R.id.splashGlow);

    // Posted so the action runs after the view has been laid out.
    splashName.post(new FadeEndAction(0, splashName));

    // Android 12+ only pulses the logo; older versions play a full entrance animation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      splashLogo.animate()
          .scaleX(1.08f).scaleY(1.08f)
          .setDuration(220).setInterpolator(new DecelerateInterpolator())
          .withEndAction(new FadeEndAction(1, splashLogo)).start();
    } else {
      splashLogo.setScaleX(0.55f);
      splashLogo.setScaleY(0.55f);
      splashLogo.setAlpha(0f);
      splashLogo.setRotation(-8f);
      splashLogo.animate()
          .scaleX(1f).scaleY(1f).alpha(1f).rotation(0f)
          .setDuration(700)
          .setInterpolator(new OvershootInterpolator(1.8f))
          .start();
    }

    // Starts 18 dp below its place, converted to pixels: at density 3.0 that is 54 px, then it
    // slides up while fading in.
    splashName.setTranslationY(18f * density);
    splashName.animate()
        .alpha(1f).translationY(0f)
        .setStartDelay(380).setDuration(600)
        .setInterpolator(new DecelerateInterpolator(1.6f))
        .start();

    // The bar fades in after 650 ms and shows its waiting state until the page takes over.
    splashBar.animate().alpha(1f).setStartDelay(650).setDuration(400).start();
    splashBar.setWaiting(true);

    // Two rings on the same 1600 ms cycle, started 800 ms apart, so they pulse half a cycle out of
    // step.
    startRingPulse(findViewById(R.id.ring1), 300);
    startRingPulse(findViewById(R.id.ring2), 1100);

    // Scale value swings from 0.85 to 1.15 and back, 2400 ms each way, until cancelled in
    // onDestroy.
    ValueAnimator glowAnim = ValueAnimator.ofFloat(0.85f, 1.15f);
    glowAnim.setDuration(2400);
    glowAnim.setRepeatCount(ValueAnimator.INFINITE);
    glowAnim.setRepeatMode(ValueAnimator.REVERSE);
    glowAnim.addUpdateListener(new ViewAnimUpdater(splashGlow, 1));
    glowAnim.start();
    runningAnimators.add(glowAnim);

    // ---- WebView ----
    if (appConfig.baseUrl == null) {
      // No valid site address: show the no-address state and load nothing.
      showOfflineState(4);
      // The splash still leaves after its minimum time; the return skips the WebView, the network
      // callback and the update check.
      scheduleSplashHide();
      return;
    }

    webView = new WebView(this);
    webView.setBackgroundColor(getColor(R.color.bg));
    // The WebView starts fully transparent; hideOfflineCard sets its alpha back to 1.
    webView.setAlpha(0f);
    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // No file URLs, no http content inside https pages, and no new windows opened by script.
    s.setAllowFileAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    // Fixed at 100 so the system font size setting does not rescale the page.
    s.setTextZoom(100);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setGeolocationEnabled(true);
    // The suffix marks requests as coming from the app; the same string is passed to the update
    // check below.
    s.setUserAgentString(s.getUserAgentString() + " HilmaApp/1.1.4 (Android)");

    // API-level specific WebSettings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebSettingsApi26.apply(s);
    // The API 26 settings are applied in addition to these, while the API 33 settings replace the
    // API 29 ones.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Api33WebSettings.apply(s);
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WebSettingsApi29.apply(s);

    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    // Third-party cookies are accepted only for this WebView.
    cookies.setAcceptThirdPartyCookies(webView, true);

    // Page script sees the bridge as window.HilmaApp.
    webView.addJavascriptInterface(new JsBridge(this), "HilmaApp");
    webView.setWebViewClient(new AppWebViewClient(this));
    webView.setWebChromeClient(new HilmaWebChromeClient(this));
    webView.setDownloadListener(new DownloadListenerImpl(this));

    WebView.setWebContentsDebuggingEnabled(false);

    FrameLayout holder = findViewById(R.id.webHolder);
    holder.addView(webView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    // restoreState returns null when nothing was restored, and then a fresh page is loaded; after
    // a restore lastUrl stays null, so a retry falls back to the base URL.
    if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
      // Open an app link of the own site, else the start page.
      Intent intent = getIntent();
      Uri appLink = intent == null ? null : intent.getData();
      String url;
      // An incoming link is opened only when it is http or https and on the site's own host;
      // anything else opens the start page marked with source=android.
      if (appLink != null && isAppHost(appLink.getHost())
          && ("https".equals(appLink.getScheme()) || "http".equals(appLink.getScheme()))) {
        url = appLink.toString();
      } else {
        url = appConfig.baseUrl + "/?source=android";
      }
      lastUrl = url;
      webView.loadUrl(url);
    }

    // Task 4 runs 9 seconds after start unless onDestroy removes it first.
    mainHandler.postDelayed(new MainActivityTask(this, 4), 9000);

    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    try {
      networkCallback = new ConnectivityCallback(this);
      // Registration errors are swallowed and networkCallback is left null, so onDestroy skips
      // unregistering it.
      cm.registerDefaultNetworkCallback(networkCallback);
    } catch (Exception ignored) {
      // Registration failures must not prevent WebView startup.
      networkCallback = null;
    }

    final String updateUserAgent = webView.getSettings().getUserAgentString();
    if (appConfig.baseUrl != null) {
      SharedPreferences appPrefs = getSharedPreferences("app", MODE_PRIVATE);
      long now = System.currentTimeMillis();
      long lastChecked = appPrefs.getLong("updateCheck", 0L);
      // 43200000 ms is 12 hours; with no stored time the default 0 makes a check due at once.
      boolean due = now - lastChecked > 43200000L;
      boolean knownMandatory = appPrefs.getBoolean("updateRequired", false);

      // Check at most every 12 hours, or on every start while an update is required.
      if (due || knownMandatory) {
        UpdateChecker updateChecker = new UpdateChecker(
            appConfig, updateUserAgent, appPrefs, due, this);
        // Runs on its own thread named "update-check", off the main thread.
        new Thread(updateChecker, "update-check").start();
      }
    }
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent in step with the most recent link.
    setIntent(intent);
    Uri data = intent.getData();
    // Only links whose host belongs to the site are loaded; unlike in onCreate, the scheme is not
    // checked here.
    if (webView != null && data != null && isAppHost(data.getHost())) {
      lastUrl = data.toString();
      webView.loadUrl(lastUrl);
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the WebView's history into the bundle that onCreate passes to restoreState.
    if (webView != null) webView.saveState(outState);
  }

  public final void scheduleSplashHide() {
    if (splashFinished) return;
    long elapsed = System.currentTimeMillis() - startTime;
    // Keeps the splash up for at least 1400 ms: at 900 ms elapsed the task runs after 500 ms; at
    // 2000 ms elapsed the delay is 0.
    long remaining = Math.max(0, 1400 - elapsed);
    mainHandler.postDelayed(new MainActivityTask(this, 0), remaining);
  }

  /**
   * Returns null when the URL has no host or parsing throws.
   */
  public static String extractHost(String url) {
    try {
      return Uri.parse(url).getHost();
    } catch (Exception e) {
      return null;
    }
  }

  /** Passes the network state to the WebView and, on the own site, to the page. */
  public static void notifyNetworkState(MainActivity activity, boolean available) {
    if (activity.webView != null) {
      activity.webView.setNetworkAvailable(available);
    }
    // The call is guarded in script, so pages without window.hilmaNet ignore it; it is only sent
    // while the current host is the site's own.
    if (activity.webView != null && activity.isAppHost(activity.currentHost)) {
      activity.webView.evaluateJavascript(
          "window.hilmaNet&&window.hilmaNet(" + available + ")", null);
    }
  }

  /**
   * Returns false for a null host or before the config has a host.
   */
  public final boolean isAppHost(String host) {
    if (host == null || appConfig == null || appConfig.host == null) return false;
    if (host.regionMatches(true, 0, "www.", 0, 4)) host = host.substring(4);
    String appHost = appConfig.host;
    if (appHost.regionMatches(true, 0, "www.", 0, 4)) appHost = appHost.substring(4);
    return host.equalsIgnoreCase(appHost);
  }

  /**
   * Opens the URI in another app as a new task; with no app to handle it, a toast appears, and any
   * other failure is ignored.
   */
  public final void openInBrowser(Uri uri) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      showToast(getString(R.string.no_app));
    } catch (Exception ignored) {
      // An unhandled target must not collapse the host application.
    }
  }

  public final void startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme();
    // Only http and https downloads go to DownloadManager; schemes such as blob: or data: get the
    // failure toast.
    if (!"https".equals(scheme) && !"http".equals(scheme)) {
      showToast(getString(R.string.download_failed));
      return;
    }
    // Before Android 10, writing to the public Downloads folder needs storage permission; the
    // request is parked and resumed in onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      pendingDownloadArgs = new String[] { url, userAgent, contentDisposition, mimeType };
      requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 13);
      return;
    }

    try {
      // The file name comes from the URL, Content-Disposition and MIME type, and is used both as
      // the notification title and as the file name in Downloads.
      String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
      DownloadManager.Request request = new DownloadManager.Request(uri);
      if (mimeType != null && !mimeType.isEmpty()) request.setMimeType(mimeType);
      // Forwards the WebView's cookies for this URL so the download uses the same session as the
      // page.
      String cookie = CookieManager.getInstance().getCookie(url);
      if (cookie != null) request.addRequestHeader("Cookie", cookie);
      request.addRequestHeader("User-Agent", userAgent);
      request.setTitle(fileName);
      request.setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
      request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

      DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
      dm.enqueue(request);
      showToast(getString(R.string.download_started));
    } catch (Exception e) {
      showToast(getString(R.string.download_failed));
    }
  }

  public final void showToast(final String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  /** Colours the status and navigation bars, and their icons, for the page's theme. */
  public final void applyThemeColors(boolean dark) {
    // Dark bars use 0xFF121212 and light bars use white.
    int barColor = dark ? 0xFF121212 : 0xFFFFFFFF;
    getWindow().setStatusBarColor(barColor);
    getWindow().setNavigationBarColor(barColor);
    View decor = getWindow().getDecorView();
    int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    // Light bars get dark icons.
    decor.setSystemUiVisibility(
        (decor.getSystemUiVisibility() & ~lightBars) | (dark ? 0 : lightBars));
  }

  /** Saves the page's theme preference ("dark", "light" or "" for the system) for the next start. */
  public final void updateThemeMeta(String pref) {
    // Before Android 12 the value takes effect on the next start through attachBaseContext.
    getSharedPreferences("ui", MODE_PRIVATE).edit().putString("theme", pref).apply();
    // From Android 12 attachBaseContext leaves the theme to the app's night mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ((UiModeManager) getSystemService(UI_MODE_SERVICE)).setApplicationNightMode(
          "dark".equals(pref) ? UiModeManager.MODE_NIGHT_YES
              : "light".equals(pref) ? UiModeManager.MODE_NIGHT_NO : UiModeManager.MODE_NIGHT_AUTO);
    }
  }

  public final void showShareSheet(String text, String url, String subject) {
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, (text + "\n" + url).trim());
    try {
      startActivity(Intent.createChooser(send, null));
    } catch (ActivityNotFoundException ignored) {
      showToast(getString(R.string.no_app));
    }
  }

  /** Asks Play services for one SMS user consent; its broadcast reaches smsConsentReceiver. */
  public final void startListeningForOtp() {
    // A consent request is started on every call, while the receiver is registered only once.
    SmsRetriever.getClient(this).startSmsUserConsent(null);
    if (smsConsentReceiver != null) return;
    smsConsentReceiver = new SmsConsentReceiver(this);
    IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // SEND_PERMISSION limits which senders can deliver the broadcast; Android 13+ also requires
      // an explicit exported flag because the broadcast comes from another app.
      registerReceiver(smsConsentReceiver, filter, SmsRetriever.SEND_PERMISSION, null,
          RECEIVER_EXPORTED);
    } else {
      registerReceiver(smsConsentReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
    }
  }

  public final void clearCameraUri() {
    if (cameraImageUri != null) {
      try {
        // Deletion failures are ignored; the field is cleared either way.
        getContentResolver().delete(cameraImageUri, null, null);
      } catch (Exception ignored) {
      }
      cameraImageUri = null;
    }
  }

  // ---- Back: in-page navigation ----

  @Override
  public final void onBackPressed() {
    // With the error card over a page that has history, the card fades out and the WebView goes
    // back.
    if (webView != null && offlineView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
      hideOfflineCard();
      webView.goBack();
      return;
    }
    if (webView != null && offlineView.getVisibility() != View.VISIBLE && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    // With no history left, two presses within 2000 ms exit: presses at 0 and 1500 ms exit, while
    // presses at 0 and 2500 ms show the toast again.
    long now = System.currentTimeMillis();
    if (now - lastBackPressTime < 2000) {
      super.onBackPressed();
      return;
    }
    lastBackPressTime = now;
    showToast(getString(R.string.exit_again));
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Repaints the bars for the new night mode.
    applyThemeColors((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES);
    if (offlineView.getVisibility() == View.VISIBLE) {
      // Re-reads the colour resources, which now resolve for the new configuration.
      applyOfflineTheme();
    }
    // The splash background follows the new configuration until the splash is finished.
    if (!splashFinished) {
      splashView.setBackgroundColor(getColor(R.color.bg));
    }
  }

  // ---- Lifecycle ----

  @Override
  public final void onResume() {
    super.onResume();
    if (webView != null) webView.onResume();
  }

  @Override
  public final void onPause() {
    if (webView != null) webView.onPause();
    // Writes cookies to storage so the session survives if the process is killed while paused.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  public final void hideOfflineCard() {
    // The spinner is stopped even when the card is already hidden.
    stopRetryAnimation();
    if (offlineView.getVisibility() != View.VISIBLE) return;
    offlineView.animate().alpha(0f).setDuration(280)
        .withEndAction(new MainActivityTask(this, 3)).start();
    if (webView != null) {
      webView.setAlpha(1f);
      webView.setTranslationY(0f);
    }
  }

  public final void showOfflineState(int reason) {
    logState("problem " + reason);
    // The entrance animation plays only when the card was hidden; repeated calls just swap icon
    // and text.
    boolean wasVisible = offlineView.getVisibility() == View.VISIBLE;
    offlineReason = reason;

    ImageView icon = findViewById(R.id.offlineIcon);
    TextView title = findViewById(R.id.offlineTitle);
    TextView text = findViewById(R.id.offlineText);
    View retry = findViewById(R.id.retry);

    switch (reason) {
      case 4:
        icon.setImageResource(R.drawable.ic_store_off);
        title.setText(R.string.nourl_title);
        text.setText(R.string.nourl_text);
        break;
      case 3:
        icon.setImageResource(R.drawable.ic_lock);
        title.setText(R.string.ssl_title);
        text.setText(R.string.ssl_text);
        break;
      case 2:
        icon.setImageResource(R.drawable.ic_store_off);
        title.setText(R.string.server_title);
        text.setText(R.string.server_text);
        break;
      default:
        icon.setImageResource(R.drawable.ic_wifi);
        title.setText(R.string.offline_title);
        text.setText(R.string.offline_text);
        break;
    }
    // Nothing can be retried without a site address.
    retry.setVisibility(reason == 4 ? View.GONE : View.VISIBLE);
    // Stops the retry spinner, since a new outcome has arrived.
    stopRetryAnimation();
    applyOfflineTheme();

    if (!wasVisible) {
      float density = getResources().getDisplayMetrics().density;
      final View card = findViewById(R.id.offlineCard);
      final View iconBox = findViewById(R.id.offlineIconBox);
      offlineView.setAlpha(0f);
      offlineView.setVisibility(View.VISIBLE);
      offlineView.animate().alpha(1f).setDuration(300).start();

      card.setTranslationY(40f * density);
      card.setAlpha(0f);
      card.animate()
          .translationY(0f).alpha(1f).setDuration(520)
          .setInterpolator(new OvershootInterpolator(1.1f))
          .start();

      iconBox.setScaleX(0.6f);
      iconBox.setScaleY(0.6f);
      iconBox.animate()
          .scaleX(1f).scaleY(1f).setStartDelay(200).setDuration(520)
          .setInterpolator(new OvershootInterpolator(2.2f))
          .start();
    }
  }

  public final void applyOfflineTheme() {
    offlineView.setBackgroundColor(getColor(R.color.bg));
    findViewById(R.id.offlineCard).setBackground(getDrawable(R.drawable.card_bg));
    ((TextView) findViewById(R.id.offlineTitle)).setTextColor(getColor(R.color.ink));
    ((TextView) findViewById(R.id.offlineText)).setTextColor(getColor(R.color.muted));
    ((TextView) findViewById(R.id.offlineBrand)).setTextColor(getColor(R.color.muted));
  }

  public final void retryConnection() {
    if (webView == null) return;

    final View card = findViewById(R.id.offlineCard);
    // With no network, the card shakes for 420 ms and switches to the offline reason without
    // loading anything.
    if (!isOnline()) {
      float density = getResources().getDisplayMetrics().density;
      ValueAnimator shake = ValueAnimator.ofFloat(0f, 1f);
      shake.setDuration(420);
      shake.addUpdateListener(new OfflineCardUpdater(card, density));
      shake.start();
      showOfflineState(1);
      return;
    }

    final View icon = findViewById(R.id.retryIcon);
    stopRetryAnimation();
    // Spins the retry icon through 360 degrees every 800 ms until stopRetryAnimation cancels it.
    retryAnimator = ValueAnimator.ofFloat(0f, 360f);
    retryAnimator.setDuration(800);
    retryAnimator.setRepeatCount(ValueAnimator.INFINITE);
    retryAnimator.setInterpolator(new LinearInterpolator());
    retryAnimator.addUpdateListener(new ViewAnimUpdater(icon, 0));
    retryAnimator.start();

    // Falls back to the base URL root when lastUrl is null or does not start with "http".
    String target = lastUrl != null && lastUrl.startsWith("http")
        ? lastUrl
        : appConfig.baseUrl + "/";
    lastUrl = target;
    webView.loadUrl(target);
  }

  public final void stopRetryAnimation() {
    if (retryAnimator != null) {
      retryAnimator.cancel();
      retryAnimator = null;
    }
    View icon = findViewById(R.id.retryIcon);
    // Resets the icon so a cancelled spin does not leave it tilted.
    if (icon != null) icon.setRotation(0f);
  }

  public final boolean isOnline() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      Network network = cm.getActiveNetwork();
      if (network == null) return false;
      NetworkCapabilities caps = cm.getNetworkCapabilities(network);
      return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (Exception e) {
      // If the check itself throws, the device is treated as online so the retry still goes ahead.
      return true;
    }
  }

  /**
   * Each ring repeats a 1600 ms decelerating pulse after its own start delay.
   */
  public final void startRingPulse(final View ring, long delay) {
    ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
    pulse.setDuration(1600);
    pulse.setStartDelay(delay);
    pulse.setRepeatCount(ValueAnimator.INFINITE);
    pulse.setInterpolator(new DecelerateInterpolator());
    pulse.addUpdateListener(new ViewAnimUpdater(ring, 2));
    pulse.start();
    runningAnimators.add(pulse);
  }

  /** Handles SMS Retriever results (request 14) and file chooser results (request 11). */
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 14) {
      if (resultCode != RESULT_OK || data == null) return;
      String message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
      // The code is only sent while the page is on the site's own host.
      if (message == null || webView == null || !isAppHost(currentHost)) return;
      StringBuilder latin = new StringBuilder(message.length());
      for (char ch : message.toCharArray()) {
        // Maps Extended Arabic-Indic (U+06F0–U+06F9) and Arabic-Indic (U+0660–U+0669) digits to
        // ASCII so the pattern can find them.
        if (ch >= '۰' && ch <= '۹') ch = (char) (ch - '۰' + '0');
        else if (ch >= '٠' && ch <= '٩') ch = (char) (ch - '٠' + '0');
        latin.append(ch);
      }
      java.util.regex.Matcher matcher = OTP_PATTERN.matcher(latin);
      String code = null;
      // Takes the first 6-digit match, otherwise the first 4–8 digit match: "ref 1234, code
      // 567890" gives 567890, but "ref 1234 code 56789" gives 1234.
      while (matcher.find()) {
        String candidate = matcher.group(1);
        if (candidate.length() == 6) { code = candidate; break; }
        if (code == null) code = candidate;
      }
      if (code == null) return;
      // The code contains only ASCII digits, so it can go inside the quoted script string as it
      // is.
      webView.evaluateJavascript("window.hilmaSmsCode&&window.hilmaSmsCode('" + code + "')", null);
      return;
    }
    if (requestCode != 11) {
      return;
    }
    // Taken and cleared before the result is read, so the callback is answered exactly once.
    ValueCallback callback = filePathCallback;
    filePathCallback = null;

    Uri[] results = null;
    if (resultCode == RESULT_OK) {
      // A multiple selection arrives as ClipData and a single one as getData.
      if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
        ClipData clip = data.getClipData();
        results = new Uri[clip.getItemCount()];
        for (int i = 0; i < clip.getItemCount(); i++) {
          results[i] = clip.getItemAt(i).getUri();
        }
      } else if (data != null && data.getData() != null) {
        results = new Uri[] { data.getData() };
      } else if (cameraImageUri != null) {
        // Camera result: accept the capture only if the file is non-empty.
        boolean hasCapture = false;
        try {
          try (Cursor cursor = getContentResolver().query(
              cameraImageUri, new String[] { OpenableColumns.SIZE }, null, null, null)) {
            // A capture counts only if the provider reports a size above zero.
            hasCapture = cursor != null && cursor.moveToFirst() && cursor.getLong(0) > 0;
          }
        } catch (Exception ignored) {
          hasCapture = false;
        }
        if (hasCapture) {
          results = new Uri[] { cameraImageUri };
          // Cleared so the cleanup below does not delete the returned file.
          cameraImageUri = null;   // keep the capture
        }
      }
    }

    // Removes an unused camera target after a cancel, a failure or a pick from the gallery.
    if (cameraImageUri != null && (results == null || results[0] != cameraImageUri)) {
      clearCameraUri();
    }
    // A null result, as on cancel, tells the WebView that no file was chosen.
    if (callback != null) callback.onReceiveValue(results);
  }

  @Override
  public final void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    boolean granted = false;
    // Counts as granted if any entry is granted; an empty array, as on a cancelled dialog, stays
    // false.
    for (int result : grantResults) {
      if (result == PackageManager.PERMISSION_GRANTED) {
        granted = true;
      }
    }
    if (requestCode == 12) {
      if (geoCallback != null) {
        // The answer is not retained, so the page is asked again next time.
        geoCallback.invoke(geoOrigin, granted, false);
        geoCallback = null;
        geoOrigin = null;
      }
    } else if (requestCode == 13 && pendingDownloadArgs != null) {
      String[] args = pendingDownloadArgs;
      // Cleared before the retry, so startDownload starts from a fresh state.
      pendingDownloadArgs = null;
      if (granted) {
        startDownload(args[0], args[1], args[2], args[3]);
      } else {
        showToast(getString(R.string.download_failed));
      }
    }
  }

  @Override
  public final void onDestroy() {
    mainHandler.removeCallbacksAndMessages(null);
    for (ValueAnimator animator : runningAnimators) animator.cancel();
    if (retryAnimator != null) retryAnimator.cancel();
    if (networkCallback != null) {
      try {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        cm.unregisterNetworkCallback(networkCallback);
      } catch (Exception ignored) {
      }
    }
    if (smsConsentReceiver != null) {
      try {
        unregisterReceiver(smsConsentReceiver);
      } catch (Exception ignored) {
      }
      smsConsentReceiver = null;
    }
    if (webView != null) {
      // The WebView is detached from its parent before it is stopped and destroyed.
      android.view.ViewGroup parent = (android.view.ViewGroup) webView.getParent();
      if (parent != null) parent.removeView(webView);
      webView.stopLoading();
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

}
