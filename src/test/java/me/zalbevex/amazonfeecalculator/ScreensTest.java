/*
 * Robolectric tests drive MainActivity, SettingsActivity and LegaleseActivity through menu clicks,
 * lifecycle steps and intents, then check what they leave behind in shared preferences, in the
 * consent and analytics objects, in the logged events and in the banner ad. Consent state lives in
 * one shared ConsentInformation instance and MobileAds.initialised is a static flag, so reset()
 * must restore them before every test or one test's choices would leak into the next. Small
 * helpers build a fully set-up activity, read boolean preferences and list logged item ids in
 * order.
 */
package me.zalbevex.amazonfeecalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.fees.AdController;
import app.fees.FeeBase;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * getInstance ignores the context and hands back the single instance, so statuses set here are
     * the ones every activity in the test sees.
     */
    private final ConsentInformation consent = ConsentInformation.getInstance(app);
    private final FirebaseAnalytics fa = FirebaseAnalytics.getInstance(app);

    @Before
    public void reset() {
        // Each test starts with no consent answer, outside the EEA, analytics collecting with no
        // logged data, and ads not yet initialised.
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        consent.setInEea(false);
        fa.setAnalyticsCollectionEnabled(true);
        fa.resetAnalyticsData();
        MobileAds.initialised = false;
    }

    private MainActivity main() {
        // setup() takes the activity through create, start and resume, so menus, preferences and
        // the banner are as a user would first see them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private boolean pref(int key) {
        // A missing key reads as false, so tests that need to tell "stored false" from "absent"
        // call contains() or use a true default instead.
        return prefs().getBoolean(app.getString(key), false);
    }

    private List<String> loggedItems() {
        List<String> ids = new ArrayList<>();
        // Only select-content events count, and their item ids keep logging order, so a test can
        // compare the exact sequence of menu clicks.
        for (FirebaseAnalytics.LoggedEvent e : fa.events)
            if (e.name.equals(FirebaseAnalytics.Event.SELECT_CONTENT))
                ids.add(e.params.getString(FirebaseAnalytics.Param.ITEM_ID));
        return ids;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    // about, feedback, privacy, credits: shared by both screens' menus
    private void checkCommonMenu(Activity a) {
        ShadowActivity s = shadowOf(a);
        // The about item opens a dialog rather than an activity, so it is read from the latest
        // dialog and leaves the started-activity queue untouched.
        s.clickMenuItem(R.id.action_about);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Fee Calculator v1.6", text(d, androidx.appcompat.R.id.alertTitle));
        assertEquals(a.getString(R.string.copyright), text(d, android.R.id.message));
        s.clickMenuItem(R.id.action_feedback);
        Intent i = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(a.getString(R.string.feedback_survey_url), i.getDataString());
        // Privacy and credits both open LegaleseActivity, told apart only by the data URI path
        // legal/privacy or legal/credits; each click's intent is taken right after it, so order
        // matters.
        for (String page : new String[]{"privacy", "credits"}) {
            s.clickMenuItem(page.equals("privacy") ? R.id.action_privacy : R.id.action_credits);
            i = s.getNextStartedActivity();
            assertEquals(LegaleseActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(Arrays.asList("legal", page), i.getData().getPathSegments());
        }
        // Three intents were consumed above, so an empty queue here proves the four clicks started
        // nothing more.
        assertNull(s.getNextStartedActivity());
    }

    @Test
    public void mainMenuOpensScreensRecalculatesAndLogs() {
        MainActivity a = main();
        ShadowActivity s = shadowOf(a);
        s.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        checkCommonMenu(a);
        // Once Start.finishCalculation has run, a pending task must exist, and the calculate item
        // must swap it for a new task instance rather than keep the old one.
        Start.finishCalculation(a);
        MainActivity.FeeCalcTask old = a.pendingCalc;
        assertNotNull(old);
        s.clickMenuItem(R.id.action_calculate);
        assertNotNull(a.pendingCalc);
        assertNotSame(old, a.pendingCalc);
        // Settings comes first because it was clicked before the shared items; calculate adds no
        // entry to this list.
        assertEquals(Arrays.asList("settings", "about", "feedback", "privacy", "credits"), loggedItems());
    }

    @Test
    public void settingsMenuOpensScreensAndLogs() {
        checkCommonMenu(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertEquals(Arrays.asList("about", "feedback", "privacy", "credits"), loggedItems());
    }

    @Test
    public void settingsShowPreferencesAndDefaultsApplyOnce() {
        // The first start writes the defaults: red negatives on, parentheses off, and the marker
        // in the "_has_set_default_values" file.
        main();
        assertTrue(pref(R.string.pref_red_negative));
        assertFalse(prefs().getBoolean(app.getString(R.string.pref_parentheses), true));
        assertTrue(app.getSharedPreferences("_has_set_default_values", 0).getBoolean("_has_set_default_values", false));
        prefs().edit().putBoolean(app.getString(R.string.pref_parentheses), true)
                .remove(app.getString(R.string.pref_red_negative)).commit();
        // A second start must not write the defaults again: the user's parentheses choice stays
        // true and the removed red-negative key stays absent.
        main();
        assertTrue(pref(R.string.pref_parentheses));
        assertFalse(prefs().contains(app.getString(R.string.pref_red_negative)));

        // After recreate() there must still be exactly one fragment, so the settings fragment is
        // not added a second time on recreation.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        assertEquals(1, s.getSupportFragmentManager().getFragments().size());
        FeeBase f = (FeeBase) s.getSupportFragmentManager().findFragmentByTag("settings_fragment");
        for (int key : new int[]{R.string.pref_parentheses, R.string.pref_red_negative,
                R.string.pref_ad_consent, R.string.pref_analytics_consent})
            assertNotNull(f.findPreference(s.getString(key)));
    }

    @Test
    public void legalPagesRenderTheirAssetAndBadLinksClose() {
        MainActivity m = main();
        // The two intents come from MainActivity itself, so the same intents the menu sends are
        // the ones rendered here.
        Intent[] intents = {m.privacyIntent, m.creditsIntent};
        int[] titles = {R.string.legalese_privacy, R.string.legalese_credits};
        String[] texts = {"does not save them or send them anywhere", "Gson, Apache License 2.0"};
        for (int n = 0; n < 2; n++) {
            LegaleseActivity l = Robolectric.buildActivity(LegaleseActivity.class, intents[n]).setup().get();
            assertFalse(l.isFinishing());
            assertEquals(l.getString(titles[n]), l.getTitle().toString());
            String shown = ((TextView) l.findViewById(R.id.content)).getText().toString();
            // The shown text opens with the first word of the page title and contains a phrase
            // from that page's body.
            assertTrue(shown.startsWith(l.getString(titles[n]).split(" ")[0]));
            assertTrue(shown.contains(texts[n]));
        }
        // A wrong page name under legal, or a page without the legal segment, makes the activity
        // finish at once instead of showing anything.
        for (String link : new String[]{"view://x/legal/other", "view://x/privacy"}) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            assertTrue(link, Robolectric.buildActivity(LegaleseActivity.class, i).setup().get().isFinishing());
        }
    }

    @Test
    public void consentUpdateAndFormStoreConsentAndApplyIt() throws Exception {
        // Outside the EEA no form is needed: ad setup starts straight away and a non-personalised
        // answer is stored as both consents off with analytics disabled.
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        assertNotNull(main().adsInitTask);
        assertFalse(pref(R.string.pref_ad_consent));
        assertFalse(pref(R.string.pref_analytics_consent));
        assertFalse(fa.collectionEnabled);
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        // A personalised answer outside the EEA builds a form but never shows it, and stores both
        // consents as on.
        assertFalse(main().consentForm.shown);
        assertTrue(pref(R.string.pref_ad_consent));
        assertTrue(pref(R.string.pref_analytics_consent));

        consent.setInEea(true);
        MainActivity a = main();
        // Inside the EEA the form is shown and waits until a test closes it.
        assertTrue(a.consentForm.shown);
        fa.logEvent("before", null);
        a.consentForm.close(ConsentStatus.NON_PERSONALIZED, false);
        assertFalse(pref(R.string.pref_ad_consent));
        assertFalse(pref(R.string.pref_analytics_consent));
        assertTrue(app.getSharedPreferences(app.getString(R.string.main_prefs), 0)
                .getBoolean(app.getString(R.string.pref_asked_consent), false));
        assertFalse(fa.collectionEnabled);
        // No logged event remains after the refusal, not even the one logged just before the form
        // closed.
        assertTrue(fa.events.isEmpty());
        // get() waits for the ads set-up task, after which ads are initialised even though only
        // non-personalised ads were allowed.
        a.adsInitTask.get();
        assertTrue(MobileAds.initialised);

        // once asked, later starts skip the form and apply the stored choice
        fa.setAnalyticsCollectionEnabled(true);
        assertNull(main().consentForm);
        // Collection was switched back on just above, so false here shows the start itself applied
        // the stored refusal.
        assertFalse(fa.collectionEnabled);
    }

    @Test
    public void bannerFollowsLifecycleAndIsReleasedOnDestroy() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The controller and slot are kept in locals because destroy clears a.adManager.
        AdController ads = a.adManager;
        int slot = a.adId;
        AdView banner = (AdView) ads.getAd(slot);
        ViewGroup box = a.findViewById(R.id.ad_container);
        // The banner for the activity's slot is the container's only child and has already been
        // given a request.
        assertEquals(1, box.getChildCount());
        assertSame(banner, box.getChildAt(0));
        assertNotNull(banner.request);
        // Pause and resume of the activity are passed on to the banner.
        c.pause();
        assertTrue(banner.paused);
        c.resume();
        assertFalse(banner.paused);
        c.pause().stop().destroy();
        // Destroy releases everything: the activity drops its controller, the banner is destroyed
        // and removed from the container, and the slot is freed with no ids left.
        assertNull(a.adManager);
        assertTrue(banner.destroyed);
        assertEquals(0, box.getChildCount());
        assertNull(ads.getAd(slot));
        assertTrue(ads.slotIds.isEmpty());
    }
}
