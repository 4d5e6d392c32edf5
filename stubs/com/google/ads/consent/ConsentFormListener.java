// Stand-in for the consent library's consent form listener: every callback is empty, callers
// override what they need.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /** The form has loaded. */
    public void a() {
    }

    /** The form was closed with this status. */
    public void a(ConsentStatus status, Boolean userPrefersAdFree) {
    }

    /** The form failed with this reason. */
    public void a(String reason) {
    }

    public void b() {
    }
}
