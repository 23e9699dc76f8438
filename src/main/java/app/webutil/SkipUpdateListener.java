/*
 * Dialog button handler that records a version code as skipped in shared preferences.
 */
package app.webutil;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class SkipUpdateListener implements DialogInterface.OnClickListener {
    public final SharedPreferences prefs;
    public final int versionCode;
    
    public SkipUpdateListener(SharedPreferences prefs, final int versionCode) {
        this.prefs = prefs;
        this.versionCode = versionCode;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
		// UpdateChecker reads this key and stops showing the dialog for this same versionCode
		// unless the update is forced or checked manually.
		prefs.edit().putInt("updateSkipped", versionCode).apply();
    }
    
}
