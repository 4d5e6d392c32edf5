/*
 * Runs a seller fee calculator screen. onCreate loads a fee table from the fees.json asset, fills
 * the region, subscription, size-tier and category spinners, and wires every text field, spinner
 * and checkbox to triggerRecalculate. recalculate copies the form into a FeeInput and starts a
 * FeeCalcTask. That task calls Util.calculateFee for the per-item, closing, referral and
 * fulfillment fees, searches for break-even and target prices, and writes a FeeResult into the
 * results table. The task writes named values into the static Reference.NamedReference.entries map
 * before its lookups, and onCreate and onDestroy clear that map. Ad banners, consent gathering and
 * analytics are set up alongside and follow the activity lifecycle.
 */
package me.zalbevex.amazonfeecalculator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import app.fees.AdController;
import app.fees.AdEventListener;
import app.fees.Category;
import app.fees.FeeConfig;
import app.fees.FeeSchedule;
import app.fees.Literal;
import app.fees.MaximumLimits;
import app.fees.PackageDimensions;
import app.fees.PlatformTable;
import app.fees.Reference;
import app.fees.ShippingTierClickListener;
import app.fees.UnitPrice;

import shape.Util;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Fee table parsed from the fees.json asset. It stays null when loading fails, and each lookup
     * through it checks for null before calling findPlatform.
     */
    public PlatformTable feeSchedule;
    /**
     * Owns the ad slots. It is created only when adsEnabled is true, and every lifecycle method
     * checks it for null before use. onDestroy releases its slots and then nulls it.
     */
    public AdController adManager;
    /**
     * Intents built once in onCreate and started from the options menu. onDestroy nulls all four.
     */
    public Intent settingsIntent;
    public Intent feedbackIntent;
    public Intent privacyIntent;
    public Intent creditsIntent;
    /**
     * Display names of each region's shipping methods. The region listener puts the adapter
     * matching the selected code into the shipping spinner. A code without an adapter here leaves
     * the spinner's previous list in place.
     */
    public ArrayAdapter<String> usShippingAdapter;
    public ArrayAdapter<String> caShippingAdapter;
    public ArrayAdapter<String> ukShippingAdapter;
    public ArrayAdapter<String> deShippingAdapter;
    public ArrayAdapter<String> esShippingAdapter;
    public ArrayAdapter<String> frShippingAdapter;
    /**
     * Size-tier helper dialog. recalculate builds a new one on every run for the selected region.
     * The calculator button shows it only when it exists and is not already on screen.
     */
    public AlertDialog tierDialog;
    /**
     * Background MobileAds initialization started by applyConsent. onDestroy cancels it if it is
     * still running.
     */
    public AdsInitTask adsInitTask;
    /**
     * Consent form, built only while the consent question is still open. Its load callback reads
     * this field, so once onDestroy has nulled it, the form is no longer shown.
     */
    public ConsentForm consentForm;
    /**
     * Starts true. When false, onCreate builds no AdController, adManager stays null, and every ad
     * call in the lifecycle methods is skipped.
     */
    public boolean adsEnabled = true;
    /**
     * The last About dialog shown, kept so onPause can dismiss it.
     */
    public Dialog activeDialog;
    /**
     * Slot id returned by AdController.allocate for the main banner. It is -1 until allocated, and
     * applyConsent and onDestroy pass it back to the controller.
     */
    public int adId = -1;
    /**
     * Item dimensions, zero until assigned. recalculate copies them into FeeInput only when FBA is
     * enabled.
     */
    public BigDecimal itemLength = BigDecimal.ZERO;
    public BigDecimal itemWidth = BigDecimal.ZERO;
    public BigDecimal itemHeight = BigDecimal.ZERO;
    /**
     * The newest calculation task. recalculate cancels it before starting the next one, and
     * onPause cancels and clears it, so only one task at a time can write results.
     */
    public FeeCalcTask pendingCalc;

    /**
     * An ad listener that is also told of interstitial events; AdController casts to it.
     */
    public interface AdEventHandler extends AdEventListener {
        void onInterstitialEvent(int slot);
    }

    /**
     * Scrolls the portrait scroll view so the top of the results container is at the top of the
     * screen. findViewById returns null when the current layout has no portrait_scrollview, and
     * then nothing scrolls.
     */
    private void scrollToResults() {
        View results = findViewById(R.id.results_container);
        View scroller = findViewById(R.id.portrait_scrollview);
        if (scroller != null)
            scroller.scrollTo(0, results.getTop());
    }

    /**
     * Builds the screen in this order: one-time setup, layout, fee table, intents, listeners,
     * adapters, initial categories, ad banner, then consent. The region listener reads the
     * shipping adapter fields only when it is called, and by then the code below has assigned
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null only on a fresh launch, not when the activity is recreated
        // after a configuration change. The block below therefore runs once per launch.
        boolean firstRun = savedInstanceState == null;
        CheckBox fbaCheck, fbaLithium, fbaDangerous;
        Spinner sizeTier, prodCategory, region, shippingMethod, weightUnit, usWeightUnit, subscriptionTier;
        EditText salesPriceEdit, shippingPriceEdit, shippingCostEdit, acquisitionCostEdit, weightEdit, desiredProfitEdit;
        String[] regionValues;
        ArrayAdapter<String> adapter;

        if (firstRun) {
            String defaultPrefsName = android.preference.PreferenceManager.getDefaultSharedPreferencesName(this);
            // Empties the static named-value map, so values left by an earlier instance in the
            // same process don't reach the first calculation.
            Reference.NamedReference.entries.clear();
            // The one-time flag lives in its own preferences file. The preference XML is inflated
            // against the default preferences file only until this flag has been stored once, and
            // later launches skip it.
            SharedPreferences internalPrefs = getSharedPreferences("_has_set_default_values", 0);
            if (!internalPrefs.getBoolean("_has_set_default_values", false)){
                PreferenceManager manager = new PreferenceManager(this);
                manager.setSharedPreferencesName(defaultPrefsName);
                manager.setSharedPreferencesMode(0);
                manager.inflateFromResource(this, R.xml.preferences, null);
                internalPrefs.edit().putBoolean("_has_set_default_values", true).apply();
            }
        }

        setContentView(R.layout.activity_main);
        // Same test as firstRun. It is copied into willLoadAd, so the ads SDK is initialized only
        // on a fresh launch and not on recreation.
        boolean freshStart = savedInstanceState == null;

        // If the asset is missing or cannot be parsed, a toast is shown and feeSchedule stays
        // null. The screen still builds, but recalculate starts no task because it finds no
        // platform.
        try {
            InputStream io = getAssets().open("fees.json");
            feeSchedule = new PlatformTable(new InputStreamReader(io));
        } catch (Exception e) {
            Context ctx = getApplicationContext();
            String msg = getString(R.string.init_error);
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
        }

        // An explicit class with CATEGORY_PREFERENCE, started by the settings menu item.
        settingsIntent = new Intent(Intent.ACTION_VIEW);
        settingsIntent.setClass(getApplicationContext(), SettingsActivity.class);
        settingsIntent.addCategory(Intent.CATEGORY_PREFERENCE);

        // Opens the survey URL from resources in whichever app handles it.
        feedbackIntent = new Intent(Intent.ACTION_VIEW);
        feedbackIntent.setData(Uri.parse(getString(R.string.feedback_survey_url)));

        privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "view://%s/legal/%s",
                "amazonfeecalculator.example", "privacy")));
        privacyIntent.setClass(getApplicationContext(), LegaleseActivity.class);

        creditsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "view://%s/legal/%s",
                "amazonfeecalculator.example", "credits")));
        creditsIntent.setClass(getApplicationContext(), LegaleseActivity.class);

        // find views
        fbaCheck = (CheckBox) findViewById(R.id.fba_enabled);
        fbaDangerous = (CheckBox) findViewById(R.id.fba_dangerous);
        fbaLithium = (CheckBox) findViewById(R.id.fba_lithium);
        region = (Spinner) findViewById(R.id.amzn_regions_spinner);
        prodCategory = (Spinner) findViewById(R.id.product_category_spinner);
        shippingMethod = (Spinner) findViewById(R.id.shipping_method_spinner);
        regionValues = getResources().getStringArray(R.array.regions_values);
        usWeightUnit = (Spinner) findViewById(R.id.item_weight_us_unit);
        weightUnit = (Spinner) findViewById(R.id.item_weight_unit);
        subscriptionTier = (Spinner) findViewById(R.id.subscription_spinner);
        sizeTier = (Spinner) findViewById(R.id.fba_size_tier_spinner);
        salesPriceEdit = (EditText) findViewById(R.id.sales_price_edit_text);
        shippingPriceEdit = (EditText) findViewById(R.id.shipping_price_edit_text);
        acquisitionCostEdit = (EditText) findViewById(R.id.acquisition_cost_edit_text);
        shippingCostEdit = (EditText) findViewById(R.id.shipping_cost_edit_text);
        weightEdit = (EditText) findViewById(R.id.item_weight_edit_text);
        desiredProfitEdit = (EditText) findViewById(R.id.desired_profit);

        // The size-tier calculator button does nothing until recalculate has built tierDialog for
        // a region that has a fee schedule.
        ImageButton sizeTierCalc = (ImageButton) findViewById(R.id.fba_size_tier_calc);
        sizeTierCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tierDialog != null && !tierDialog.isShowing())
                    tierDialog.show();
            }
        });

        // Shared by all three FBA checkboxes. Only the main FBA checkbox shows or hides the FBA
        // rows, but a change to any of them recalculates.
        CompoundButton.OnCheckedChangeListener checked = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView == fbaCheck)
                    setFbaVisibility(isChecked);
                triggerRecalculate();
            }
        };

        // Recalculates on each key release. Returning false leaves the key event for the EditText
        // to process as usual.
        View.OnKeyListener keyed = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    triggerRecalculate();
                return false;
            }
        };

        // The keyboard's Done action also scrolls to the results. Every editor action
        // recalculates, and returning false keeps the default handling of the action.
        TextView.OnEditorActionListener edit = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    scrollToResults();
                triggerRecalculate();
                return false;
            }
        };

        // Losing focus recalculates; gaining focus does nothing.
        View.OnFocusChangeListener focuschange = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    triggerRecalculate();
            }
        };

        // Shared by all seven spinners. On a region change it swaps the shipping-method list and
        // the category list before recalculating, so the new task reads lists that belong to the
        // new region.
        AdapterView.OnItemSelectedListener picked = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // get selected region
                String code = regionValues[region.getSelectedItemPosition()];
                // onPostExecute uses the same Util.isUs test to show item_weight_us_unit for US
                // codes and item_weight_unit otherwise. That visibility is what the check below
                // depends on.
                boolean isUs = Util.isUs(code);
                // ignore callbacks from the hidden weight unit spinner
                if (parent == weightUnit && isUs || parent == usWeightUnit && !isUs) return;
                else if (parent == region) {
                    // For any code not listed below, ship stays null and the shipping spinner
                    // keeps its previous list.
                    ArrayAdapter<String> ship = null;
                    switch (code) {
                        case "US":
                            ship = usShippingAdapter;
                            break;
                        case "CA":
                            ship = caShippingAdapter;
                            break;
                        case "UK":
                            ship = ukShippingAdapter;
                            break;
                        case "DE":
                            ship = deShippingAdapter;
                            break;
                        case "FR":
                            ship = frShippingAdapter;
                            break;
                        case "ES":
                            ship = esShippingAdapter;
                            break;
                    }
                    if (ship != null) {
                        ship.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        shippingMethod.setAdapter(ship);
                        // Resetting to position 0 keeps the index valid for recalculate, which
                        // reads the same position from the region's shipping_values array.
                        shippingMethod.setSelection(0);
                    }

                    // reload categories
                    FeeConfig platform = feeSchedule != null ? feeSchedule.findPlatform("amazon") : null;
                    FeeSchedule schedule = platform != null ? platform.findSchedule(code) : null;
                    if (schedule != null) {
                        int index = 0;
                        String[] items = new String[schedule.categories.size()];
                        for (Category category : schedule.categories)
                            items[index++] = category.name;
                        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(prodCategory.getContext(), R.layout.spinner_item, items);
                        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        prodCategory.setAdapter(categoryAdapter);
                    }

                }
                // Runs for every spinner change except events from the hidden weight-unit spinner,
                // which returned above.
                triggerRecalculate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // ignore callback
            }
        };

        // Each list must match its shipping_values array in recalculate in order and length,
        // because recalculate reads that array by this spinner's position.
        usShippingAdapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.shipping_types_us));

        caShippingAdapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.shipping_types_ca));

        ukShippingAdapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.shipping_types_uk));

        deShippingAdapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.shipping_types_de));

        frShippingAdapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.shipping_types_fr));

        esShippingAdapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.shipping_types_es));

        // The listeners are attached before any adapter is set below.
        for (Spinner spinner : new Spinner[]{subscriptionTier, shippingMethod, prodCategory, region, sizeTier, weightUnit, usWeightUnit})
            spinner.setOnItemSelectedListener(picked);

        EditText[] edits = {salesPriceEdit, shippingPriceEdit, acquisitionCostEdit, shippingCostEdit, weightEdit, desiredProfitEdit};

        // Each of the six fields recalculates on key release, on focus loss and on any editor
        // action.
        for (EditText field : edits) {
            field.setOnKeyListener(keyed);
            field.setOnFocusChangeListener(focuschange);
            field.setOnEditorActionListener(edit);
        }

        // Handed to AdController; it ignores every ad event.
        AdEventListener dispatcher = new AdEventListener() {
            @Override
            public void onAdEvent(int slotId) {
            }
        };

        // set regions adapter
        adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.regions));
        // recalculate reads regions_values and currency_symbols by this spinner's position, so all
        // three arrays must list regions in the same order.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        region.setAdapter(adapter);

        // set subscriptions
        adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.tiers));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subscriptionTier.setAdapter(adapter);

        // Amazon FBA size tiers list
        adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.size_tiers));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // recalculate maps the selected position through its six-entry tiers array, so this list
        // must not have more than six entries.
        sizeTier.setAdapter(adapter);

        // FBA checkbox listeners
        fbaCheck.setOnCheckedChangeListener(checked);
        fbaDangerous.setOnCheckedChangeListener(checked);
        fbaLithium.setOnCheckedChangeListener(checked);

        // bind and update categories
        FeeConfig platform = feeSchedule != null ? feeSchedule.findPlatform("amazon") : null;
        // Fills the categories for the region at the spinner's current position, using 0 while
        // nothing is selected. The region listener repeats this on later changes.
        if (platform != null) {
            int regionIndex = region.getSelectedItemPosition();
            regionIndex = regionIndex < 0 ? 0 : regionIndex;
            FeeSchedule schedule = platform.findSchedule(regionValues[regionIndex]);
            if (schedule != null) {
                int index = 0;
                String[] items = new String[schedule.categories.size()];
                for (Category category : schedule.categories)
                    items[index++] = category.name;
                adapter = new ArrayAdapter<>(this, R.layout.spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                prodCategory.setAdapter(adapter);
            }
        }

        // load ad banner
        if (adsEnabled) {
            // Allocates the main banner slot and builds its request. When AdController returns a
            // view for the slot, it is added full width to ad_container, and requestLayout makes
            // the main container lay out again with the banner.
            Context ctx = getApplicationContext();
            adManager = new AdController(ctx, dispatcher);
            adId = adManager.allocate(0);
            adManager.buildRequest(this);
            View mainBanner = (View) adManager.getAd(adId);
            if (mainBanner != null) {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ViewGroup container = (ViewGroup) findViewById(R.id.ad_container);
                container.addView(mainBanner, new FrameLayout.LayoutParams(width, height));
                findViewById(R.id.main_container).requestLayout();
            }
        }

        // main_prefs holds only the asked-consent flag. The consent choices go to the default
        // preferences, which applyConsent reads.
        final SharedPreferences main = getSharedPreferences(getString(R.string.main_prefs), 0);
        // A final copy for the anonymous callbacks below, which pass it to applyConsent.
        final boolean willLoadAd = freshStart;

        // Only onConsentFormClosed stores pref_asked_consent. A form error or the non-EEA path
        // applies consent without storing it, so this flow runs again on every create until the
        // form has been closed once.
        if (!main.getBoolean(getString(R.string.pref_asked_consent), false)) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            ConsentInformation meta = ConsentInformation.getInstance(this);
            // Refreshes the consent status in the background. The callback stores ad and analytics
            // consent as true for every status except NON_PERSONALIZED, so an unknown status
            // counts as consent.
            meta.requestConsentInfoUpdate(
                    new String[]{"pub-0000000000000000"},
                    new ConsentInfoUpdateListener() {
                        @SuppressLint("ApplySharedPref")
                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                            boolean enable = consentStatus != ConsentStatus.NON_PERSONALIZED;
                            preferences.edit()
                                    .putBoolean(getString(R.string.pref_ad_consent), enable)
                                    .putBoolean(getString(R.string.pref_analytics_consent), enable)
                                    .commit();
                        }

                        // A failed update stores nothing. The form flow below still runs and
                        // applies whatever is stored.
                        @Override
                        public void onFailedToUpdateConsentInfo(String s) {

                        }
                    }
            );

            // If the URL is malformed, the builder receives null.
            URL privacyUrl = null;
            try {
                privacyUrl = new URL(getString(R.string.privacy_url));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // The form is shown only when the consent information marks the user as in the EEA;
            // otherwise the stored consent is applied at once.
            final boolean inEea = meta.isRequestLocationInEeaOrUnknown();

            // The form offers personalized and non-personalized choices. It is shown or skipped
            // only after load completes.
            consentForm = new ConsentForm.Builder(this, privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            // Reads the field rather than a local, so a load that finishes after
                            // onDestroy applies consent instead of showing the form.
                            if (consentForm != null && inEea)
                                consentForm.show();
                            else
                                applyConsent(willLoadAd);
                        }

                        @SuppressLint("ApplySharedPref")
                        @Override
                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            // Same status mapping as the update callback. Closing the form also
                            // records that the user has been asked.
                            boolean enable = consentStatus != ConsentStatus.NON_PERSONALIZED;
                            preferences.edit()
                                    .putBoolean(getString(R.string.pref_ad_consent), enable)
                                    .putBoolean(getString(R.string.pref_analytics_consent), enable)
                                    .commit();
                            main.edit()
                                    .putBoolean(getString(R.string.pref_asked_consent), true)
                                    .apply();
                            applyConsent(willLoadAd);
                        }

                        @Override
                        public void onConsentFormError(String s) {
                            // A form that fails to load still applies the stored consent.
                            // Analytics consent defaults to true when nothing is stored.
                            applyConsent(willLoadAd);
                        }

                        @Override
                        public void onConsentFormOpened() {

                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();

            // Loading is asynchronous. applyConsent runs later from onConsentFormLoaded,
            // onConsentFormClosed or onConsentFormError.
            consentForm.load();
        } else
            applyConsent(freshStart);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes every slot id AdController tracks. onResume separately resumes the AdView
        // banners.
        if (adManager != null) {
            for (Integer ad : adManager.slotIds)
                adManager.resume(ad);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses the ad controller as a whole whenever the activity stops.
        if (adManager != null)
            adManager.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Slots whose AdController type is 0 hold an AdView, which is cast and resumed. Other slot
        // types are left alone here.
        if (adManager != null) {
            for (Integer ad : adManager.slotIds) {
                Object data = adManager.getAd(ad);
                if (data != null && adManager.getType(ad) == 0)
                    ((AdView) data).resume();
            }
        }
        // Recalculates on every return to the foreground. This also rebuilds tierDialog for the
        // current region.
        recalculate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: type-0 slots are AdViews and are paused.
        if (adManager != null) {
            for (Integer ad : adManager.slotIds) {
                Object data = adManager.getAd(ad);
                if (data != null && adManager.getType(ad) == 0)
                    ((AdView) data).pause();
            }
        }
        // Dismisses the About dialog so it is not left showing while the activity is in the
        // background.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        // A task cancelled with interruption never reaches onPostExecute, so it writes no stale
        // result. Its onCancelled still brings the results table back.
        if (pendingCalc != null) {
            pendingCalc.cancel(true);
            pendingCalc = null;
        }
    }

    /**
     * Applies the stored analytics consent to Firebase and, when asked, starts the ads SDK
     * initialization. Analytics consent defaults to true when it was never stored. A false value
     * disables collection and also resets the analytics data already gathered. Finally the main
     * banner slot is resumed, which does nothing when ads are off because adManager is null.
     */
    public final void applyConsent(boolean loadAds) {
        SharedPreferences main = null;
        main = PreferenceManager.getDefaultSharedPreferences(this);
        boolean consent = main.getBoolean(getString(R.string.pref_analytics_consent), true);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(consent);
        if (!consent) {
            analytics.resetAnalyticsData();
        }
        if (loadAds) {
            adsInitTask = new AdsInitTask();
            adsInitTask.execute(this);
        }
        if (adManager != null)
            adManager.resume(adId);
    }

    /**
     * Calls MobileAds.initialize on a background thread with the app id from resources. With no
     * context argument it does nothing. It keeps no fields, so it holds the context only for the
     * duration of the call.
     */
    @SuppressLint("StaticFieldLeak")
    public static class AdsInitTask extends AsyncTask<Context, Void, Void> {

        @Override
        public Void doInBackground(Context... params) {

            if (params != null && params.length >= 1) {
                Context ctx = params[0];
                String app = ctx.getString(R.string.admob_app_id);
                MobileAds.initialize(ctx, app);
            }

            return null;
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the FBA table and FBA fee row give up their space when
     * FBA is off.
     */
    public final void setFbaVisibility(boolean enabled) {
        findViewById(R.id.fba_table).setVisibility(enabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.fba_fee_row).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.menu_main, m);
        return true;
    }

    /**
     * Handles six menu actions. Every action except calculate logs a SELECT_CONTENT event with
     * content type button and the action's name as item id. Unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {

        int selected = mi.getItemId();
        Bundle analytics = new Bundle();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (selected == R.id.action_settings) {
            startActivity(settingsIntent);
            analytics.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.putString(FirebaseAnalytics.Param.ITEM_ID, "settings");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analytics);
            return true;
        } else if (selected == R.id.action_about) {
            AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
            aboutBuilder.setTitle(String.format("%s v%s", getString(R.string.app_name), "1.6"));
            aboutBuilder.setMessage(String.format("%s", getString(R.string.copyright)));
            Dialog aboutDialog = aboutBuilder.create();
            aboutDialog.show();
            // A second About dialog replaces the reference to the first, so onPause dismisses only
            // the latest one.
            activeDialog = aboutDialog;
            analytics.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.putString(FirebaseAnalytics.Param.ITEM_ID, "about");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analytics);
            return true;
        } else if (selected == R.id.action_feedback) {
            analytics.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.putString(FirebaseAnalytics.Param.ITEM_ID, "feedback");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analytics);
            startActivity(feedbackIntent);
            return true;
        } else if (selected == R.id.action_privacy) {
            analytics.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.putString(FirebaseAnalytics.Param.ITEM_ID, "privacy");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analytics);
            // The legal intents are null after onDestroy, so they are checked before starting.
            if (privacyIntent != null)
                startActivity(privacyIntent);
            return true;
        } else if (selected == R.id.action_credits) {
            analytics.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.putString(FirebaseAnalytics.Param.ITEM_ID, "credits");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analytics);
            if (creditsIntent != null)
                startActivity(creditsIntent);
            return true;
        } else if (selected == R.id.action_calculate) {
            // Scrolls, hides the soft keyboard and clears focus before recalculating, so the
            // results are in view with no keyboard over them.
            scrollToResults();
            View current = getCurrentFocus();
            if (current != null) {
                // getSystemService may return null, so the keyboard is hidden only when the
                // service exists.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(current.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                current.clearFocus();
            }
            recalculate();
            return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    /**
     * Drops references and detaches every listener, so the views stop calling back into this
     * activity, then frees the ad slots.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // clean references
        feeSchedule = null;
        privacyIntent = null;
        creditsIntent = null;
        settingsIntent = null;
        feedbackIntent = null;
        consentForm = null;

        // A dialog still on screen is dismissed before the reference is dropped.
        if (tierDialog != null && tierDialog.isShowing())
            tierDialog.dismiss();

        tierDialog = null;
        usShippingAdapter = null;
        ukShippingAdapter = null;
        caShippingAdapter = null;
        frShippingAdapter = null;
        esShippingAdapter = null;
        deShippingAdapter = null;

        // Only a running task is cancelled. A pending or finished one is just dropped.
        if (adsInitTask != null && adsInitTask.getStatus() == AsyncTask.Status.RUNNING)
            adsInitTask.cancel(true);

        adsInitTask = null;

        // Empties the static named-value map that FeeCalcTask writes into.
        Reference.NamedReference.entries.clear();

        // clear listeners
        Spinner prodCategory = (Spinner) findViewById(R.id.product_category_spinner);
        Spinner shippingMethod = (Spinner) findViewById(R.id.shipping_method_spinner);
        Spinner subscriptionTier = (Spinner) findViewById(R.id.subscription_spinner);
        Spinner region = (Spinner) findViewById(R.id.amzn_regions_spinner);
        CheckBox fbaCheck = (CheckBox) findViewById(R.id.fba_enabled);
        CheckBox fbaDangerous = (CheckBox) findViewById(R.id.fba_dangerous);
        CheckBox fbaLithium = (CheckBox) findViewById(R.id.fba_lithium);
        Spinner sizeTier = (Spinner) findViewById(R.id.fba_size_tier_spinner);
        ImageButton sizeTierCalc = (ImageButton) findViewById(R.id.fba_size_tier_calc);
        Spinner usWeightUnit = (Spinner) findViewById(R.id.item_weight_us_unit);
        Spinner weightUnit = (Spinner) findViewById(R.id.item_weight_unit);
        EditText desiredProfitEdit = (EditText) findViewById(R.id.desired_profit);
        EditText salesPriceEdit = (EditText) findViewById(R.id.sales_price_edit_text);
        EditText shippingPriceEdit = (EditText) findViewById(R.id.shipping_price_edit_text);
        EditText acquisitionCostEdit = (EditText) findViewById(R.id.acquisition_cost_edit_text);
        EditText shippingCostEdit = (EditText) findViewById(R.id.shipping_cost_edit_text);
        EditText weightEdit = (EditText) findViewById(R.id.item_weight_edit_text);

        Spinner[] spinners = {
                subscriptionTier,
                shippingMethod,
                prodCategory,
                region,
                sizeTier,
                weightUnit,
                usWeightUnit
        };

        fbaLithium.setOnCheckedChangeListener(null);
        fbaCheck.setOnCheckedChangeListener(null);
        fbaDangerous.setOnCheckedChangeListener(null);

        for (Spinner spinner : spinners) {
            spinner.setOnItemSelectedListener(null);
            // The two weight-unit spinners keep their adapters; only their listener is removed.
            if (spinner != weightUnit && spinner != usWeightUnit) {
                spinner.setAdapter(null);
            }
        }

        EditText[] edits = {
                salesPriceEdit,
                shippingPriceEdit,
                acquisitionCostEdit,
                shippingCostEdit,
                weightEdit,
                desiredProfitEdit
        };

        sizeTierCalc.setOnClickListener(null);

        for (EditText edit : edits) {
            edit.setOnKeyListener(null);
            edit.setOnFocusChangeListener(null);
            edit.setOnEditorActionListener(null);
        }

        // The main banner view is removed from its container and its slot released with true. Then
        // each id in slotIds is released with false, and the id set is emptied.
        if (adManager != null) {
            ViewGroup container = (ViewGroup) findViewById(R.id.ad_container);
            container.removeAllViews();
            adManager.release(adId, true);
            adManager.listener = null;
            for (Integer ad : adManager.slotIds)
                adManager.release(ad, false);
            adManager.slotIds.clear();
        }

        activeDialog = null;
        adManager = null;
    }

    /**
     * Snapshot of the form, taken on the main thread so the background task reads no views.
     * sizeTier, isOversize and the three dimensions are filled only when fbaEnabled is true, and
     * the task reads them only then. shippingPrice is zero unless isProfessional is true, and
     * categoryId is -1 when no category name matched.
     */
    public static class FeeInput {
        public PlatformTable fees;
        public BigDecimal salesPrice;
        public BigDecimal shippingPrice;
        public BigDecimal shippingCost;
        public BigDecimal acquisitionCost;
        public BigDecimal itemWeight;
        public BigDecimal desiredProfit;
        public BigDecimal lengthValue;
        public BigDecimal widthValue;
        public BigDecimal heightValue;
        public String sizeTier;
        public String shippingMethod;
        public String regionCode;
        public String currencySymbol;
        public int categoryId;
        /**
         * Index from Util.getUnitIndex on the visible weight-unit spinner. It is passed to
         * FeeSchedule.massConversion as the source unit.
         */
        public int weightUnit;
        /**
         * recalculate never assigns this, so it keeps its default of 0 and the dimensions are
         * converted from unit 0.
         */
        public int dimensionUnit;
        public boolean isProfessional;
        public boolean fbaEnabled;
        public boolean isOversize;
        public boolean isDangerous;
        public boolean isLithium;
    }

    /**
     * Output of one calculation. It keeps its input, so onPostExecute can show the entered prices
     * and choose the currency and row visibility.
     */
    public static class FeeResult {
        public FeeInput input;
        /**
         * For professional sellers, the shipping price the seller entered; otherwise the negated
         * shipping-credit fee.
         */
        public BigDecimal shippingCredit;
        public BigDecimal fbaFee;
        public BigDecimal perItemFee;
        public BigDecimal referralFee;
        public BigDecimal closingFee;
        /**
         * perItemFee plus referralFee plus closingFee plus fbaFee.
         */
        public BigDecimal totalFees;
        public BigDecimal totalRevenue;
        /**
         * Shipping cost plus acquisition cost plus totalFees.
         */
        public BigDecimal totalCost;
        public BigDecimal netProfit;
        /**
         * Both prices come from solvePrice. targetPrice reaches desiredProfit, and breakEvenPrice
         * is the price at which profit reaches zero.
         */
        public BigDecimal targetPrice;
        public BigDecimal breakEvenPrice;
    }

    /**
     * Computes fees off the main thread. The WeakReference lets the activity be collected while a
     * task runs, and each UI method fetches it and does nothing when it is gone. Every task writes
     * the same static named values and config strings, and recalculate cancels the previous task
     * before starting a new one.
     */
    @SuppressLint("StaticFieldLeak")
    public static class FeeCalcTask extends AsyncTask<FeeInput, Integer, Object> {
        public WeakReference<MainActivity> activityRef;

        /**
         * Tells whether an item is over any limit of the named tier in limits.ranges. Each side
         * and the weight are converted from the region's units into the unit of its limit before
         * comparing. A value equal to a limit counts as within it, and a null limit is neither
         * converted nor checked. A tier name not found in the ranges returns false.
         */
        public static boolean exceedsTier(
                MaximumLimits limits,
                BigDecimal itemLength,
                BigDecimal itemWidth,
                BigDecimal itemHeight,
                BigDecimal itemWeight,
                String tierName,
                boolean isUs
        ) {
            PackageDimensions tier = null;
            for (PackageDimensions entry : limits.ranges) {
                if (entry.name.equals(tierName)) {
                    tier = entry;
                    break;
                }
            }
            if (tier == null) return false;
            boolean overgirth = false;
            boolean overLongest = false;
            boolean overMedian = false;
            boolean overShortest = false;
            boolean overWeight = false;
            PackageDimensions.Dimension lengthLimit = tier.longest;
            PackageDimensions.Dimension widthLimit = tier.median;
            PackageDimensions.Dimension heightLimit = tier.shortest;
            PackageDimensions.Dimension weightLimit = tier.weight;
            PackageDimensions.Dimension perimLimit = tier.lengthGirth;
            // sort so that itemLength <= itemWidth <= itemHeight
            if (itemWidth.compareTo(itemLength) > 0) {
                // Example: sides 10, 20, 5 become 20, 10, 5 after the first swap and 5, 10, 20
                // after the second; the third swap is skipped. itemHeight therefore always holds
                // the longest side.
                BigDecimal tmp = itemWidth;
                itemWidth = itemLength;
                itemLength = tmp;
            }
            if (itemHeight.compareTo(itemLength) <= 0) {
                BigDecimal tmp = itemHeight;
                itemHeight = itemLength;
                itemLength = tmp;
            }
            if (itemLength.compareTo(itemWidth) > 0) {
                BigDecimal tmp = itemLength;
                itemLength = itemWidth;
                itemWidth = tmp;
            }
            // Length plus girth is the longest side plus twice the other two. For sides 5, 10 and
            // 20 that is 20 + 2 × 15 = 50.
            BigDecimal girth = itemHeight.add(itemLength.add(itemWidth).multiply(BigDecimal.valueOf(2)));
            // Source units are code 0 (length) and 2 (weight) for US regions, and 3 for both
            // elsewhere. These are the same target units doInBackground converts into before
            // calling here.
            int lengthUnit = isUs ? 0 : 3;
            int weightUnit = isUs ? 2 : 3;
            // A null limit leaves the side in the source unit.
            BigDecimal longest = lengthLimit != null
                    ? itemHeight.multiply(FeeSchedule.lengthConversion(lengthUnit, lengthLimit.unitDimension))
                    : itemHeight;
            BigDecimal median = widthLimit != null
                    ? itemWidth.multiply(FeeSchedule.lengthConversion(lengthUnit, widthLimit.unitDimension))
                    : itemWidth;
            BigDecimal shortest = heightLimit != null
                    ? itemLength.multiply(FeeSchedule.lengthConversion(lengthUnit, heightLimit.unitDimension))
                    : itemLength;
            itemWeight = weightLimit != null
                    ? itemWeight.multiply(FeeSchedule.massConversion(weightUnit, weightLimit.unitDimension))
                    : itemWeight;
            if (lengthLimit != null) {
                // !(x <= limit) is true only when strictly over, so an item exactly at a limit
                // fits the tier.
                overLongest = !(longest.compareTo(lengthLimit.value) <= 0);
            }
            if (widthLimit != null) {
                overMedian = !(median.compareTo(widthLimit.value) <= 0);
            }
            if (heightLimit != null) {
                overShortest = !(shortest.compareTo(heightLimit.value) <= 0);
            }
            if (weightLimit != null) {
                overWeight = !(itemWeight.compareTo(weightLimit.value) <= 0);
            }
            if (perimLimit != null) {
                overgirth = !(girth.compareTo(perimLimit.value) <= 0);
            }
            return overLongest || overMedian || overShortest || overWeight || overgirth;
        }

        /**
         * Shorthand for the tier named standard. The US fulfillment branch uses it to choose the
         * base amount and the dimensional-weight rule.
         */
        public static boolean exceedsStandardTier(
                MaximumLimits limits,
                BigDecimal itemLength,
                BigDecimal itemWidth,
                BigDecimal itemHeight,
                BigDecimal itemWeight,
                boolean isUs
        ) {
            return exceedsTier(limits, itemLength, itemWidth, itemHeight, itemWeight, "standard", isUs);
        }

        /**
         * Shorthand for the tier named large_oversize. It is consulted only when deciding
         * overDefTier.
         */
        public static boolean exceedsLargeTier(
                MaximumLimits limits,
                BigDecimal itemLength,
                BigDecimal itemWidth,
                BigDecimal itemHeight,
                BigDecimal itemWeight,
                boolean isUs
        ) {
            return exceedsTier(limits, itemLength, itemWidth, itemHeight, itemWeight, "large_oversize", isUs);
        }

        /**
         * Finds the lowest item price, to within 0.01, at which price + baseProfit − referral fee
         * reaches targetProfit. The referral fee is looked up again for each trial price. The
         * price first steps up from zero until the target is met or 50 steps pass, with the
         * previous price kept as lower bound. Then it bisects between the bounds for at most 30
         * rounds, moving the upper end only to prices that meet the target. If price zero already
         * meets the target, zero is returned, and a cancelled task returns zero.
         */
        public final BigDecimal solvePrice(
                PlatformTable fees,
                BigDecimal targetProfit,
                BigDecimal totalRevenueFixed,
                BigDecimal totalCostFixed,
                String regionCode,
                BigDecimal itemWeight
        ) {
            int maxBisect = 30;
            int maxExpand = 50;
            double precision = 0.01;
            BigDecimal price = BigDecimal.ZERO;
            BigDecimal total = totalRevenueFixed.add(price);
            // baseProfit is everything except the price and the referral fee, so each trial profit
            // is price + baseProfit − referral.
            BigDecimal baseProfit = totalRevenueFixed.subtract(totalCostFixed);
            // save backups
            Literal revenueBackup = Reference.NamedReference.lookup("total-revenue");
            // Both named values are overwritten for every trial price. Saving them first lets the
            // map hold the earlier values again once the search ends.
            Literal priceBackup = Reference.NamedReference.lookup("item-price");
            // set
            Util.putDecimal("item-price", price);
            Util.putDecimal("total-revenue", total);
            // The trial revenue is the fixed revenue plus the trial price, and it is written
            // before each referral lookup.
            if (isCancelled()) return BigDecimal.ZERO;
            UnitPrice referral = Util.calculateFee(fees, "amazon", regionCode, "referral", itemWeight, 1);
            BigDecimal referralFee = referral != null ? referral.amount : BigDecimal.ZERO;
            BigDecimal profit = price.add(baseProfit).subtract(referralFee);
            BigDecimal lower = price;
            BigDecimal upper;
            int loops = 0;

            // Each pass keeps the last failing price as lower and raises price. If the 50 passes
            // run out first, price is the last trial and may still be short of the target.
            while (profit.compareTo(targetProfit) < 0 && loops++ < maxExpand) {
                if (isCancelled()) return BigDecimal.ZERO;
                // The step is e raised to ceil(ln(target - profit)), which is roughly the size of
                // the current shortfall. For a shortfall of 20: ln 20 ≈ 3.0, ceil gives 3, e^3 ≈
                // 20.09, so the price rises by about 20.09.
                upper = price.add(BigDecimal.valueOf(Math.exp(Math.ceil(Math.log(Math.abs(profit.subtract(targetProfit).doubleValue()))))));
                // lower always ends as the last price that missed the target, or zero when the
                // first trial already met it.
                lower = price;
                price = upper;
                total = totalRevenueFixed.add(price);

                Util.putDecimal("item-price", price);
                Util.putDecimal("total-revenue", total);

                referral = Util.calculateFee(fees, "amazon", regionCode, "referral", itemWeight, 1);
                referralFee = referral != null ? referral.amount : BigDecimal.ZERO;

                profit = price.add(baseProfit).subtract(referralFee);
            }

            loops = 0;

            // Stops once the gap is at most 0.01 or after 30 rounds. Thirty halvings shrink any
            // gap from the step phase far below 0.01.
            while (price.subtract(lower).abs().compareTo(BigDecimal.valueOf(precision)) > 0 && loops++ < maxBisect) {
                if (isCancelled()) return BigDecimal.ZERO;
                // Example: lower 0 and price 20.09 give mid 10.045. If the profit at 10.045 meets
                // the target, price becomes 10.045; otherwise lower does, and the gap halves
                // either way.
                BigDecimal mid = price.add(lower).multiply(new BigDecimal("0.5"));
                total = totalRevenueFixed.add(mid);
                Util.putDecimal("item-price", mid);
                Util.putDecimal("total-revenue", total);
                referral = Util.calculateFee(fees, "amazon", regionCode, "referral", itemWeight, 1);
                referralFee = referral != null ? referral.amount : BigDecimal.ZERO;
                profit = mid.add(baseProfit).subtract(referralFee);
                BigDecimal diff = profit.subtract(targetProfit);
                // A profit exactly at the target counts as met, so the returned upper end never
                // falls below the target.
                if (diff.compareTo(BigDecimal.ZERO) >= 0)
                    price = mid;
                else
                    lower = mid;
            }
            // restore backups
            if (priceBackup != null)
                Reference.NamedReference.entries.put("item-price", priceBackup);
            // Only names that had a value before are put back. Otherwise the last trial price and
            // revenue stay in the map.
            if (revenueBackup != null)
                Reference.NamedReference.entries.put("total-revenue", revenueBackup);
            return price;
        }

        public FeeCalcTask(MainActivity ctx) {
            activityRef = new WeakReference<>(ctx);
        }

        /**
         * Computes all fees for one FeeInput. The subscription, category and shipping-method
         * values are written before the shipping-credit lookup. item-weight is written before the
         * per-item lookup, and item-price and total-revenue before the closing and referral
         * lookups. Returns null when there is no input or when the task was cancelled at a
         * checkpoint.
         */
        @Override
        public Object doInBackground(FeeInput... args) {

            UnitPrice calc;

            if (args.length == 0 || isCancelled()) return null;

            FeeResult res = new FeeResult();

            FeeInput input = args[0];

            res.input = input;

            Util.putConfigString("subscription", input.isProfessional ? "professional" : "individual");

            // A categoryId of -1, meaning no match, is stored the same way.
            BigDecimal categoryId = BigDecimal.valueOf(input.categoryId);
            Literal selectedCategoryId = new Literal(1, categoryId.toString());

            Reference.NamedReference.entries.put("in-category", selectedCategoryId);

            Util.putConfigString("shipping-method", input.shippingMethod);

            BigDecimal shippingCreditBg = null;

            // Only individual sellers take a shipping credit from the fee table. For professional
            // sellers revenue uses the shipping price they entered instead.
            if (!input.isProfessional) {
                calc = Util.calculateFee(input.fees, "amazon", input.regionCode, "shipping-credit", input.itemWeight, input.weightUnit);
                shippingCreditBg = calc != null ? calc.amount : BigDecimal.ZERO;
            } else shippingCreditBg = BigDecimal.ZERO;

            // The fee amount is negated before use. For professional sellers it is zero either
            // way.
            shippingCreditBg = shippingCreditBg.negate();
            Util.putDecimal("item-weight", input.itemWeight);

            // The per-item fee is looked up with weight zero and unit 0.
            calc = Util.calculateFee(input.fees, "amazon", input.regionCode, "per-item", BigDecimal.ZERO, 0);
            res.perItemFee = calc != null ? calc.amount : BigDecimal.ZERO;

            // Example: salesPrice 20 with a professional shippingPrice of 5 gives totalRevenue 25.
            // An individual seller gets 20 plus the negated credit.
            res.totalRevenue = input.salesPrice.add(input.isProfessional ? input.shippingPrice : shippingCreditBg);

            Util.putDecimal("item-price", input.salesPrice);
            Util.putDecimal("total-revenue", res.totalRevenue);

            calc = Util.calculateFee(input.fees, "amazon", input.regionCode, "closing", input.itemWeight, input.weightUnit);
            res.closingFee = calc != null ? calc.amount : BigDecimal.ZERO;

            calc = Util.calculateFee(input.fees, "amazon", input.regionCode, "referral", input.itemWeight, input.weightUnit);
            res.referralFee = calc != null ? calc.amount : BigDecimal.ZERO;

            // Without a region schedule or FBA limits, actualWeight stays zero but the flags below
            // are still written and the fulfillment fee is still looked up.
            if (input.fbaEnabled) {
                BigDecimal actualWeight = BigDecimal.ZERO;

                FeeConfig config = input.fees.findPlatform("amazon");
                FeeSchedule schedule = config != null ? config.findSchedule(input.regionCode) : null;
                MaximumLimits limits = schedule != null ? schedule.fba : null;
                if (limits != null) {
                    // The same target unit codes exceedsTier assumes for its inputs: 2 and 0 for
                    // US regions, 3 elsewhere.
                    int targetWeightUnit = Util.isUs(input.regionCode) ? 2 : 3;
                    int targetLengthUnit = Util.isUs(input.regionCode) ? 0 : 3;

                    BigDecimal weightConverted = input.itemWeight.multiply(
                            FeeSchedule.massConversion(input.weightUnit,
                                    targetWeightUnit));
                    BigDecimal lengthConverted = input.lengthValue.multiply(
                            FeeSchedule.lengthConversion(input.dimensionUnit,
                                    targetLengthUnit));
                    BigDecimal widthConverted = input.widthValue.multiply(
                            FeeSchedule.lengthConversion(input.dimensionUnit,
                                    targetLengthUnit));
                    BigDecimal heightConverted = input.heightValue.multiply(
                            FeeSchedule.lengthConversion(input.dimensionUnit,
                                    targetLengthUnit));
                    BigDecimal volume = lengthConverted.multiply(widthConverted).multiply(heightConverted);
                    // Divides the converted volume by 139. This divide overload keeps the scale of
                    // volume, so a volume of scale 0 gives a whole number: 1000 / 139 ≈ 7.19 gives
                    // 7.
                    BigDecimal dimWeight = volume.divide(BigDecimal.valueOf(139), RoundingMode.HALF_UP);

                    boolean isUs = Util.isUs(input.regionCode);

                    boolean exceedsTier = exceedsStandardTier(
                            limits,
                            input.lengthValue.multiply(
                                    FeeSchedule.lengthConversion(input.dimensionUnit, targetLengthUnit)),
                            input.widthValue.multiply(
                                    FeeSchedule.lengthConversion(input.dimensionUnit, targetLengthUnit)),
                            input.heightValue.multiply(
                                    FeeSchedule.lengthConversion(input.dimensionUnit, targetLengthUnit)),
                            weightConverted,
                            isUs
                    );

                    boolean exceedsLargeTier = exceedsLargeTier(
                            limits,
                            input.lengthValue.multiply(
                                    FeeSchedule.lengthConversion(input.dimensionUnit, targetLengthUnit)),
                            input.widthValue.multiply(
                                    FeeSchedule.lengthConversion(input.dimensionUnit, targetLengthUnit)),
                            input.heightValue.multiply(
                                    FeeSchedule.lengthConversion(input.dimensionUnit, targetLengthUnit)),
                            weightConverted,
                            isUs
                    );

                    // Only US regions compute a shipping weight here. Elsewhere actualWeight stays
                    // zero when the fulfillment lookup runs.
                    if (isUs) {
                        // The base is 16 for items over the standard tier and 4 within it. It is
                        // added to the weight in the target unit.
                        BigDecimal base = exceedsTier ? BigDecimal.valueOf(16) : BigDecimal.valueOf(4);
                        // The dimensional weight can count, through max, in two cases: items over
                        // standard but within large oversize, and standard items heavier than 16.
                        boolean overDefTier = exceedsTier && !exceedsLargeTier || !exceedsTier && weightConverted.compareTo(BigDecimal.valueOf(16)) > 0;

                        BigDecimal baseWeight = overDefTier
                                ? weightConverted.max(dimWeight)
                                : weightConverted;

                        BigDecimal total = base.add(baseWeight);

                        // Standard items with a total under 16 round up to the next whole unit.
                        // Anything else rounds up to a multiple of 16. Example: weight 10.3 gives
                        // total 14.3 and then 15; weight 13 gives total 17, which becomes 2 × 16 =
                        // 32.
                        actualWeight = !exceedsTier && total.compareTo(BigDecimal.valueOf(16)) < 0
                                ? total.setScale(0, RoundingMode.UP)
                                : total.divide(BigDecimal.valueOf(16), RoundingMode.UP)
                                .setScale(0, RoundingMode.UP)
                                .multiply(BigDecimal.valueOf(16));

                    }
                }

                // Written just before the fulfillment lookup. tier is oversize when the size-tier
                // position is 2 or more (see recalculate).
                Util.putBoolean("dangerous", input.isDangerous);
                Util.putBoolean("lithium", input.isLithium);
                Util.putConfigString("tier", input.isOversize ? "oversize" : "standard");
                Util.putConfigString("size", input.sizeTier);
                Util.putDecimal("shipping-weight", actualWeight);

                // Uses actualWeight with the region's target weight unit, matching the conversion
                // above.
                calc = Util.calculateFee(
                        input.fees, "amazon",
                        input.regionCode,
                        "fulfillment",
                        actualWeight,
                        Util.isUs(input.regionCode) ? 2 : 3
                );
                res.fbaFee = calc != null ? calc.amount : BigDecimal.ZERO;
            } else
                res.fbaFee = BigDecimal.ZERO;

            // Example: per-item 0.99, referral 3.00, closing 1.80 and no FBA give totalFees 5.79.
            // Adding shipping cost 4 and acquisition 8 gives totalCost 17.79, so revenue 25 leaves
            // netProfit 7.21.
            res.totalFees = res.perItemFee.add(res.referralFee).add(res.closingFee).add(res.fbaFee);
            res.totalCost = input.shippingCost.add(input.acquisitionCost).add(res.totalFees);
            res.netProfit = res.totalRevenue.subtract(res.totalCost);
            res.shippingCredit = input.isProfessional ? input.shippingPrice : shippingCreditBg;

            // cost is zero, so the fixed revenue passed to solvePrice is just the shipping credit;
            // the item price is the value solvePrice varies.
            BigDecimal cost = BigDecimal.ZERO;
            // The referral fee is not part of this cost base. solvePrice recomputes it for each
            // trial price.
            BigDecimal totalCost = res.perItemFee.add(res.closingFee).add(res.fbaFee).add(input.shippingCost).add(input.acquisitionCost);
            BigDecimal totalRevenue = res.shippingCredit.add(cost);

            // Checks before each search, so a cancelled task stops before the costly price
            // searches.
            if (isCancelled()) return null;

            // Break-even is the same search with a target profit of zero.
            res.breakEvenPrice = solvePrice(input.fees, BigDecimal.ZERO, totalRevenue, totalCost, input.regionCode, input.itemWeight);

            if (isCancelled()) return null;

            res.targetPrice = solvePrice(input.fees, input.desiredProfit, totalRevenue, totalCost, input.regionCode, input.itemWeight);

            if (isCancelled()) return null;

            return res;
        }

        /**
         * INVISIBLE hides the old results but keeps their space, so the layout does not shift
         * while the progress bar shows.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            Activity ctx = activityRef.get();
            if (ctx != null) {
                ctx.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                ctx.findViewById(R.id.results_table).setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Runs only for tasks that were not cancelled. A null result skips the display but still
         * restores the table through showResults.
         */
        @Override
        public void onPostExecute(Object r) {
            FeeResult values = (FeeResult) r;
            super.onPostExecute(values);

            if (values != null) {
                MainActivity ctx = activityRef.get();
                if (ctx != null) {
                    View content = ctx.getWindow().getDecorView();
                    // Ten significant digits, rounded half-up, for the margin and return
                    // percentages.
                    MathContext prec = new MathContext(10, RoundingMode.HALF_UP);
                    TextView margin = (TextView) ctx.findViewById(R.id.margin);
                    TextView roi = (TextView) ctx.findViewById(R.id._return);
                    TableRow shipping = (TableRow) ctx.findViewById(R.id.shipping_price_row);
                    TableRow perItem = (TableRow) ctx.findViewById(R.id.per_item_fee_row);
                    TableRow shippingClass = (TableRow) ctx.findViewById(R.id.shipping_method_row);
                    TableRow itemWeight = (TableRow) ctx.findViewById(R.id.item_weight_row);
                    Spinner innerUnit = (Spinner) ctx.findViewById(R.id.item_weight_unit);
                    Spinner usUnit = (Spinner) ctx.findViewById(R.id.item_weight_us_unit);
                    TextView shippingCreditLabel = (TextView) ctx.findViewById(R.id.shipping_credit_label);
                    TableRow tier = (TableRow) ctx.findViewById(R.id.tier_row);

                    Util.displayWithUnit(content.getContext(), R.id.shipping_credit, values.shippingCredit, values.input.currencySymbol, content);
                    Util.displayWithUnit(content.getContext(), R.id.sales_proceeds, values.input.salesPrice, values.input.currencySymbol, content);
                    Util.displayWithUnit(content.getContext(), R.id.shipping_cost, values.input.shippingCost, values.input.currencySymbol, content);
                    Util.displayWithUnit(content.getContext(), R.id.acquisition_cost, values.input.acquisitionCost, values.input.currencySymbol, content);
                    Util.displayWithUnit(content.getContext(), R.id.total_fees, values.totalFees, values.input.currencySymbol, content);
                    Util.displayWithUnit(content.getContext(), R.id.closing_fee, values.closingFee, values.input.currencySymbol, content);
                    Util.displayWithUnit(content.getContext(), R.id.referral_fee, values.referralFee, values.input.currencySymbol, content);
                    Util.displayWithUnit(content.getContext(), R.id.total_revenue, values.totalRevenue, values.input.currencySymbol, content);
                    Util.displayWithUnit(content.getContext(), R.id.total_cost, values.totalCost, values.input.currencySymbol, content);
                    Util.displayWithUnit(content.getContext(), R.id.net_profit, values.netProfit, values.input.currencySymbol, content);
                    Util.displayWithUnit(content.getContext(), R.id.per_item_fee, values.perItemFee, values.input.currencySymbol, content);

                    // The FBA fee is written only when FBA is on; otherwise its row is hidden by
                    // setFbaVisibility.
                    if (values.input.fbaEnabled)
                        Util.displayWithUnit(content.getContext(), R.id.fba_fee, values.fbaFee, values.input.currencySymbol, content);

                    // Margin is net profit as a percentage of revenue: 7.21 on 25 gives 28.84.
                    // Zero revenue makes divide throw, and the margin then shows n.a. in black.
                    try {
                        BigDecimal marginValue = values.netProfit.multiply(BigDecimal.valueOf(100))
                                .divide(values.totalRevenue, prec);
                        Util.displayPercent(content.getContext(), R.id.margin, marginValue, content);
                    } catch (ArithmeticException e) {
                        margin.setText("n.a.");
                        margin.setTextColor(ResourcesCompat.getColor(ctx.getResources(), android.R.color.black, ctx.getTheme()));
                    }

                    try {
                        // Return is net profit as a percentage of total cost: 7.21 on 17.79 gives
                        // about 40.53. A zero total cost shows n.a.
                        BigDecimal roiValue = values.netProfit.multiply(BigDecimal.valueOf(100))
                                .divide(values.totalCost, prec);
                        Util.displayPercent(content.getContext(), R.id._return, roiValue, content);
                    } catch (ArithmeticException e) {
                        roi.setText("n.a.");
                        roi.setTextColor(ResourcesCompat.getColor(ctx.getResources(), android.R.color.black, ctx.getTheme()));
                    }

                    // The tier row is hidden only for IN.
                    tier.setVisibility(!values.input.regionCode.equals("IN") ? View.VISIBLE : View.GONE);
                    // Individual sellers see the weight and shipping-method rows, and professional
                    // sellers see the shipping-price row. The per-item row is hidden for
                    // professional sellers, yet perItemFee still counts in totalFees.
                    itemWeight.setVisibility(!values.input.isProfessional ? View.VISIBLE : View.GONE);
                    shippingClass.setVisibility(!values.input.isProfessional ? View.VISIBLE : View.GONE);
                    shipping.setVisibility(values.input.isProfessional ? View.VISIBLE : View.GONE);
                    perItem.setVisibility(values.input.isProfessional ? View.GONE : View.VISIBLE);

                    // The weight-unit spinner listener relies on this visibility when it drops
                    // events from the hidden spinner.
                    if (Util.isUs(values.input.regionCode)) {
                        usUnit.setVisibility(View.VISIBLE);
                        innerUnit.setVisibility(View.GONE);
                    } else {
                        usUnit.setVisibility(View.GONE);
                        innerUnit.setVisibility(View.VISIBLE);
                    }

                    // The label reads as shipping collected for professional sellers and as
                    // shipping credit otherwise.
                    shippingCreditLabel.setText(ctx.getString(values.input.isProfessional ? R.string.shipping_collected : R.string.shipping_credit));

                    // Both prices are rounded up, so the shown price is never below the solved
                    // one.
                    Util.displayRounded(content.getContext(), R.id.target_price, values.targetPrice, values.input.currencySymbol, content, RoundingMode.UP);
                    Util.displayRounded(content.getContext(), R.id.break_even, values.breakEvenPrice, values.input.currencySymbol, content, RoundingMode.UP);
                }
            }

            // Runs whether or not a result was shown, so the progress bar never stays up after a
            // finished task.
            showResults();
        }

        /**
         * Cancelled tasks get this instead of onPostExecute. It only brings the table back, and
         * the earlier values stay shown.
         */
        @Override
        public void onCancelled() {
            super.onCancelled();
            showResults();
        }

        /**
         * Hides the progress bar and shows the results table again, if the activity still exists.
         */
        public final void showResults() {
            Activity ctx = activityRef.get();
            if (ctx != null) {
                ctx.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                ctx.findViewById(R.id.results_table).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the form on the main thread into a FeeInput and starts a new FeeCalcTask, after
     * cancelling the previous one and rebuilding tierDialog for the selected region. No task
     * starts when the fee table or the region's schedule is missing, or when the category spinner
     * has no selected string.
     */
    public final void recalculate() {
        if (pendingCalc != null)
            pendingCalc.cancel(true);

        ShippingTierClickListener listener;
        final Spinner sizeTier = (Spinner) findViewById(R.id.fba_size_tier_spinner);
        Spinner region = (Spinner) findViewById(R.id.amzn_regions_spinner);
        String[] regionValues = getResources().getStringArray(R.array.regions_values);
        FeeConfig platform = feeSchedule != null ? feeSchedule.findPlatform("amazon") : null;

        if (platform != null) {
            // Falls back to position 0 when the region spinner has no selection.
            int sel = region.getSelectedItemPosition();
            String regionCode = regionValues[sel < 0 ? 0 : sel];
            FeeSchedule schedule = platform.findSchedule(regionCode);
            if (schedule != null) {
                // Both dialog buttons share a listener that gets the region code, its schedule and
                // the size-tier spinner. A dialog already on screen is dismissed first, so only
                // the new one can be shown.
                listener = new ShippingTierClickListener(this, regionCode, schedule, sizeTier);
                if (tierDialog != null && tierDialog.isShowing())
                    tierDialog.dismiss();

                AlertDialog.Builder tierDialogBuilder = new AlertDialog.Builder(this);
                // US regions get their own dialog layout.
                tierDialogBuilder.setView(Util.isUs(regionCode) ? R.layout.tier_layout_us : R.layout.tier_layout);
                tierDialogBuilder.setPositiveButton(R.string.tier_dialog_positive, listener);
                tierDialogBuilder.setNeutralButton(R.string.tier_dialog_neutral, listener);
                tierDialogBuilder.setTitle(R.string.size_tier_title);

                tierDialog = tierDialogBuilder.create();
            }
        }

        MainActivity.FeeInput input = new MainActivity.FeeInput();

        final View content = getWindow().getDecorView(); // container view
        final String[] currencies = getResources().getStringArray(R.array.currency_symbols);
        // Maps size-tier positions to names. Positions 0 and 1 are small and large; from position
        // 2 on, isOversize is true.
        final String[] tiers = {"small", "large", "small", "medium", "large", "special"};

        // get required fee data
        Spinner spinner = (Spinner) findViewById(R.id.amzn_regions_spinner);
        // One region position indexes regions_values and currency_symbols alike.
        input.regionCode = getResources().getStringArray(R.array.regions_values)[spinner.getSelectedItemPosition()];
        input.currencySymbol = currencies[spinner.getSelectedItemPosition()];

        spinner = (Spinner) findViewById(R.id.subscription_spinner);
        final CheckBox fbaCheckBox = (CheckBox) findViewById(R.id.fba_enabled);

        input.fees = feeSchedule; // set fees

        // IN is treated as professional whatever the subscription spinner shows. Otherwise
        // position 1 means professional.
        input.isProfessional = spinner.getSelectedItemPosition() == 1 || input.regionCode.equals("IN");
        input.salesPrice = Util.readDecimal(this, R.id.sales_price_edit_text, content);
        // The shipping price is read only for professional sellers; otherwise it is zero.
        input.shippingPrice = input.isProfessional ? Util.readDecimal(this, R.id.shipping_price_edit_text, content) : BigDecimal.ZERO;
        input.shippingCost = Util.readDecimal(this, R.id.shipping_cost_edit_text, content);
        input.acquisitionCost = Util.readDecimal(this, R.id.acquisition_cost_edit_text, content);

        spinner = (Spinner) findViewById(R.id.product_category_spinner);
        input.desiredProfit = Util.readDecimal(this, R.id.desired_profit, content);
        input.isDangerous = ((CheckBox) findViewById(R.id.fba_dangerous)).isChecked();
        input.isLithium = ((CheckBox) findViewById(R.id.fba_lithium)).isChecked();
        FeeConfig config = feeSchedule != null ? feeSchedule.findPlatform("amazon") : null;
        if (config != null) {
            FeeSchedule schedule = config.findSchedule(input.regionCode);
            if (schedule != null && spinner.getSelectedItem() instanceof String) {
                String category = (String) spinner.getSelectedItem();

                // -1 when no category has the selected name; the first matching name wins. A
                // NullPointerException during the search is swallowed, leaving -1.
                int pickedCategoryId = -1;
                try {
                    if (category != null && schedule.categories != null) {
                        for (Category cat : schedule.categories) {
                            if (category.equals(cat.name)) {
                                pickedCategoryId = Integer.parseInt(cat.code);
                                break;
                            }
                        }
                    }
                } catch (NullPointerException ignored) {
                }
                input.categoryId = pickedCategoryId;
                // FBA counts only when the box is checked and the schedule has FBA limits. The
                // checkbox is hidden for regions without limits, and setFbaVisibility makes the
                // FBA rows match.
                input.fbaEnabled = fbaCheckBox.isChecked() && schedule.fba != null;
                fbaCheckBox.setVisibility(schedule.fba != null ? View.VISIBLE : View.GONE);
                setFbaVisibility(input.fbaEnabled);
                int spinnerId = 0;
                // Picks the shipping value codes matching the region's shipping list. IN and
                // unknown codes use the US values, and an unknown code also gets an empty currency
                // symbol.
                switch (input.regionCode) {
                    case "US":
                        spinnerId = R.array.shipping_values_us;
                        break;
                    case "CA":
                        spinnerId = R.array.shipping_values_ca;
                        break;
                    case "UK":
                        spinnerId = R.array.shipping_values_uk;
                        break;
                    case "DE":
                        spinnerId = R.array.shipping_values_de;
                        break;
                    case "FR":
                        spinnerId = R.array.shipping_values_fr;
                        break;
                    case "ES":
                        spinnerId = R.array.shipping_values_es;
                        break;
                    case "IN":
                        spinnerId = R.array.shipping_values_us;
                        break;
                    default:
                        input.currencySymbol = "";
                        spinnerId = R.array.shipping_values_us;
                        break;
                }

                String[] shippingValues = getResources().getStringArray(spinnerId);
                Spinner shipping = (Spinner) content.findViewById(R.id.shipping_method_spinner);
                int indx = shipping.getSelectedItemPosition();
                // Position 0 is used when nothing is selected.
                input.shippingMethod = shippingValues[indx < 0 ? 0 : indx];
                input.itemWeight = Util.readDecimal(this, R.id.item_weight_edit_text, content);
                // The weight unit comes from whichever unit spinner is visible for the region.
                input.weightUnit = Util.getUnitIndex((Spinner) findViewById(Util.isUs(input.regionCode)
                        ? R.id.item_weight_us_unit
                        : R.id.item_weight_unit)
                );
                // The dimensions come from the itemLength, itemWidth and itemHeight fields.
                // dimensionUnit is left at 0.
                if (input.fbaEnabled) {
                    Spinner shipTier = (Spinner) content.findViewById(R.id.fba_size_tier_spinner);
                    int index = shipTier.getSelectedItemPosition();
                    input.sizeTier = tiers[index];
                    // Positions 2 and above are oversize, so the task writes oversize as the tier
                    // for them.
                    input.isOversize = index >= 2;
                    input.lengthValue = itemLength;
                    input.widthValue = itemWidth;
                    input.heightValue = itemHeight;
                }

                // A new task is created for each run, since an AsyncTask can execute only once.
                pendingCalc = new FeeCalcTask(this);
                pendingCalc.execute(input);
            }
        }
    }

    /**
     * Single entry point for all form listeners. It recalculates at once with no delay between
     * rapid changes, and recalculate's cancellation keeps only the newest task.
     */
    private void triggerRecalculate() {
        recalculate();
    }
}
