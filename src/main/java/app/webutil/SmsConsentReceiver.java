package app.webutil;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import ir.dorrarel.app.MainActivity;

/** Receives the SMS user-consent broadcast and starts its consent screen for request 14. */
public final class SmsConsentReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public SmsConsentReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a successful consent request carries the consent intent.
        Intent consent = intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT);
        if (consent == null) return;
        // The result returns to onActivityResult as request 14.
        try {
            // If no activity can show the consent screen, the message is dropped without notice.
            activity.startActivityForResult(consent, 14);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
