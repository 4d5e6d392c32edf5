package app.fees;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import b.c.b.a.a.b_2;
import b.c.b.a.a.d_2;
import b.c.b.a.a.e;
import b.c.b.a.a.f;
import b.c.b.a.a.i;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Calendar;

import me.zalbevex.amazonfeecalculator.MainActivity;
import me.zalbevex.amazonfeecalculator.R;

public class AdController extends AdSlotCache {
    public AdEventListener listener;
    public d_2 request;
    public boolean consentGiven;
    public e adSize;

    /**
     * Consent defaults to true when the preference was never stored.
     */
    public final void buildRequest(final Context ctx) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        this.consentGiven = preferences.getBoolean(ctx.getString(R.string.pref_ad_consent), true);
        final d_2.a_2 builder = new d_2.a_2();
        if ("".equalsIgnoreCase(ctx.getString(R.string.test_flavor))) {
            builder.a.d.add("B3EEABB8EE11C2BE770B684D95219ECB");
        }
        builder.a.d.add("1D88B0988BB86CE3139CAB57C33ACE09");
        // Tell the Google Mobile Ads SDK whether or not the user has provided consent.
        synchronized (AppState.class) {
            if (!this.consentGiven || !AppState.enabled) {
                final Bundle extras = new Bundle();
                extras.putString("npa", "1");

                builder.a(AdMobAdapter.class, extras);
            } else {
                builder.a.o = 0;
                for (final String dev: AppState.history) {
                    builder.a.a.add(dev);
                }
            }
        }
        request = new d_2(builder, null);
    }

    public void pause() {
    }

    /**
     * Does nothing for -1, for an empty slot, or before buildRequest has set request.
     */
    public void resume(final int slot) {
        if (slot != -1 && this.request != null) {
            final Object ad = this.getAd(slot);
            if (ad != null) {
                // 0: banner, 1: interstitial
                switch (this.getType(slot)) {
                case 0:
                    ((f)ad).a(this.request);
                    break;
                case 1:
                    ((i)ad).a(this.request);
                    break;
                }
            }
        }
    }

    @Override
    public int allocate(final int type) {
        // Returns -1 without reserving an id once the context has been released.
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
            final f ad = new f(ctx);
            if (slot != -1)
                this.slots.get(slot).ad = ad;
            ad.setAdSize(adSize);
            ad.setAdUnitId("".equalsIgnoreCase(this.getContext().getString(R.string.test_flavor))? "ca-app-pub-3940256099942544/6300978111" : this.getContext().getString(R.string.banner_ad_unit_id));
            ad.setId(R.id.adView);
            ad.setAdListener(new b_2() {
                @Override
                public void a(final int errorCode) {
                }

                @Override
                public void d() {
                }

                @Override
                public void e() {
                }
            });
        } else if (type == 1)  {
            final i ad = new i(ctx.getApplicationContext());
            if (slot != -1)
                this.slots.get(slot).ad = ad;
            ad.a("".equalsIgnoreCase(this.getContext().getString(R.string.test_flavor))? "ca-app-pub-3940256099942544/8691691433" : this.getContext().getString(R.string.interstitial_ad_unit_id));
            ad.a(new b_2() {
                @Override
                public void a() {
                    if (AdController.this.getType(slot) == 1) {
                        AdController.this.slots.get(slot).loadedAt = Calendar.getInstance().getTimeInMillis();
                    } else if (slot != -1) {
                        final Slot s = AdController.this.slots.get(slot);
                        if (s != null) {
                            s.loadedAt = Calendar.getInstance().getTimeInMillis();
                        }
                    }
                    // The ad is reloaded only after buildRequest has run.
                    if (AdController.this.request != null) {
                        ad.a(AdController.this.request);
                    }
                }

                @Override
                public void c() {
                    // The listener must be a MainActivity.AdEventHandler, or this cast throws
                    // ClassCastException.
                    if (AdController.this.listener != null) {
                        ((MainActivity.AdEventHandler)AdController.this.listener).onInterstitialEvent(slot);
                    }
                }

                @Override
                public void d() {
                }

                @Override
                public void e() {
                }

                @Override
                public void a(final int errorCode) {
                }
            });
        }
        return slot;
    }

    /**
     * Always detaches the ad's listener. Only when release is true is the slot dropped from both
     * slots and slotIds, and its id is never reused.
     */
    public final void release(final int slot, final boolean release) {
        if (this.getType(slot) == 0) {
            final f ad = (f)this.getAd(slot);
            if (ad != null) {
                ad.setAdListener(null);
                ad.a();
            }
        } else if (this.getType(slot) == 1) {
            final i ad = (i)this.getAd(slot);
            if (ad != null) {
                ad.a((b_2)null);
            }
        }
        if (release && slot != -1) {
            this.slots.delete(slot);
            // Boxing the id makes this remove the value itself, not the element at that index.
            this.slotIds.remove(Integer.valueOf(slot));
        }
    }

    public AdController(final Context ctx, final AdEventListener listener) {
        super(ctx);
        this.listener = listener;
        this.adSize = e.m;
    }
}
