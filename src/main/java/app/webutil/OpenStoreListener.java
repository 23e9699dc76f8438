/*
 * Dialog button handler that opens its URL with an ACTION_VIEW intent and, when finishAfter is
 * set, finishes the activity.
 */
package app.webutil;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class OpenStoreListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String url;
    public final boolean finishAfter;
    
    public OpenStoreListener(Activity activity, final String url, final boolean finishAfter) {
        this.activity = activity;
        this.url = url;
        this.finishAfter = finishAfter;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
		try {
			// A failure to start the intent is swallowed, so finishAfter still applies.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception ignored) {}
		if (finishAfter) activity.finish();
	}
}
