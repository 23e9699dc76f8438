/*
 * Builds and shows the update alert on the UI thread. A required update makes the dialog
 * non-cancelable, hides the Later button, and finishes the activity after the store link is
 * opened.
 */
package app.webutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import ir.dorrarel.app.R;

public final class UpdateDialog implements Runnable {
    public final Activity activity;
    public final String versionName;
    public final String notes;
    public final boolean required;
    public final String url;
    public final SharedPreferences prefs;
    public final int versionCode;
    
    public UpdateDialog(Activity activity, final String versionName, final String notes, final boolean required, final String url, SharedPreferences prefs, final int versionCode) {
        this.activity = activity;
        this.versionName = versionName;
        this.notes = notes;
        this.required = required;
        this.url = url;
        this.prefs = prefs;
        this.versionCode = versionCode;
    }

    @Override
    public void run() {
		// The dialog is posted from another thread, so the activity may already be gone; showing
		// it then would fail.
		if (activity.isFinishing() || activity.isDestroyed()) return;
		// Message is the formatted version line, then the notes if any, then the required notice,
		// each separated by a blank line.
		String msg = activity.getString(R.string.update_text, versionName) + (notes.isEmpty() ? "" : "\n\n" + notes) + (required ? "\n\n" + activity.getString(R.string.update_required) : "");
		AlertDialog.Builder d = new AlertDialog.Builder(activity)
			.setTitle(R.string.update_title)
			.setMessage(msg)
			.setCancelable(!required)
			.setPositiveButton(R.string.update_get, new OpenStoreListener(activity, url, required));
		// Only optional updates get Later, which records this versionCode as skipped.
		if (!required) d.setNegativeButton(R.string.update_later, new SkipUpdateListener(prefs, versionCode));
		d.show();
	}
}
