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
    public static ConsentInformation a(Context context) {
        return INSTANCE;
    }

    /** Answers the listener at once with the stored status. */
    public void a(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.a(status);
    }

    /** Whether the user is in the EEA. */
    public boolean e() {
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
