// Stand-in for the consent library's consent form: nothing is fetched or drawn; loading tells
// the listener at once, and only a test's close(...) answers a shown form.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public final class ConsentForm {
    public final Context context;
    public final URL privacyUrl;
    public final ConsentFormListener listener;
    /** Which answers the form offers; the stand-in shows nothing, so they change nothing. */
    public final boolean personalizedAdsOption;
    public final boolean nonPersonalizedAdsOption;
    public boolean loaded;
    public boolean shown;

    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.privacyUrl = builder.privacyUrl;
        this.listener = builder.listener;
        this.personalizedAdsOption = builder.personalizedAdsOption;
        this.nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
    }

    /** Marks the form loaded and tells the listener. */
    public void load() {
        loaded = true;
        if (listener != null) {
            listener.onConsentFormLoaded();
        }
    }

    /** A form that has not loaded reports an error instead. */
    public void show() {
        if (!loaded) {
            if (listener != null) {
                listener.onConsentFormError("Consent form is not loaded");
            }
            return;
        }
        shown = true;
    }

    /** For tests: closes a shown form with the chosen answer; does nothing otherwise. */
    public void close(ConsentStatus status, Boolean userPrefersAdFree) {
        if (!shown) {
            return;
        }
        shown = false;
        if (listener != null) {
            listener.onConsentFormClosed(status, userPrefersAdFree);
        }
    }

    public static final class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            this.personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            this.nonPersonalizedAdsOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
