/*
 * Hosts the settings screen, with a FeeBase fragment in settings_container and an options menu
 * offering about, feedback, privacy and credits. onCreate adds the fragment and builds three view
 * intents that the menu handlers reuse. The privacy and credits intents are pinned to
 * LegaleseActivity, with URIs whose last path segment names the document to show. Each handled
 * menu selection first logs a Firebase Analytics SELECT_CONTENT event, with content type "button"
 * and an item id naming the entry, and then acts. The about dialog is kept in a field so onPause
 * can dismiss it, and onDestroy clears all four fields.
 */
package me.zalbevex.amazonfeecalculator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.fees.FeeBase;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {
    public Dialog aboutDialog;
    public Intent feedbackIntent;
    public Intent privacyIntent;
    public Intent creditsIntent;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment tagged
        // "settings_fragment". A new one is added only on first creation or when no tagged
        // fragment came back, so two copies never stack in the container.
        if (savedInstanceState == null || fm.findFragmentByTag("settings_fragment") == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.settings_container, new FeeBase(),"settings_fragment");
            ft.commit();
        }
        // No target class is set, so the system picks whichever installed activity handles
        // ACTION_VIEW for the survey URL from the string resources.
        feedbackIntent = new Intent(Intent.ACTION_VIEW);
        feedbackIntent.setData(Uri.parse(getString(R.string.feedback_survey_url)));
        // The formatted path is /legal/privacy, giving the two segments LegaleseActivity insists
        // on, with "privacy" as the second one it reads.
        privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "view://%s/legal/%s", "legal-viewer.example", "privacy")));
        privacyIntent.setClass(getApplicationContext(), LegaleseActivity.class);
        creditsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "view://%s/legal/%s", "legal-viewer.example", "credits")));
        creditsIntent.setClass(getApplicationContext(), LegaleseActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true marks the item as consumed; ids not matched by any branch fall through to
        // the superclass at the end.
        if (id == R.id.action_about) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(String.format("%s v%s", getString(R.string.app_name), "1.6"));
            builder.setMessage(String.format("%s", getString(R.string.copyright)));
            Dialog dialog = builder.create();
            dialog.show();
            // Kept so onPause can dismiss the dialog if it is still on screen.
            aboutDialog = dialog;

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "about");
            FirebaseAnalytics.getInstance(this)
                    .logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            return true;
        }

        if (id == R.id.action_feedback){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "feedback");
            FirebaseAnalytics.getInstance(this)
                    .logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            startActivity(feedbackIntent);
            return true;
        }

        if (id == R.id.action_privacy){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "privacy");
            FirebaseAnalytics.getInstance(this)
                    .logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // The null check skips launching once onDestroy has cleared the intent fields.
            if (privacyIntent != null) startActivity(privacyIntent);
            return true;
        }

        if (id == R.id.action_credits){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "credits");
            FirebaseAnalytics.getInstance(this)
                    .logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            if (creditsIntent != null) startActivity(creditsIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // menu_settings supplies the four item ids handled in onOptionsItemSelected; returning
        // true lets the menu be displayed.
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the fields after super.onDestroy leaves the destroyed activity holding no
        // references to the dialog or the intents.
        feedbackIntent = null;
        privacyIntent = null;
        aboutDialog = null;
        creditsIntent = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // isShowing skips a dialog that was never shown or was already closed, so dismiss runs
        // only on an open one whenever the activity pauses.
        if (aboutDialog != null && aboutDialog.isShowing()){
            aboutDialog.dismiss();
        }
    }
}
