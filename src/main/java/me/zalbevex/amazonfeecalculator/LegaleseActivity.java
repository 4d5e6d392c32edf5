/*
 * Shows one of two bundled HTML documents, chosen by the second path segment of the launching
 * intent's data URI. For example, a path of /legal/privacy sets the privacy title and loads
 * privacy.html from the app assets. onCreate checks the URI and maps the segment to an asset file.
 * It then reads the file line by line, converts it to styled text and puts it into the content
 * TextView with tappable links. An unmatched segment, a malformed URI or a read failure calls
 * finish(), and onDestroy detaches the toolbar and the movement method that onCreate set.
 */
package me.zalbevex.amazonfeecalculator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class LegaleseActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legalese);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String name = null;
        Intent intent = getIntent();
        try {
            if (intent == null || intent.getData() == null || intent.getData().getPathSegments().size() != 2) {
                finish();
            }
            if (intent != null) {
                name = intent.getData().getPathSegments().get(1);
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            // A missing intent or data URI, or a path too short for its second segment, surfaces
            // here as an exception and ends the activity.
            finish();
        }
        if (name != null) {
            String fileName = null;
            // Lowercasing with Locale.ROOT makes the match case-insensitive regardless of the
            // device language, so "Privacy" and "PRIVACY" both select privacy.html.
            switch (name.toLowerCase(Locale.ROOT)) {
                case "privacy":
                    setTitle(getString(R.string.legalese_privacy));
                    fileName = "privacy.html";
                    break;
                case "credits":
                    setTitle(getString(R.string.legalese_credits));
                    fileName = "credits.html";
                    break;
                default:
                    finish();
                    break;
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(String.format(Locale.getDefault(), "%s", fileName))));
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                // readLine strips line terminators, so '\n' is appended back after each line; the
                // loop stops when readLine returns null at end of stream.
                do {
                    line = reader.readLine();
                    if (line != null) {
                        stringBuilder.append(line);
                        stringBuilder.append('\n');
                    }
                } while (line != null) ;
                reader.close();

                Spanned html;
                // The fromHtml overload that takes separator flags exists only from API 24 (N), so
                // older devices use the single-argument form.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                    html = Html.fromHtml(stringBuilder.toString());
                } else {
                    // line breaks after headings, lists and blockquotes
                    html = Html.fromHtml(stringBuilder.toString(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE);
                }
                TextView content = (TextView) findViewById(R.id.content);
                // LinkMovementMethod makes URL spans in the converted HTML respond to taps;
                // without it links would render but do nothing.
                content.setMovementMethod(LinkMovementMethod.getInstance());
                content.setText(html);
                content.setLinkTextColor(ResourcesCompat.getColor(getResources(), R.color.link, getTheme()));
            }
            catch (IOException e) {
                Log.e("IOException", e.toString());
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // The view is looked up before super.onDestroy so its movement method can be cleared while
        // the layout is still attached.
        TextView content = (TextView) findViewById(R.id.content);
        setSupportActionBar((Toolbar) null);
        content.setMovementMethod(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
