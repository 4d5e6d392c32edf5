/*
 * Drives MainActivity under Robolectric through its text fields, spinners, checkboxes and the FBA
 * size-tier dialog, and checks the formatted results. Every helper that should produce new results
 * ends with Start.finishCalculation, so assertions see the latest finished calculation. Typed text
 * takes effect through calc, while spinner picks and checkbox changes start a calculation
 * themselves. setUp clears the shared reference entries and sets ad consent to outside the EEA
 * with unknown status before building the activity. Each test therefore starts on the default US
 * region.
 */
package me.zalbevex.amazonfeecalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.fees.Reference;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    private MainActivity a;

    @Before
    public void setUp() {
        Reference.NamedReference.entries.clear();
        ConsentInformation c = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        c.setInEea(false);
        c.setConsentStatus(ConsentStatus.UNKNOWN);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.finishCalculation(a);
    }

    /**
     * Only sets the text. A later calc, pick or check runs and waits for the calculation that
     * reads it.
     */
    private void type(int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private void calc() {
        a.recalculate();
        Start.finishCalculation(a);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Spinner spinner(int id) {
        return a.findViewById(id);
    }

    private void pick(int id, int pos) {
        // The selection listener starts a recalculation, and finishCalculation waits for it.
        spinner(id).setSelection(pos, false);
        Start.finishCalculation(a);
    }

    private void check(int id) {
        ((CheckBox) a.findViewById(id)).setChecked(true);
        Start.finishCalculation(a);
    }

    private double money(int id) {
        // Strips the dollar sign so that solved prices can be range-checked as numbers.
        return Double.parseDouble(text(id).replace("$", ""));
    }

    /**
     * Opens the dialog from its button, fills the sides and weight, and sets the unit spinner to
     * weightUnit. Confirming picks a tier and rewrites the weight field in the region's unit.
     */
    private void tierDialog(String l, String w, String h, String weight, int weightUnit) {
        a.findViewById(R.id.fba_size_tier_calc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.tierDialog.isShowing());
        ((EditText) a.tierDialog.findViewById(R.id.fba_length)).setText(l);
        ((EditText) a.tierDialog.findViewById(R.id.fba_width)).setText(w);
        ((EditText) a.tierDialog.findViewById(R.id.fba_height)).setText(h);
        ((EditText) a.tierDialog.findViewById(R.id.item_weight_edit_text)).setText(weight);
        ((Spinner) a.tierDialog.findViewById(R.id.item_weight_unit)).setSelection(weightUnit);
        a.tierDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.finishCalculation(a);
    }

    @Test
    public void calculatorShowsFeesProfitAndPrices() {
        // US, Individual, Books, Standard shipping, weight in lb
        type(R.id.sales_price_edit_text, "20.14");
        type(R.id.shipping_cost_edit_text, "3");
        type(R.id.acquisition_cost_edit_text, "5");
        type(R.id.item_weight_edit_text, "2");
        type(R.id.desired_profit, "5");
        calc();
        assertEquals("$20.14", text(R.id.sales_proceeds));
        // credit 4.49 + 0.50/lb x 2
        assertEquals("$5.49", text(R.id.shipping_credit));
        assertEquals("$3.00", text(R.id.shipping_cost));
        assertEquals("$5.00", text(R.id.acquisition_cost));
        assertEquals("$0.99", text(R.id.per_item_fee));
        // 15% of 20.14 = 3.021 shows half up
        assertEquals("$3.02", text(R.id.referral_fee));
        assertEquals("$1.80", text(R.id.closing_fee));
        // Total fees are 0.99 + 3.02 + 1.80 = 5.81. Revenue adds the credit and cost adds shipping
        // and acquisition, so profit is 25.63 - 13.81 = 11.82.
        assertEquals("$5.81", text(R.id.total_fees));
        assertEquals("$25.63", text(R.id.total_revenue));
        assertEquals("$13.81", text(R.id.total_cost));
        assertEquals("$11.82", text(R.id.net_profit));
        // Margin is profit over revenue, 11.82 / 25.63. Return is profit over cost, 11.82 / 13.81.
        assertEquals("46.1%", text(R.id.margin));
        assertEquals("85.6%", text(R.id._return));
        // 0.85p + 5.49 - 10.79 = 0 and = 5; solver step 0.01, shown rounded up
        double be = money(R.id.break_even), target = money(R.id.target_price);
        // The upper bound allows the solver's step plus rounding up in the display.
        assertTrue(be >= 5.30 / 0.85 && be < 5.30 / 0.85 + 0.02);
        assertTrue(target >= 10.30 / 0.85 && target < 10.30 / 0.85 + 0.02);
    }

    @Test
    public void regionSwitchRefillsShippingAndCategories() {
        assertEquals(4, spinner(R.id.shipping_method_spinner).getAdapter().getCount());
        // Region position 3 swaps in the DE shipping adapter, with two methods instead of the four
        // shown for the US.
        pick(R.id.amzn_regions_spinner, 3);
        Spinner ship = spinner(R.id.shipping_method_spinner);
        assertSame(a.deShippingAdapter, ship.getAdapter());
        assertEquals(2, ship.getAdapter().getCount());
        assertEquals("Expedited", ship.getAdapter().getItem(1));
        Spinner cat = spinner(R.id.product_category_spinner);
        String[] de = {"B\u00fccher", "Games", "Elektronik & Foto", "Beauty", "Spielzeug"};
        assertEquals(de.length, cat.getAdapter().getCount());
        // The categories are refilled with the region's own names, in order.
        for (int i = 0; i < de.length; i++) assertEquals(de[i], cat.getAdapter().getItem(i));
        type(R.id.sales_price_edit_text, "20");
        calc();
        // The currency symbol and the closing fee both follow the region.
        assertEquals("\u20ac20.00", text(R.id.sales_proceeds));
        assertEquals("\u20ac0.81", text(R.id.closing_fee));
    }

    @Test
    public void fbaRowsAndDangerousSurcharge() {
        assertEquals(View.GONE, a.findViewById(R.id.fba_table).getVisibility());
        type(R.id.sales_price_edit_text, "20");
        check(R.id.fba_enabled);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fba_table).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fba_fee_row).getVisibility());
        assertEquals("$2.50", text(R.id.fba_fee));
        // At a price of 20, fees of 3.00 + 0.99 + 1.80 plus the 2.50 FBA fee total 8.29.
        assertEquals("$8.29", text(R.id.total_fees));
        check(R.id.fba_dangerous);
        // Marking the item dangerous raises the FBA fee from 2.50 to 3.20.
        assertEquals("$3.20", text(R.id.fba_fee));
        pick(R.id.fba_size_tier_spinner, 2);
        // small oversize 7.50 + 0.38/lb x 4 oz + dangerous 1.30 = 8.895
        assertEquals("$8.90", text(R.id.fba_fee));
    }

    @Test
    public void sizeTierDialogPicksTierAndConvertsWeight() {
        check(R.id.fba_enabled);
        // 16 oz is over small standard's 12 oz
        tierDialog("10", "6", "0.5", "16", 1);
        // Tier position 1 is chosen, and the 16 oz entry is rewritten in pounds as 1.00.
        assertEquals(1, spinner(R.id.fba_size_tier_spinner).getSelectedItemPosition());
        assertEquals("1.00", text(R.id.item_weight_edit_text));
        // Region position 2 is the UK schedule, with metric limits.
        pick(R.id.amzn_regions_spinner, 2);
        // UK standard holds up to 12 kg
        tierDialog("30", "20", "10", "12", 0);
        assertEquals(1, spinner(R.id.fba_size_tier_spinner).getSelectedItemPosition());
        assertEquals("12.00", text(R.id.item_weight_edit_text));
        // In unit 1, 12001 reads as just over 12 kg. The tier moves to position 3 while the field
        // shows the rounded 12.00.
        tierDialog("30", "20", "10", "12001", 1);
        assertEquals(3, spinner(R.id.fba_size_tier_spinner).getSelectedItemPosition());
        assertEquals("12.00", text(R.id.item_weight_edit_text));
    }

    @Test
    public void badNumberIsTintedAndReadAsZero() {
        int error = ContextCompat.getColor(a, R.color.field_error);
        EditText price = a.findViewById(R.id.sales_price_edit_text);
        type(R.id.sales_price_edit_text, "abc");
        calc();
        // An unparsable price tints its field with field_error and is read as 0.
        assertEquals(error, ((ColorDrawable) price.getBackground()).getColor());
        assertEquals("$0.00", text(R.id.sales_proceeds));
        Drawable empty = a.findViewById(R.id.acquisition_cost_edit_text).getBackground();
        // An empty field is not treated as an error.
        assertFalse(empty instanceof ColorDrawable && ((ColorDrawable) empty).getColor() == error);
        type(R.id.sales_price_edit_text, "5");
        calc();
        // A valid value resets the background to colour 0.
        assertEquals(0, ((ColorDrawable) price.getBackground()).getColor());
        assertEquals("$5.00", text(R.id.sales_proceeds));
    }

    @Test
    public void lossFollowsDisplaySettings() {
        type(R.id.sales_price_edit_text, "1");
        type(R.id.acquisition_cost_edit_text, "10");
        calc();
        // revenue 1 + 4.49, cost 10 + 0.99 + 0.15 + 1.80
        TextView profit = a.findViewById(R.id.net_profit);
        // Revenue 5.49 minus cost 12.94 gives -7.45, and the margin is -7.45 / 5.49 = -135.7%.
        assertEquals("-$7.45", profit.getText().toString());
        assertEquals(ContextCompat.getColor(a, R.color.negative), profit.getCurrentTextColor());
        assertEquals("-135.7%", text(R.id.margin));
        // The preferences are read on each calculation, so after commit the recalculation shows
        // the loss in parentheses and in plain black.
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putBoolean(a.getString(R.string.pref_parentheses), true)
                .putBoolean(a.getString(R.string.pref_red_negative), false).commit();
        calc();
        assertEquals("($7.45)", profit.getText().toString());
        assertEquals(0xFF000000, profit.getCurrentTextColor());
        // a one-cent loss is still a loss
        type(R.id.sales_price_edit_text, "0");
        type(R.id.acquisition_cost_edit_text, "1.71");
        calc();
        // A revenue of 4.49 against costs of 1.71 + 0.99 + 1.80 leaves -0.01, which is still shown
        // as a loss.
        assertEquals("($0.01)", profit.getText().toString());
    }

    @Test
    public void referralFeeRisesToMinimum() {
        type(R.id.sales_price_edit_text, "1");
        pick(R.id.product_category_spinner, 1);
        // Video Games 15% of 1 and Beauty's tiered 8% of 1 are under the 0.30 min
        assertEquals("$0.30", text(R.id.referral_fee));
        pick(R.id.product_category_spinner, 3);
        // Category position 3 reaches the same 0.30 minimum through its tiered rule.
        assertEquals("$0.30", text(R.id.referral_fee));
    }

    @Test
    public void breakEvenIncludesFbaFee() {
        type(R.id.acquisition_cost_edit_text, "7");
        check(R.id.fba_enabled);
        // 0.85p + 4.49 = 7 + 0.99 + 1.80 + 2.50; at 9.18 profit is 0.003
        double be = money(R.id.break_even);
        assertTrue(be >= 7.80 / 0.85 && be < 7.80 / 0.85 + 0.02);
        // Feeding the shown break-even price back in leaves a profit of 0.003, which is displayed
        // as 0.00.
        type(R.id.sales_price_edit_text, text(R.id.break_even).replace("$", ""));
        calc();
        assertEquals("$0.00", text(R.id.net_profit));
    }
}
