// Stand-in for Google Play services' SmsRetrieverClient: it only counts the consent requests, as
// there is no Play services process here to listen for an SMS.
package com.google.android.gms.auth.api.phone;

public final class SmsRetrieverClient {
    public static int consentRequests;

    /**
     * Only counts; Play services would start listening.
     */
    public void startSmsUserConsent(String senderPhoneNumber) {
        consentRequests++;
    }
}
