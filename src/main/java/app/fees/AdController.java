/*
 * Creates, loads and disposes of banner (type 0) and interstitial (type 1) ads kept in AdSlotCache
 * slots. buildRequest turns the consent preference and the AppState settings into one AdRequest
 * that every later load reuses, so it must run first: until then, resume and interstitial reloads
 * do nothing. allocate takes a slot id from the superclass and attaches a new ad of the requested
 * type. resume loads the shared request into that ad, and release detaches listeners and can drop
 * the slot.
 */
package app.fees;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

import me.zalbevex.amazonfeecalculator.MainActivity;
import me.zalbevex.amazonfeecalculator.R;

public class AdController extends AdSlotCache {
    public AdEventListener listener;
    public AdRequest request;
    public boolean consentGiven;
    /**
     * Read only when a banner is allocated, so change it before allocate to affect a new banner.
     */
    public AdSize adSize;

    public final void buildRequest(final Context ctx) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Consent counts as given when the preference has never been written.
        this.consentGiven = preferences.getBoolean(ctx.getString(R.string.pref_ad_consent), true);
        final AdRequest.Builder builder = new AdRequest.Builder();
        if ("".equalsIgnoreCase(ctx.getString(R.string.test_flavor))) {
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        }
        builder.addTestDevice("1D681C16C5514ABD63A9CE75FFC35F40");
        // Tell the Google Mobile Ads SDK whether or not the user has provided consent.
        synchronized (AppState.class) {
            // Missing consent, or AppState.personalizedAds being false, yields a non-personalized
            // request flagged by the npa extra. Only personalized requests carry the AppState
            // keywords, which are read under the AppState class lock.
            if (!this.consentGiven || !AppState.personalizedAds) {
                final Bundle extras = new Bundle();
                extras.putString("npa", "1");

                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            } else {
                builder.tagForChildDirectedTreatment(false);
                for (final String keyword: AppState.adKeywords) {
                    builder.addKeyword(keyword);
                }
            }
        }
        request = builder.build();
    }

    public void pause() {
    }

    /**
     * Does nothing for slot -1, before buildRequest has run, for an unknown slot or one without an
     * ad, or for a type other than 0 or 1.
     */
    public void resume(final int slot) {
        if (slot != -1 && this.request != null) {
            final Object ad = this.getAd(slot);
            if (ad != null) {
                // 0: banner, 1: interstitial
                switch (this.getType(slot)) {
                case 0:
                    ((AdView)ad).loadAd(this.request);
                    break;
                case 1:
                    ((InterstitialAd)ad).loadAd(this.request);
                    break;
                }
            }
        }
    }

    @Override
    public int allocate(final int type) {
        // The context is held weakly; once it has been collected this returns -1 before any slot
        // id is used up.
        final Context ctx = this.getContext();
        if (ctx == null) {
            return -1;
        }
        final int slot = super.allocate(type);
        if (slot == -1) {
            return -1;
        }
        // 0: banner, 1: interstitial
        if (type == 0) {
            final AdView ad = new AdView(ctx);
            if (slot != -1)
                this.slots.get(slot).ad = ad;
            ad.setAdSize(adSize);
            ad.setAdUnitId("".equalsIgnoreCase(this.getContext().getString(R.string.test_flavor))? "ca-app-pub-3940256099942544/6300978111" : this.getContext().getString(R.string.banner_ad_unit_id));
            ad.setId(R.id.adView);
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(final int errorCode) {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClicked() {
                }
            });
        } else if (type == 1)  {
            // Interstitials use the application context, while banners use the context passed in.
            final InterstitialAd ad = new InterstitialAd(ctx.getApplicationContext());
            if (slot != -1)
                this.slots.get(slot).ad = ad;
            ad.setAdUnitId("".equalsIgnoreCase(this.getContext().getString(R.string.test_flavor))? "ca-app-pub-3940256099942544/8691691433" : this.getContext().getString(R.string.interstitial_ad_unit_id));
            ad.setAdListener(new AdListener() {
                // On close, the slot's closedAt gets the current time in milliseconds, and the
                // next interstitial is loaded with the current request if one exists.
                @Override
                public void onAdClosed() {
                    if (AdController.this.getType(slot) == 1) {
                        AdController.this.slots.get(slot).closedAt = Calendar.getInstance().getTimeInMillis();
                    } else if (slot != -1) {
                        final Slot s = AdController.this.slots.get(slot);
                        if (s != null) {
                            s.closedAt = Calendar.getInstance().getTimeInMillis();
                        }
                    }
                    if (AdController.this.request != null) {
                        ad.loadAd(AdController.this.request);
                    }
                }

                @Override
                public void onAdOpened() {
                    // The listener is cast to MainActivity.AdEventHandler, so any other listener
                    // type fails here; with no listener, the opening goes unreported.
                    if (AdController.this.listener != null) {
                        ((MainActivity.AdEventHandler)AdController.this.listener).onInterstitialEvent(slot);
                    }
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdFailedToLoad(final int errorCode) {
                }
            });
        }
        return slot;
    }

    /**
     * Banners lose their listener and are destroyed, while interstitials only lose their listener.
     * The slot leaves slots and slotIds only when release is true; otherwise the ad object stays
     * in it.
     */
    public final void release(final int slot, final boolean release) {
        if (this.getType(slot) == 0) {
            final AdView ad = (AdView)this.getAd(slot);
            if (ad != null) {
                ad.setAdListener(null);
                ad.destroy();
            }
        } else if (this.getType(slot) == 1) {
            final InterstitialAd ad = (InterstitialAd)this.getAd(slot);
            if (ad != null) {
                ad.setAdListener(null);
            }
        }
        if (release && slot != -1) {
            this.slots.delete(slot);
            // Boxing picks List.remove(Object), which removes the entry equal to the id rather
            // than the element at that index.
            this.slotIds.remove(Integer.valueOf(slot));
        }
    }

    public AdController(final Context ctx, final AdEventListener listener) {
        super(ctx);
        this.listener = listener;
        this.adSize = AdSize.SMART_BANNER;
    }
}
