/*
 * Fetches version.json from the configured server, meant to run off the UI thread. It records the
 * check time and whether an update is required, then posts an UpdateDialog to the UI thread when a
 * newer version should be offered. Network, parse and other errors end the check silently.
 */
package app.webutil;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import support.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class UpdateChecker implements Runnable {
    public final ServerConfig config;
    public final String userAgent;
    public final SharedPreferences prefs;
    public final boolean manualCheck;
    public final Activity activity;
    
    public UpdateChecker(
        ServerConfig config,
        String userAgent,
        SharedPreferences prefs,
        boolean manualCheck,
        Activity activity) {
        this.config = config;
        this.userAgent = userAgent;
        this.prefs = prefs;
        this.manualCheck = manualCheck;
        this.activity = activity;
    }

@Override
public void run() {
    HttpURLConnection conn = null;
    try {
        String baseUrl = config.baseUrl;
        URL url = new URL(baseUrl + "/app/android/version.json");
        conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestProperty("Accept", "application/json");
        // Any non-200 status ends the check without touching preferences.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        String json;
        // Reading stops once about 64 KiB have been buffered.
        try (InputStream is = conn.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = is.read(chunk)) > 0 && buf.size() < 65536) buf.write(chunk, 0, n);
            json = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
        JSONObject j = new JSONObject(json);
        // Missing keys default to 0 or "", so a response without versionCode never shows the
        // dialog.
        int versionCode = j.optInt("versionCode", 0);
        int minSupported = j.optInt("minVersionCode", 0);
        String versionName = j.optString("versionName", "");
        String notes = j.optString("notes", "");
        
        // Prevent the server from pointing to a non-app address - allow only its own host
        String updateUrl = j.optString("url", baseUrl + "/app");
        {
            Uri u = Uri.parse(updateUrl);
            // A missing host or a different host resets the link to baseUrl + "/app".
            boolean sameHost = u.getHost() != null && u.getHost().equalsIgnoreCase(config.host);
            if (!sameHost) updateUrl = baseUrl + "/app";
        }
        
        // A minVersionCode above 6 marks the update as required; the flag is saved even when no
        // dialog follows.
        boolean isForceUpdate = minSupported > 6;
        prefs.edit()
            .putLong("updateCheck", System.currentTimeMillis())
            .putBoolean("updateRequired", isForceUpdate)
            .apply();

        // With versionCode 9 previously skipped, a non-forced automatic check shows nothing; a
        // forced or manual check still shows it.
        if (versionCode > 6
            && (isForceUpdate || prefs.getInt("updateSkipped", 0) != versionCode
                || manualCheck)) {
            activity.runOnUiThread(new UpdateDialog(activity, versionName, notes, isForceUpdate,
                updateUrl, prefs, versionCode));
        }
    } catch (Exception ignored) {
    } finally {
        // Runs on every path, including the early return on a non-200 status.
        if (conn != null) conn.disconnect();
    }
}
}
