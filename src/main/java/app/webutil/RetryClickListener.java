/*
 * Turns a click on the retry button into MainActivity.retryConnection, which reloads the last own
 * page or shows the no-network card.
 */
package app.webutil;

import android.view.View;

import ir.dorrarel.app.MainActivity;

public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.retryConnection();
    }
}
