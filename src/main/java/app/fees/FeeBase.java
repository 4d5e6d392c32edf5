package app.fees;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import me.zalbevex.amazonfeecalculator.R;

/**
 * The settings fragment: it shows the preferences of R.xml.preferences.
 */
public class FeeBase extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
