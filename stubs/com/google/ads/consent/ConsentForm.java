// Stand-in for the consent library's consent form: nothing is fetched or drawn; loading tells
// the listener at once, and only a test's close(...) answers a shown form.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public final class ConsentForm {
    public final Context context;
    public final URL privacyUrl;
    public final ConsentFormListener listener;
    /** Set by the builder's b() and c(); what they stand for is not modelled. */
    public final boolean optionB;
    public final boolean optionC;
    public boolean loaded;
    public boolean shown;

    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.privacyUrl = builder.privacyUrl;
        this.listener = builder.listener;
        this.optionB = builder.optionB;
        this.optionC = builder.optionC;
    }

    /** Load: marks the form loaded and tells the listener. */
    public void a() {
        loaded = true;
        if (listener != null) {
            listener.a();
        }
    }

    /** Show: a form that has not loaded reports an error instead. */
    public void b() {
        if (!loaded) {
            if (listener != null) {
                listener.a("Consent form is not loaded");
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
            listener.a(status, userPrefersAdFree);
        }
    }

    public static final class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean optionB;
        private boolean optionC;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        /** Sets the listener. */
        public Builder a(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder b() {
            this.optionB = true;
            return this;
        }

        public Builder c() {
            this.optionC = true;
            return this;
        }

        /** Builds the form. */
        public ConsentForm a() {
            return new ConsentForm(this);
        }
    }
}
