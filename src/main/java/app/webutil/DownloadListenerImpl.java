/*
 * Hands each WebView download to MainActivity.startDownload and drops the content length.
 * BridgeTest shows the request is then queued with the page's cookie and user agent.
 */
package app.webutil;

import android.webkit.DownloadListener;

import ir.dorrarel.app.MainActivity;

public final class DownloadListenerImpl implements DownloadListener {
    public final MainActivity activity;

    public DownloadListenerImpl(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimeType, long contentLength) {
        activity.startDownload(url, userAgent, contentDisposition, mimeType);
    }
}
