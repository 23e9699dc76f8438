/*
 * Passes network gains and losses from ConnectivityManager to MainActivity.notifyNetworkState.
 * Each callback body runs through runOnUiThread, so the activity's views and WebView are touched
 * only on the UI thread.
 */
package app.webutil;

import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;

import ir.dorrarel.app.MainActivity;

/** Tells the page about network changes and retries a no-network card when the network is back. */
public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public ConnectivityCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        activity.runOnUiThread(() -> {
            MainActivity.notifyNetworkState(activity, true);
            // A regained network retries only when the visible card shows reason 1, the no-network
            // case. Cards for a failed load or a certificate error stay up.
            if (activity.offlineReason == 1 && activity.offlineView.getVisibility() == View.VISIBLE) {
                activity.retryConnection();
            }
        });
    }

    @Override
    public void onLost(Network network) {
        activity.runOnUiThread(() -> MainActivity.notifyNetworkState(activity, false));
    }
}
