// Stand-in for the consent library's listener for consent information updates.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    /** The update succeeded with this status. */
    void onConsentInfoUpdated(ConsentStatus status);

    /** The update failed with this reason. */
    void onFailedToUpdateConsentInfo(String reason);
}
