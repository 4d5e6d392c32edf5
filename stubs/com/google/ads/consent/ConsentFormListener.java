// Stand-in for the consent library's consent form listener: every callback is empty, callers
// override what they need.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }

    public void onConsentFormOpened() {
    }
}
