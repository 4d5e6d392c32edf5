/*
 * Handles the tier dialog's positive button. It reads the item's length, width, height and weight
 * from the dialog, converts them with FeeSchedule's conversion factors, and selects the matching
 * size tier in the given spinner. The converted dimensions are written to the activity's
 * itemLength, itemWidth and itemHeight fields, and the tier checks then read them back. The weight
 * field is rewritten with its converted value, while a separate conversion feeds the tier tests.
 * The tier limits come from the schedule's fba data through MainActivity.FeeCalcTask's threshold
 * checks.
 */
package app.fees;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.math.RoundingMode;

import me.zalbevex.amazonfeecalculator.MainActivity;
import me.zalbevex.amazonfeecalculator.R;
import shape.Util;

public class ShippingTierClickListener implements DialogInterface.OnClickListener {
    /**
     * Supplies the fba size limits; without them no tier is chosen.
     */
    public final FeeSchedule schedule;
    public final String countryCode;
    /**
     * The spinner whose selection is set to the computed tier, at positions 0 to 5.
     */
    public final Spinner tierSpinner;
    /**
     * Owns the open tier dialog and receives the converted dimensions.
     */
    public final MainActivity activity;

    public ShippingTierClickListener(MainActivity activity, String countryCode, FeeSchedule schedule, Spinner tierSpinner) {
        this.activity = activity;
        this.countryCode = countryCode;
        this.schedule = schedule;
        this.tierSpinner = tierSpinner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Other buttons do nothing, and so does a dialog already cleared from the activity.
        if (which == DialogInterface.BUTTON_POSITIVE && activity.tierDialog != null) {
            EditText lengthField = activity.tierDialog.findViewById(R.id.fba_length);
            EditText widthField = activity.tierDialog.findViewById(R.id.fba_width);
            EditText heightField = activity.tierDialog.findViewById(R.id.fba_height);
            EditText weightField = activity.tierDialog.findViewById(R.id.item_weight_edit_text);
            Spinner lengthUnit = activity.tierDialog.findViewById(R.id.item_length_unit);
            Spinner widthUnit = activity.tierDialog.findViewById(R.id.item_width_unit);
            Spinner heightUnit = activity.tierDialog.findViewById(R.id.item_height_unit);
            Spinner weightUnit = activity.tierDialog.findViewById(R.id.item_weight_unit);
            final boolean us = Util.isUs(countryCode);
            // The target length unit index passed to lengthConversion is 0 for a US country code
            // and 3 otherwise.
            int unitType = us ? 0 : 3;
            // Each dimension is parsed on its own. An empty or non-numeric field, or a missing
            // view, stores zero so that the later dimensions still parse.
            try {
                if (lengthField != null && lengthUnit != null) {
                    final int lengthUnits = Util.getUnitIndex(lengthUnit);
                    final BigDecimal length = new BigDecimal(lengthField.getText().toString());
                    activity.itemLength = length.multiply(FeeSchedule.lengthConversion(lengthUnits, unitType));
                } else {
                    activity.itemLength = BigDecimal.ZERO;
                }
            } catch (Exception e) {
                activity.itemLength = BigDecimal.ZERO;
            }
            try {
                if (widthField != null && widthUnit != null) {
                    final int widthUnits = Util.getUnitIndex(widthUnit);
                    final BigDecimal width = new BigDecimal(widthField.getText().toString());
                    activity.itemWidth = width.multiply(FeeSchedule.lengthConversion(widthUnits, unitType));
                } else {
                    activity.itemWidth = BigDecimal.ZERO;
                }
            } catch (Exception e) {
                activity.itemWidth = BigDecimal.ZERO;
            }
            try {
                if (heightField != null && heightUnit != null) {
                    final int heightUnits = Util.getUnitIndex(heightUnit);
                    final BigDecimal height = new BigDecimal(heightField.getText().toString());
                    activity.itemHeight = height.multiply(FeeSchedule.lengthConversion(heightUnits, unitType));
                } else {
                    activity.itemHeight = BigDecimal.ZERO;
                }
            } catch (Exception e) {
                activity.itemHeight = BigDecimal.ZERO;
            }

            // The mass unit for the tier tests is kept separate from the display unit chosen
            // below.
            final int massUnitType = us ? 2 : 3;
            BigDecimal massUnitConversion;
            if (weightField != null && weightUnit != null) {
                // The display unit spinner is looked up on the activity, not the dialog, and the
                // US-specific view is used for US codes.
                final int massUnit = Util.getUnitIndex(activity.findViewById(us ? R.id.item_weight_us_unit : R.id.item_weight_unit));
                try {
                    final int weightUnits = Util.getUnitIndex(weightUnit);
                    final BigDecimal weight = new BigDecimal(weightField.getText().toString());
                    BigDecimal unitConversion = weight.multiply(FeeSchedule.massConversion(weightUnits, massUnit));
                    // Rewrites the weight field with the value in the display unit, rounded half
                    // up.
                    Util.displayFormatted(activity, R.id.item_weight_edit_text, unitConversion, "", "", activity.getWindow().getDecorView(), RoundingMode.HALF_UP);
                    massUnitConversion = weight.multiply(FeeSchedule.massConversion(weightUnits, massUnitType));
                } catch (Exception e) {
                    massUnitConversion = BigDecimal.ZERO;
                }
            } else {
                massUnitConversion = BigDecimal.ZERO;
            }
            // The dimensions above are already stored on the activity, even when no fba limits
            // exist.
            if (schedule.fba == null) return;

            final String tierStr;
            // Standard items are split on the small_standard limits. For example, an item within
            // standard but over small_standard becomes "large standard".
            if (!MainActivity.FeeCalcTask.exceedsStandardTier(schedule.fba, activity.itemLength, activity.itemWidth, activity.itemHeight, massUnitConversion, us)) {
                tierStr = (!MainActivity.FeeCalcTask.exceedsTier(schedule.fba, activity.itemLength, activity.itemWidth, activity.itemHeight, massUnitConversion, "small_standard", us) ? "small" : "large") + " standard";
            } else {
                final String size;
                // The oversize checks run from largest to smallest, so the first limit exceeded
                // wins. An item over medium_oversize but within the large tier gives "large
                // oversize".
                if (MainActivity.FeeCalcTask.exceedsLargeTier(schedule.fba, activity.itemLength, activity.itemWidth, activity.itemHeight, massUnitConversion, us)) {
                    size = "special";
                } else if (MainActivity.FeeCalcTask.exceedsTier(schedule.fba, activity.itemLength, activity.itemWidth, activity.itemHeight, massUnitConversion, "medium_oversize", us)) {
                    size = "large";
                } else if (MainActivity.FeeCalcTask.exceedsTier(schedule.fba, activity.itemLength, activity.itemWidth, activity.itemHeight, massUnitConversion, "small_oversize", us)){
                    size = "medium";
                } else {
                    size = "small";
                }
                tierStr = size + " oversize";
            }

            // The tier numbers skip 5, and anything unmatched falls to 6.
            final int tier;
            switch (tierStr) {
                case "small standard":
                    tier = 0;
                    break;
                case "large standard":
                    tier = 1;
                    break;
                case "small oversize":
                    tier = 2;
                    break;
                case "medium oversize":
                    tier = 3;
                    break;
                case "large oversize":
                    tier = 4;
                    break;
                case "special oversize":
                default:
                    tier = 6;
                    break;
            }
            // Map the size tier to its position in the tier spinner
            final int sel;
            switch (tier) {
                case 0:
                    sel = 0;
                    break;
                case 1:
                    sel = 1;
                    break;
                case 2:
                    sel = 2;
                    break;
                case 3:
                    sel = 3;
                    break;
                case 4:
                    sel = 4;
                    break;
                // Tier 6 takes spinner position 5, so the positions stay contiguous. For example,
                // "special oversize" gives tier 6 and position 5, and "medium oversize" gives tier
                // 3 and position 3.
                case 6:
                default:
                    sel = 5;
                    break;
            }
            tierSpinner.setSelection(sel);
        }
    }
}
