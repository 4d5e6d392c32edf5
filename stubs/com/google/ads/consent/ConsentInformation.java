// Stand-in for the consent library's consent information: no server is asked, so the status
// stays UNKNOWN and the user is outside the EEA unless a test sets them.
package com.google.ads.consent;

import android.content.Context;

public final class ConsentInformation {
    private static final ConsentInformation INSTANCE = new ConsentInformation();

    private volatile ConsentStatus status = ConsentStatus.UNKNOWN;
    private volatile boolean inEea;

    private ConsentInformation() {
    }

    /** The one instance. */
    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    /** Answers the listener at once with the stored status. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(status);
    }

    /** Whether the user is in the EEA (a real server also answers true when unsure). */
    public boolean isRequestLocationInEeaOrUnknown() {
        return inEea;
    }

    /** For tests. */
    public void setConsentStatus(ConsentStatus status) {
        this.status = status;
    }

    /** For tests. */
    public void setInEea(boolean inEea) {
        this.inEea = inEea;
    }
}
