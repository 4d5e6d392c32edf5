/*
 * Collects static helpers for fee calculations, form input and output, and shape drawables. The
 * put* methods write typed Literal values into the shared Reference.NamedReference.entries map.
 * calculateFee later reads its percentage base from that same map under "item-price", "listings"
 * or "total-revenue", so those entries must be stored before a fee is computed. Form values come
 * in through readDecimal and results go out through displayFormatted and its wrappers, which read
 * the display preferences on every call. The remaining helpers cover corner treatments, alpha and
 * shadow state on MaterialShapeDrawable backgrounds, JSON reading, argument checks and small
 * lookups.
 */
package shape;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;

import app.fees.FeeConfig;
import app.fees.FeeSchedule;
import app.fees.Literal;
import app.fees.PlatformTable;
import app.fees.Reference;
import app.fees.UnitPrice;

import crashlytics.common.CountingThreadFactory;
import crashlytics.common.ExecutorShutdownTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import json.internal.AppendableWriter;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

import platform.components.Component;
import platform.components.ValueFactory;
import platform.info.NameValue;
import platform.info.NameValuePair;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.KotlinVersion;

import me.zalbevex.amazonfeecalculator.R;

public class Util {
  public static final void registerShutdownHook(String name, ExecutorService executor) {
    TimeUnit timeUnit = TimeUnit.SECONDS;
    // The hook thread runs an ExecutorShutdownTask given the executor, the number 2 and
    // TimeUnit.SECONDS; it starts only when the JVM begins shutting down, and the name is reused
    // in the thread's name.
    Runtime.getRuntime().addShutdownHook(new Thread(new ExecutorShutdownTask(name, executor, 2, timeUnit), "Crashlytics Shutdown Hook for " + name));
  }

  public static void putConfigString(String key, String value) {
    // Type code 0 is used here, 1 in putDecimal and 2 in putBoolean, so the three writers differ
    // only in that code and in how the value becomes text.
    Literal literal = new Literal(0, value);
    Reference.NamedReference.entries.put(key, literal);
  }

  public static Component<?> createComponent(String name, String value) {
    NameValuePair pair = new NameValuePair(name, value);
    Component.Builder builder = Component.builder(NameValue.class);
    // The component is registered under the NameValue class and gets its value from a ValueFactory
    // holding the name-value pair.
    builder.type = 1;
    builder.factory(new ValueFactory(pair));
    return builder.build();
  }

  // 0 = rounded, 1 = cut, anything else falls back to rounded
  public static CornerTreatment createCornerTreatment(int cornerFamily) {
    // ShapeAppearanceModel.builderWithDefaultSize calls this once per corner with the cornerFamily
    // attribute, whose own default is 0, so unset corners come out rounded.
    switch (cornerFamily) {
      case 0:
        return new RoundedCornerTreatment();
      case 1:
        return new CutCornerTreatment();
      default:
        return new RoundedCornerTreatment();
    }
  }

  /**
   * Looks up the platform, schedule and fee class in turn, returning null at the first miss, then
   * folds every applicable rule into a single UnitPrice.
   */
  public static UnitPrice calculateFee(
          PlatformTable schedules, String platform, String scheduleName,
          String className, BigDecimal price, int unit) {
    FeeConfig config = schedules.findPlatform(platform);
    if (config == null) {
      return null;
    }
    FeeSchedule schedule = config.findSchedule(scheduleName);
    if (schedule == null) {
      return null;
    }
    FeeSchedule.FeeClass feeClass = schedule.classes.get(className);
    if (feeClass == null)
      return null;
    UnitPrice returnValue = null;
    // Each rule computes its own fee from scratch; only returnValue carries state from one rule to
    // the next.
    for (FeeSchedule.FeeRule rule : feeClass.rules) {
      BigDecimal fees = BigDecimal.ZERO;

      if (rule.condition == null || rule.condition.evaluate()) {
        BigDecimal baseAmount = BigDecimal.valueOf(0);

        /* PERCENT */
        BigDecimal percentageFees = BigDecimal.ZERO;
        Literal baseLiteral = null;
        // The percentage base comes from the shared named-reference map, so the put* methods must
        // have stored it; a missing entry leaves the base at zero.
        switch (rule.percentBase) {
          case FeeSchedule.FeeRule.PRICE:
            baseLiteral = Reference.NamedReference.lookup("item-price");
            break;
          case FeeSchedule.FeeRule.LISTINGS:
            baseLiteral = Reference.NamedReference.lookup("listings");
            break;
          default:
            baseLiteral = Reference.NamedReference.lookup("total-revenue");
            break;
        }
        if (baseLiteral != null)
          baseAmount = new BigDecimal(baseLiteral.value);

        // Rates are stored as percents: a rate of 15 on a base of 200 gives 200 × 0.01 × 15 = 30.
        BigDecimal percentFactor = baseAmount.multiply(new BigDecimal("0.01"));
        if (rule.tierType == FeeSchedule.FeeRule.NO_TIERS) {
          /* Fixed */
          if (rule.fixedAmounts != null) {
            // Without tiers only index 0 of each array is used. When weightUnit is non-zero the
            // fixed amount is multiplied by price times the mass conversion, e.g. 0.5 × (3 × 1) =
            // 1.5 when massConversion returns 1.
            fees = rule.fixedAmounts[0];
            if (rule.weightUnit != 0)
              fees = fees.multiply(price.multiply(FeeSchedule.massConversion(unit, rule.weightUnit)));
          }
          if (rule.percentRates != null)
            percentageFees = rule.percentRates[0].multiply(percentFactor);
          fees = fees.add(percentageFees);
        } else {
          // the fixed part keeps its value from tier to tier
          BigDecimal fixedFees = BigDecimal.ZERO;
          // fees receives fixedFees plus percentageFees once, from the first tier whose threshold
          // the base does not exceed; the passes before it add nothing.
          for (int tier = 0; tier < rule.tierThresholds.length; tier++) {
            // With thresholds [100, 500] and rates [15, 10, 8], a base of 50 stops at tier 0 and
            // pays 15 percent of the whole base, 7.5. For THRESHOLD_TIERS a base at or under any
            // threshold but the last leaves the loop before anything is added, so fees stays zero
            // until the min and max clamps.
            if (tier < rule.tierThresholds.length - 1 &&
                baseAmount.compareTo(rule.tierThresholds[tier]) <= 0) {
              if (rule.tierType == FeeSchedule.FeeRule.THRESHOLD_TIERS)
                break;
              if (rule.fixedAmounts != null) {
                fixedFees = rule.fixedAmounts[tier];
                if (rule.weightUnit != 0)
                  fixedFees = fixedFees.multiply(price.multiply(
                      FeeSchedule.massConversion(unit, rule.weightUnit)));
              }
              if (rule.percentRates != null) {
                percentageFees = rule.percentRates[tier];
                percentageFees = percentageFees.multiply(percentFactor);
              }
            } else if (tier == rule.tierThresholds.length - 1) {
              // The last threshold chooses between two entries, so fixedAmounts and percentRates
              // need one more element than tierThresholds. With the arrays above, base 300 uses
              // rate 10 for 30, while base 600 passes 500 and uses rate 8 for 48; the whole base
              // is charged at the one chosen rate.
              if (baseAmount.compareTo(rule.tierThresholds[tier]) <= 0) {
                if (rule.fixedAmounts != null) {
                  fixedFees = rule.fixedAmounts[tier];
                  if (rule.weightUnit != 0)
                    fixedFees = fixedFees.multiply(price.multiply(
                        FeeSchedule.massConversion(unit, rule.weightUnit)));
                }
                if (rule.percentRates != null) {
                  percentageFees = rule.percentRates[tier];
                }
              } else {
                if (rule.fixedAmounts != null) {
                  fixedFees = rule.fixedAmounts[tier + 1];
                  if (rule.weightUnit != 0)
                    fixedFees = fixedFees.multiply(price.multiply(
                        FeeSchedule.massConversion(unit, rule.weightUnit)));
                }
                if (rule.percentRates != null) {
                  percentageFees = rule.percentRates[tier + 1];
                }
              }
              // The percent factor is applied once, after either branch has picked a rate; a null
              // percentRates leaves the zero rate at zero.
              percentageFees = percentageFees.multiply(percentFactor);
            }
            fees = fees.add(fixedFees).add(percentageFees);
            // Breaking here stops after the matching tier; a base above every threshold runs out
            // the loop once the last tier has added its part.
            if (baseAmount.compareTo(rule.tierThresholds[tier]) <= 0)
              break;
          }
        }
        // With hasMinFee set the fee is raised to at least minFee. With hasMaxFee set it is capped
        // at maxFee.
        if (rule.hasMinFee) {
          fees = fees.max(rule.minFee);
        }
        if (rule.hasMaxFee) {
          fees = fees.min(rule.maxFee);
        }

        // The first applied rule creates the accumulator, so its frequency is what later rules are
        // checked against.
        if (returnValue == null) {
          // no accumulator
          returnValue = new UnitPrice();
        } else {
          // A periodic fee and a one-off fee cannot be added up, so mixing them throws.
          if ((returnValue.period == 0) != (rule.frequency == 0)) {
            throw new RuntimeException("Fees of mismatched frequencies are being applied");
          }
        }
        BigDecimal divisor = BigDecimal.ONE;
        if (rule.frequency != 0 && returnValue.period != 0) {
          // Both frequencies index this table from 1, so they must lie in 1 to 5 here or the
          // lookup throws ArrayIndexOutOfBoundsException. With a running sum at frequency 2 and a
          // rule at frequency 3 the divisor is 168 / 24 = 7, so a sum of 5 becomes 35 before the
          // new fee is added.
          int[] durations = {1, 24, 168, 720, 8760};
          // The quotient is rounded to 8 significant digits, which keeps divide from throwing on a
          // non-terminating ratio such as 24 / 168.
          divisor = BigDecimal.valueOf(durations[rule.frequency - 1])
              .divide(BigDecimal.valueOf(durations[returnValue.period - 1]),
                  new MathContext(8));
        }
        // The sum so far is scaled to this rule's frequency before this rule's fee is added. The
        // result then takes on this rule's frequency.
        returnValue.amount = returnValue.amount.multiply(divisor).add(fees);
        returnValue.period = rule.frequency;
      }
    }
    // When no rule's condition held, the result is a fresh UnitPrice rather than null, so null
    // means only a missing platform, schedule or class.
    return returnValue != null ? returnValue : new UnitPrice();
  }

  public static void setShapeAlpha(View view, float alpha) {
    Drawable background = view.getBackground();
    // Other kinds of background are left alone. The refresh runs only when the alpha really
    // changes, so repeated calls with the same value cost just the comparison.
    if (background instanceof MaterialShapeDrawable) {

      final MaterialShapeDrawable backgroundDrawable = (MaterialShapeDrawable) background;

      MaterialShapeDrawable.DrawableState currentState = backgroundDrawable.drawableState;
      if(currentState.alpha != alpha) {
        currentState.alpha = alpha;
        backgroundDrawable.refreshShape();
      }
    }
  }

  public static void updateParentOffset(View view, MaterialShapeDrawable backgroundDrawable) {
    // Parent elevations matter only for the compatibility shadow, so nothing happens when it is
    // absent or disabled.
    if (backgroundDrawable.drawableState.compatShadow != null && backgroundDrawable.drawableState.compatShadow.enabled) {
      // Sum of the elevations of all parent views
      ViewParent container = view.getParent();

      float accumulatedParentOffset = 0;
      // The walk stops at the first parent that is not a View; parents with elevations 2 and 4
      // give an offset of 6.
      while (container instanceof View) {
        accumulatedParentOffset += ViewCompat.getElevation((View) container);
        container = container.getParent();
      }

      MaterialShapeDrawable.DrawableState currentState = backgroundDrawable.drawableState;
      // As in setShapeAlpha, refreshShape runs only when the stored offset changes.
      if(currentState.parentOffset != accumulatedParentOffset) {
        currentState.parentOffset = accumulatedParentOffset;
        backgroundDrawable.refreshShape();
      }
    }
  }

  public static void putDecimal(String key, BigDecimal value) {
    // BigDecimal.toString can give exponent form such as 1E+3; new BigDecimal in calculateFee
    // reads that form back to the same value.
    Literal literal = new Literal(1, value.toString());
    Reference.NamedReference.entries.put(key, literal);
  }

  public static void putBoolean(String key, boolean value) {
    // Stored as the text "true" or "false".
    Literal literal = new Literal(2, Boolean.toString(value));
    Reference.NamedReference.entries.put(key, literal);
  }

  public static int getUnitIndex(Spinner unitSelector) {
    String selectedUnit = (String) unitSelector.getSelectedItem();
    // Length and weight units share index numbers, for example "ft" and "lb" both give 1, so the
    // caller must know which kind the spinner holds. An unknown label gives -1, and a null
    // selection makes the string switch throw NullPointerException.
    switch (selectedUnit) {
      case "in":
        return 0;
      case "ft":
      case "lb":
      case "lbs":
        return 1;
      case "mm":
      case "oz":
        return 2;
      case "cm":
      case "kg":
        return 3;
      case "m":
      case "g":
        return 4;
    }
    return -1;
  }

  public static JsonElement readJsonElement(JsonReader jsonReader) {
    boolean isEmpty = true;
    try {
      // peek is the first read, so an EOFException before isEmpty is cleared means the input held
      // no value at all and yields JsonNull; an EOF after that means the value was cut short and
      // becomes a JsonSyntaxException.
      jsonReader.peek();
      isEmpty = false;
      return TypeAdapters.JSON_ELEMENT.read(jsonReader);
    } catch (EOFException eof) {
      if (!isEmpty)
        throw new JsonSyntaxException(eof);
      return JsonNull.INSTANCE;
    } catch (MalformedJsonException e) {
      // Malformed input and bad numbers become JsonSyntaxException and other read failures
      // JsonIOException, so callers see only unchecked Gson exceptions.
      throw new JsonSyntaxException(e);
    } catch (IOException e) {
      throw new JsonIOException(e);
    } catch (NumberFormatException e) {
      throw new JsonSyntaxException(e);
    }
  }

  public static Writer asWriter(Appendable target) {
    // A Writer is returned as is, so writes go straight to it; any other Appendable is wrapped in
    // an AppendableWriter.
    return target instanceof Writer ? (Writer) target : new AppendableWriter(target);
  }

  /**
   * Unlike checkNotNull, the exception carries no message; both return the argument so they can be
   * used inline.
   */
  public static <T> T requireNonNull(T obj) {
    if (obj == null)
      throw new NullPointerException();
    return obj;
  }

  public static <T> T checkNotNull(T obj, String message) {
    if (obj == null)
      throw new NullPointerException(message);
    return obj;
  }

  public static String getKotlinVersion() {
    // A missing Kotlin standard library surfaces as NoClassDefFoundError when KotlinVersion is
    // first touched, and that becomes a null result.
    try {
      return KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError error) {
      return null;
    }
  }

  public static BigDecimal readDecimal(Context context, int fieldId, View form) {
    // A missing form or field reads as zero without touching any colour.
    if (form == null) {
      return BigDecimal.ZERO;
    }
    EditText field = form.findViewById(fieldId);
    if (field == null) {
      return BigDecimal.ZERO;
    }
    try {
      // A successful parse resets the background to transparent, clearing any earlier error
      // colour; "12.50" returns 12.50.
      BigDecimal result = new BigDecimal(field.getText().toString());
      field.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), android.R.color.transparent, context.getTheme()));
      return result;
    } catch (NumberFormatException e) {
      // A blank or all-space field returns zero and keeps its current background, while text such
      // as "12a" returns zero and turns the field the error colour.
      if (!field.getText().toString().trim().equals(""))
        field.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.field_error, context.getTheme()));
      return BigDecimal.ZERO;
    }
  }

  public static final ThreadFactory createThreadFactory(final String name) {
    // Each call creates a separate counter starting at 1, so two factories made here do not share
    // numbering.
    final AtomicLong number = new AtomicLong(1L);
    return new CountingThreadFactory(name, number);
  }

  /**
   * Shows the amount as a percentage in the given text view.
   */
  public static void displayPercent(Context context, int textId, BigDecimal amount, View view) {
    // Percentages show one decimal rounded half up and no prefix, e.g. 12.345 shows "12.3%".
    displayFormatted(context, textId, amount, "", "%", view, RoundingMode.HALF_UP);
  }

  public static void displayWithUnit(Context context, int textId, BigDecimal amount, String unit, View view) {
    // Uses two decimals rounded half up, with the unit in front: 1.231 with "kg" shows "kg1.23".
    displayFormatted(context, textId, amount, unit, "", view, RoundingMode.HALF_UP);
  }

  /**
   * Shows the amount with the sign in front, rounded with the given rounding mode.
   */
  public static void displayRounded(Context context, int textId, BigDecimal amount, String sign, View view, RoundingMode roundingMode) {
    // Two decimals with the caller's rounding, e.g. 2.349 with "$" and RoundingMode.DOWN shows
    // "$2.34"; RoundingMode.UNNECESSARY throws ArithmeticException when digits would be lost.
    displayFormatted(context, textId, amount, sign, "", view, roundingMode);
  }

  /**
   * Only amounts that stay below zero once rounded to the places shown (one for percentages, two
   * otherwise) count as negative. Anything else is printed as its absolute value with no sign.
   * Negative amounts get a minus or parentheses per the parentheses preference (default off) and
   * the negative colour per the red preference (default on). For example, -12.345 with "$" and
   * HALF_UP shows "-$12.35" or "($12.35)".
   */
  public static void displayFormatted(Context context, int textId, BigDecimal amount,
                                      String sign, String sign2, View view,
                                      RoundingMode roundingMode) {
    // The text view must exist under the given view, since a null result fails at setText.
    TextView amountDisplay = view.findViewById(textId);

    // "p.c." counts as a percent suffix too, so it also gets one decimal.
    boolean isPercent = sign2.equals("%") || sign2.equals("p.c.");
    BigDecimal shown = amount.setScale(isPercent ? 1 : 2, roundingMode);
    // The sign is tested after rounding, so -0.004 becomes 0.00 and shows as "0.00" in black with
    // no minus.
    boolean isLess = shown.signum() < 0;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean usesParentheses = prefs.getBoolean(context.getString(R.string.pref_parentheses), false);
    boolean isNegativeRed = prefs.getBoolean(context.getString(R.string.pref_red_negative), true);
    String format = isLess ? (usesParentheses ? "(%s%s%s)" : "-%s%s%s") : "%s%s%s";
    String amountString = String.format(format,
        sign,
        shown.abs().toPlainString(),
        sign2
    );
    amountDisplay.setText(amountString);
    // Non-negative results are always black; the negative colour needs both a negative rounded
    // value and the red preference on.
    amountDisplay.setTextColor(ResourcesCompat.getColor(context.getResources(),
        (isLess && isNegativeRed) ? R.color.negative
            : android.R.color.black,
        context.getTheme()
    ));
  }

  /**
   * The thrown exception carries no message, unlike checkState, which passes its message on.
   */
  public static void checkArgument(boolean b) {
    if (!b) {
      throw new IllegalArgumentException();
    }
  }

  public static void checkState(boolean b, String message) {
    if (!b) {
      throw new IllegalStateException(message);
    }
  }

  public static int classifyHttpStatus(int status) {
    // 2xx and 4xx map to 0, while 3xx and everything else, including 5xx and values under 200, map
    // to 1; 404 gives 0 and 503 gives 1.
    if (status >= 200 && status <= 299)
      return 0;
    if (status >= 300 && status <= 399)
      return 1;
    if (status >= 400 && status <= 499)
      return 0;
    else
      return 1;
  }

  public static boolean isUs(String countryCode) {
    // Case is ignored, so "us" matches; a null code throws NullPointerException.
    return countryCode.equalsIgnoreCase("US");
  }
}
