/*
 * Parses one region's fee schedule from a Gson JsonObject into public fields and turns it back
 * into readable text. The constructor reads the top-level currency, date, optional fba limits,
 * categories and class map, and builds a FeeClass for each class entry. Each FeeClass then builds
 * one FeeRule for each element of its fees array. FeeRule decodes a rule into BigDecimal amounts
 * and integer unit codes, and its toString, reached through FeeClass.toString and
 * FeeSchedule.toString, turns those codes back into words. The two static methods return unit
 * conversion multipliers keyed by integer codes and share no state with a parsed schedule.
 */
package app.fees;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents a fee schedule JSON record.
 */
public class FeeSchedule {
    /** The region. */
    public String region;

    /** The currency. */
    public String currency;

    /** The schedule date. */
    public String date;

    /** The collection of categories. */
    public ArrayList<Category> categories;

    /** The collection of class objects. */
    public HashMap<String,FeeClass> classes;

    /** The maximum package limits. */
    public MaximumLimits fba;


    /**
     * Creates a new <code>FeeSchedule</code>.
     * @param region The region.
     * @param data The JSON data.
     */
    public FeeSchedule(String region,JsonObject data) {
        // Categories keep the key order of the JSON object, because Gson's JsonObject preserves
        // insertion order; the capacity of 5 only presizes the list.
        this.categories=new ArrayList<Category>(5);
        this.region=region;

        // Get the currency.
        this.currency=data.get("currency").getAsString();
        // Currency and date are required: JsonObject.get returns null for a missing key, so
        // getAsString then throws a NullPointerException and no schedule is built.
        this.date=data.get("date").getAsString();

        // Get the maximum dimension limits.
        if (data.has("fba")==true) {
            // fba is optional; when the key is absent the field stays null, so any reader of fba
            // must check for null first.
            this.fba=new MaximumLimits(data.get("fba").getAsJsonObject());
        }

        // Get the categories and classes.
        JsonObject categories=data.get("categories").getAsJsonObject();
        // The class map is read from the key "class"; both it and "categories" must be JSON
        // objects, or getAsJsonObject throws IllegalStateException.
        JsonObject classes=data.get("class").getAsJsonObject();

        // Parse the categories.
        for (String key : categories.keySet()) {
            // Each category value must be a JSON primitive read as a string, and it is handed to
            // Category together with its key.
            this.categories.add(new Category(key,categories.get(key).getAsString()));
        }

        // Parse the classes.
        this.classes=new HashMap<String,FeeClass>();

        // Here classes is the local JsonObject, which shadows the field; this.classes is the
        // HashMap being filled, and that map does not keep the JSON order.
        for (String key : classes.keySet()) {
            // FeeClass is an inner class, so this call ties it to the schedule under construction;
            // keys come from a JsonObject key set, so no key is put twice.
            this.classes.put(key,new FeeClass(key,classes.get(key).getAsJsonObject()));
        }
    }


    /**
     * Gets a multiplier <code>BigDecimal</code> to convert
     * a length in one unit of measurement to a second unit of measurement.
     * @param from The starting numeric constant.
     * @param to The ending numeric constant.
     * @return The multiplier.
     */
    public static BigDecimal lengthConversion(int from,int to) {
        // Unit constants.
        final int INCHES=0;
		// These codes match PackageDimensions.Dimension's INCHES to METERS constants, so a
		// Dimension's unitDimension can be passed as from or to unchanged.
		final int FEET=1;
		final int MILLIMETERS=2;
		final int CENTIMETERS=3;
		final int METERS=4;

        // Convert according to the specified units of measurement.
        double result=1.0;

        // The conversion is a nested switch on the source unit and then the target unit. When from
        // equals to, or either code is outside 0 to 4, no case matches and the default multiplier
        // 1.0 is returned without any error.
        switch (from) {
            case INCHES:
                switch (to) {
                    // Reciprocal factors are computed in double, so 1/12 becomes
                    // 0.08333333333333333 after BigDecimal.valueOf, not an exact twelfth; a
                    // product with it is already rounded.
                    case FEET:result=(1.0/12.0);break;
                    case MILLIMETERS:result=25.4;break;
                    // Example: 10 inches times 2.54 gives 25.40 centimeters.
                    case CENTIMETERS:result=2.54;break;
                    case METERS:result=0.0254;break;
                }
                break;
            case FEET:
                switch (to) {
                    case INCHES:result=12.0;break;
                    case MILLIMETERS:result=304.8;break;
                    case CENTIMETERS:result=30.48;break;
                    case METERS:result=0.3048;break;
                }
                break;
            case CENTIMETERS:
                switch (to) {
                    // Example: 30.48 cm times 1/2.54 gives about 12 inches.
                    case INCHES:result=(1.0/2.54);break;
                    case FEET:result=(1.0/30.48);break;
                    case METERS:result=0.01;break;
                    case MILLIMETERS:result=10;break;
                }
                break;
            case METERS:
                switch (to) {
                    case INCHES:result=(1.0/0.0254);break;
                    case FEET:result=(1.0/0.3048);break;
                    case CENTIMETERS:result=100.0;break;
                    case MILLIMETERS:result=1000.0;break;
                }
                break;
            case MILLIMETERS:
                switch (to) {
                    case INCHES:result=(1.0/25.4);break;
                    case FEET:result=(1.0/304.8);break;
                    case METERS:result=(1.0/1000.0);break;
                    case CENTIMETERS:result=(1.0/10.0);break;
                }
                break;
        }

        // BigDecimal.valueOf goes through Double.toString, so 2.54 stays 2.54 instead of the long
        // binary expansion that new BigDecimal(double) would give.
        return BigDecimal.valueOf(result);
    }


    /**
     * Gets a multiplier <code>BigDecimal</code> to convert
     * a mass in one unit of measurement to a second unit of measurement.
     * @param from The starting numeric constant.
     * @param to The ending numeric constant.
     * @return The multiplier.
     */
    public static BigDecimal massConversion(int from,int to) {
        // Unit constants.
		final int POUNDS=1;
		// These codes follow FeeRule's weight units (POUNDS=1 to GRAMS=4) and start at 1, unlike
		// the length codes. A weight Dimension stores its unit under the same codes, so it can be
		// passed in as it stands.
		final int OUNCES=2;
		final int KILOGRAMS=3;
		final int GRAMS=4;

        // Convert according to the specified units of measurement.
        double result=1.0;

        // This has the same shape as lengthConversion. Equal codes, code 0 (a FeeRule with no
        // weight unit) or any other unmatched value leave the multiplier at 1.0.
        switch (from) {
            case POUNDS:
                switch (to) {
                    case OUNCES:result=16.0;break;
                    // The pound factors are rounded: 5 lb times 0.454 gives 2.270 kg. The reverse
                    // factor 2.2 below is not the exact reciprocal, so going there and back gives
                    // 1 lb → 0.454 kg → 0.9988 lb.
                    case KILOGRAMS:result=0.454;break;
                    case GRAMS:result=454;break;
                }
                break;
            case OUNCES:
                switch (to) {
                    case POUNDS:result=(1.0/16.0);break;
                    case KILOGRAMS:result=0.02835;break;
                    case GRAMS:result=28.35;break;
                }
                break;
            case KILOGRAMS:
                switch (to) {
                    case POUNDS:result=2.2;break;
                    case OUNCES:result=35.27;break;
                    // 1.0/0.001 yields 1000, the number of grams in a kilogram.
                    case GRAMS:result=(1.0/0.001);break;
                }
                break;
            case GRAMS:
                switch (to) {
                    case POUNDS:result=0.0022;break;
                    case OUNCES:result=0.03527;break;
                    case KILOGRAMS:result=0.001;break;
                }
                break;
        }

        // The result is a multiplier: a value in the from unit times this factor is the value in
        // the to unit.
        return BigDecimal.valueOf(result);
    }


    /**
     * Converts this <code>FeeSchedule</code> to a string.
     * @return The <code>String</code> value.
     */
    public String toString() {
        StringBuilder sb=new StringBuilder();

        // The header line always appears; region, currency or date print as "null" when the field
        // is null.
        sb.append(String.format("Region: %s Currency: %s Date: %s",
            this.region,this.currency,this.date));

        // The Categories heading is skipped when the list is empty, but the Classes heading below
        // always prints, even when there are no classes.
        if (this.categories.size()>0) {
            sb.append("\n\nCategories:\n\n");
        }

        for (Category category : this.categories) {
            sb.append(category.toString());
            sb.append("\n");
        }

        sb.append("\nClasses:\n\n");

        // HashMap iteration order is unspecified, so classes may print in a different order than
        // they had in the JSON.
        for (FeeClass feeClass : this.classes.values()) {
            sb.append(feeClass.toString());
        }

        return sb.toString();
    }


    /**
     * Defines a fee class.
     */
    public class FeeClass {
        /** The key identifier for this class. */
        public String key;

        /** The name of this class. */
        public String name;

        /** The collection of fees. */
        public ArrayList<FeeRule> rules;

        /**
         * Creates a new <code>FeeClass</code>.
         * @param key The key identifier for this class.
         * @param data The JSON data.
         */
        public FeeClass(String key,JsonObject data) {
            this.key=key;
            // name is required; a class entry without it throws before any of its rules are read.
            this.name=data.get("name").getAsString();

            // Get the collection of fees.
            this.rules=new ArrayList<FeeRule>();
            // fees must be a JSON array of objects; each element becomes one FeeRule in array
            // order, which is also the order toString prints them in.
            JsonArray fees=data.get("fees").getAsJsonArray();

            for (int i=0;i<fees.size();i++) {
                this.rules.add(new FeeRule(fees.get(i).getAsJsonObject()));
            }
        }

        /**
         * Converts this <code>FeeClass</code> to a string.
         * @return The <code>String</code> value.
         */
        public String toString() {
           // Example: a class with key "std" named "Standard" begins with the line "Standard
           // (std)".
           String line=String.format("%s (%s)\n",this.name,this.key);
           StringBuilder sb=new StringBuilder(line);

           for (FeeRule rule : this.rules) {
               sb.append("Rule:\n");
               sb.append(rule.toString());
               sb.append("\n\n");
           }

           return sb.toString();
        }
    }


    /**
     * Defines fee rule for a class.
     */
    public class FeeRule {
        /** Expression using applicable variables to determine if this rule applies.*/
        public IfExpression condition;

        /** The minimum fee value. */
        public BigDecimal minFee;

        /** The maximum fee value. */
        public BigDecimal maxFee;

        /** Indicates whether a minimum fee is specified. */
        public boolean hasMinFee;

        /** Indicates whether a maximum fee is specified. */
        public boolean hasMaxFee;

        /** The fixed portion of the fee. */
        public BigDecimal[] fixedAmounts;

        /** The percentage portion of the fee. */
        public BigDecimal[] percentRates;

        /** The unit upon which the weight fees are based.(<code>none = 0, POUNDS = 1, OUNCES = 2, KILOGRAMS = 3, GRAMS = 4)</code> */
        public int weightUnit;

        /** The fee unit of time.(<code>none = 0, HOURLY = 1, DAILY = 2, WEEKLY = 3, MONTHLY = 4, YEARLY = 5</code>)*/
        public int frequency;

        /** The unit of measurement percentage is based upon.<code>(TOTAL_SALES = 0, PRICE = 1, LISTINGS = 2)</code> */
        public int percentBase;

        /** The type of tiered rates.<code>(0 = none, 1 = brackets, 2 = tiers)</code> */
        public int tierType;

        /** Thresholds for the tiered rates. */
        public BigDecimal[] tierThresholds;

        /** Indicates no tiered rates. */
        public static final int NO_TIERS=0;

        /** Indicates fixed tiered rates. */
        public static final int FIXED_TIERS=1;

        /** Indicates threshold tiered rates. */
        public static final int THRESHOLD_TIERS=2;

        /**
         * Weight unit codes for weightUnit; 0 means the rule has no per-weight basis.
         */
        public static final int POUNDS=1;

        public static final int OUNCES=2;

        public static final int KILOGRAMS=3;

        public static final int GRAMS=4;

        /**
         * Frequency codes; 0, the default, covers per-sale and unrecognized frequencies.
         */
        public static final int HOURLY=1;

        public static final int DAILY=2;

        public static final int WEEKLY=3;

        public static final int MONTHLY=4;

        public static final int YEARLY=5;

        /**
         * percentBase codes; TOTAL_SALES is also the default when a rule names no base.
         */
        public static final int TOTAL_SALES=0;

        public static final int PRICE=1;

        public static final int LISTINGS=2;


        /**
         * Creates a new <code>FeeRule</code>.
         * @param data The JSON data.
         */
        public FeeRule(JsonObject data) {
            // Initial variables.
            this.minFee=BigDecimal.ZERO;
            this.maxFee=BigDecimal.ZERO;
            // The flags, not the zero values, record whether a min or max was given, since a
            // stored 0 cannot tell "absent" from "zero". condition stays null when there is no
            // "if" key.
            this.hasMinFee=false;
            this.hasMaxFee=false;
            this.tierType=NO_TIERS;
            this.percentBase=TOTAL_SALES;
            this.frequency=0;
            this.weightUnit=0;

            // Parse each field of the rule.
            for (String key : data.keySet()) {
                // Keys are handled in the JSON object's own order, and unknown keys are ignored.
                // fixed and percent write the same percentBase, weightUnit and frequency fields,
                // so when both are present the one that comes later decides them, and its
                // plain-number form resets them to the defaults.
                switch (key) {
                    case "if":
                        // The "if" value must be a JSON object; how it is read is left to
                        // IfExpression.
                        this.condition=new IfExpression(data.get("if").getAsJsonObject());
                        break;

                    case "fixed":
                        // val, rate and unit are declared here, but they share the scope of the
                        // whole switch block, so the percent case reuses them after assigning
                        // them.
                        JsonElement val=data.get("fixed");
                        JsonObject rate;
                        String unit;

                        // The object form holds the qualifiers of/per/freq plus a value field; the
                        // else branch handles a bare number or array.
                        if (val.isJsonObject()==true) {
                            rate=val.getAsJsonObject();

                            // percent-of can be price, listings, total-sales
                            if (rate.has("of")==true) {
                                unit=rate.get("of").getAsString();
                                switch (unit) {
                                    case "price":
                                        this.percentBase=PRICE;
                                        break;
                                    case "listings":
                                        this.percentBase=LISTINGS;
                                        break;
                                    case "total-sales":
                                    // An unrecognized "of" value falls into TOTAL_SALES along with
                                    // "total-sales" itself.
                                    default:
                                        this.percentBase=TOTAL_SALES;
                                        break;
                                }
                            }

                            // rate-per can be lb, oz, kg, g
                            if (rate.has("per")==true) {
                                unit=rate.get("per").getAsString();
                                switch (unit) {
                                    case "lb":
                                        this.weightUnit=POUNDS;
                                        break;
                                    case "oz":
                                        this.weightUnit=OUNCES;
                                        break;
                                    case "kg":
                                        this.weightUnit=KILOGRAMS;
                                        break;
                                    case "g":
                                        this.weightUnit=GRAMS;
                                        break;
                                    default:
                                        // An unknown "per" abbreviation clears the weight basis
                                        // instead of failing.
                                        this.weightUnit=0;
                                        break;
                                }
                            }

                            // per-time can be hourly, yearly, monthly, weekly, daily, per-sale
                            if (rate.has("freq")==true) {
                                unit=rate.get("freq").getAsString();
                                switch (unit) {
                                    case "hourly":
                                        this.frequency=HOURLY;
                                        break;
                                    case "yearly":
                                        this.frequency=YEARLY;
                                        break;
                                    case "monthly":
                                        this.frequency=MONTHLY;
                                        break;
                                    case "weekly":
                                        this.frequency=WEEKLY;
                                        break;
                                    case "daily":
                                        this.frequency=DAILY;
                                        break;
                                    // per-sale and unknown values
                                    default:
                                        this.frequency=0;
                                        break;
                                }
                            }

                            // val now points at the inner value; if "value" is missing, val
                            // becomes null and the isJsonArray call below throws.
                            val=rate.get("value");
                        }
                        else {
                            this.frequency=0;
                            this.weightUnit=0;
                            this.percentBase=TOTAL_SALES;
                        }

                        // A value array gives one amount per band of a tiered rule; a single
                        // number becomes a one-element array, so index 0 holds it.
                        if (val.isJsonArray()==true) {
                            JsonArray fixed=val.getAsJsonArray();
                            this.fixedAmounts=new BigDecimal[fixed.size()];

                            for (int i=0;i<fixed.size();i++) {
                                // The amount is built from the number's text via
                                // getAsNumber().toString(), so 0.99 stays 0.99; a non-numeric
                                // string element throws NumberFormatException.
                                this.fixedAmounts[i]=new BigDecimal(fixed.get(i).getAsNumber().toString());
                            }
                        }
                        else {
                            this.fixedAmounts=new BigDecimal[1];
                            this.fixedAmounts[0]=new BigDecimal(val.getAsNumber().toString());
                        }
                        break;

                    case "percent":
                        // This mirrors the fixed case for the percentage part, filling
                        // percentRates instead of fixedAmounts.
                        val=data.get("percent");

                        // Parse the rate benchmarks if specified.
                        if (val.isJsonObject()==true) {
                            rate=val.getAsJsonObject();

                            // percent-of can be price, listings, total-sales
                            if (rate.has("of")==true) {
                                unit=rate.get("of").getAsString();
                                switch (unit) {
                                    case "price":
                                        this.percentBase=PRICE;
                                        break;
                                    case "listings":
                                        this.percentBase=LISTINGS;
                                        break;
                                    case "total-sales":
                                    default:
                                        this.percentBase=TOTAL_SALES;
                                        break;
                                }
                            }

                            // rate-per can be lb, oz, kg, g
                            if (rate.has("per")==true) {
                                unit=rate.get("per").getAsString();
                                switch (unit) {
                                    case "lb":
                                        this.weightUnit=POUNDS;
                                        break;
                                    case "oz":
                                        this.weightUnit=OUNCES;
                                        break;
                                    case "kg":
                                        this.weightUnit=KILOGRAMS;
                                        break;
                                    case "g":
                                        this.weightUnit=GRAMS;
                                        break;
                                    default:
                                        this.weightUnit=0;
                                        break;
                                }
                            }

                            // per-time can be hourly, yearly, monthly, weekly, daily, per-sale
                            if (rate.has("freq")==true) {
                                unit=rate.get("freq").getAsString();
                                switch (unit) {
                                    case "hourly":
                                        this.frequency=HOURLY;
                                        break;
                                    case "yearly":
                                        this.frequency=YEARLY;
                                        break;
                                    case "monthly":
                                        this.frequency=MONTHLY;
                                        break;
                                    case "weekly":
                                        this.frequency=WEEKLY;
                                        break;
                                    case "daily":
                                        this.frequency=DAILY;
                                        break;
                                    // per-sale and unknown values
                                    default:
                                        this.frequency=0;
                                        break;
                                }
                            }

                            val=rate.get("value");
                        }
                        else {
                            // A bare percent number resets the base and units to the defaults,
                            // even if a fixed object that came earlier had set them.
                            this.percentBase=TOTAL_SALES;
                            this.weightUnit=0;
                            this.frequency=0;
                        }

                        if (val.isJsonArray()==true) {
                            JsonArray percent=val.getAsJsonArray();
                            this.percentRates=new BigDecimal[percent.size()];

                            for (int i=0;i<percent.size();i++) {
                                // Rates are stored as written, for example 15 for fifteen percent;
                                // toString prints them with a % sign and never divides by 100.
                                this.percentRates[i]=new BigDecimal(percent.get(i).getAsNumber().toString());
                            }
                        }
                        else {
                            this.percentRates=new BigDecimal[1];
                            this.percentRates[0]=new BigDecimal(val.getAsNumber().toString());
                        }
                        break;

                    case "min":
                        // min and max must be JSON numbers; any other JSON type makes getAsNumber
                        // throw.
                        this.minFee=new BigDecimal(data.get("min").getAsNumber().toString());
                        this.hasMinFee=true;
                        break;

                    case "max":
                        this.maxFee=new BigDecimal(data.get("max").getAsNumber().toString());
                        this.hasMaxFee=true;
                        break;

                    case "tiers":
                    case "brackets":
                        // "tiers" maps to THRESHOLD_TIERS and "brackets" maps to FIXED_TIERS; if
                        // both keys appear, the later one overwrites both the type and the
                        // thresholds.
                        this.tierType=(key.equals("tiers")==true)?(THRESHOLD_TIERS):(FIXED_TIERS);

                        // Determine the interval brackets.
                        String type=(tierType==THRESHOLD_TIERS)?("tiers"):("brackets");
                        // The cast needs a JSON array; an object or a number here throws
                        // ClassCastException.
                        JsonArray rates=(JsonArray)data.get(type);
                        this.tierThresholds=new BigDecimal[rates.size()];

                        for (int i=0;i<rates.size();i++) {
                            // Thresholds are read with getAsString, so both JSON numbers and
                            // numeric strings such as "10" are accepted.
                            this.tierThresholds[i]=new BigDecimal(rates.get(i).getAsString());
                        }
                        break;
                }
            }
        }

        /**
         * Converts this <code>FeeRule</code> to a string.
         * @return The <code>String</code> value.
         */
        public String toString() {
            // Builds three parts: the rate text (one line per band when the rule is tiered), a
            // min/max line and the condition. Each part ends with its newline even when it is
            // empty.
            StringBuilder sb=new StringBuilder();

            // An untiered rule prints only element 0 of each array, even when the JSON gave more.
            if (this.tierType==NO_TIERS) {
                if (this.fixedAmounts!=null) {
                    sb.append(this.fixedAmounts[0]);
                }

                // The plus sign appears only when both a fixed amount and a percentage exist; for
                // example, 0.30 and 2.9 with no units render as "0.30 + 2.9% of total sales".
                if (this.percentRates!=null && this.fixedAmounts!=null) {
                    sb.append(" + ");
                }

                if (this.percentRates!=null) {
                    sb.append(this.percentRates[0]);
                    sb.append("%");
                }

                switch (this.weightUnit) {
                    case POUNDS:
                        sb.append(" / lb.");
                        break;
                    case OUNCES:
                        sb.append(" / oz.");
                        break;
                    case KILOGRAMS:
                        sb.append(" / kg.");
                        break;
                    case GRAMS:
                        sb.append(" / g.");
                        break;
                }

                switch (this.frequency) {
                    case HOURLY:
                        sb.append(" hourly");
                        break;
                    case YEARLY:
                        sb.append(" yearly");
                        break;
                    case MONTHLY:
                        sb.append(" monthly");
                        break;
                    case WEEKLY:
                        sb.append(" weekly");
                        break;
                    case DAILY:
                        sb.append(" daily");
                        break;
                }

                switch (this.percentBase) {
                    case TOTAL_SALES:
                        if (this.percentRates!=null) {
                            sb.append(" of total sales");
                        }
                        break;

                    case LISTINGS:
                        // " per listing" is appended whenever the base is LISTINGS, even for a
                        // rule with only a fixed amount, while the other two bases need
                        // percentRates.
                        sb.append(" per listing");
                        break;

                    case PRICE:
                        if (this.percentRates!=null) {
                            sb.append(" of item price");
                        }
                        break;
                }
            }
            else {
                // A tiered rule has one band more than it has thresholds, so fixedAmounts and
                // percentRates, when set, need at least tierThresholds.length + 1 elements, or the
                // indexing below throws ArrayIndexOutOfBoundsException.
                for (int i=0;i<this.tierThresholds.length + 1;i++) {
                    if (i>0) {
                        sb.append("\n");
                    }

                    if (this.fixedAmounts!=null) {
                        sb.append(this.fixedAmounts[i]);
                    }

                    if (this.percentRates!=null && this.fixedAmounts!=null) {
                        sb.append(" + ");
                    }

                    if (this.percentRates!=null) {
                        sb.append(this.percentRates[i]);
                        sb.append("%");
                    }

                    switch (this.weightUnit) {
                        case POUNDS:
                            sb.append(" / lb.");
                            break;
                        case OUNCES:
                            sb.append(" / oz.");
                            break;
                        case KILOGRAMS:
                            sb.append(" / kg.");
                            break;
                        case GRAMS:
                            sb.append(" / g.");
                            break;
                    }

                    switch (this.frequency) {
                        case HOURLY:
                            sb.append(" hourly");
                            break;
                        case YEARLY:
                            sb.append(" yearly");
                            break;
                        case MONTHLY:
                            sb.append(" monthly");
                            break;
                        case WEEKLY:
                            sb.append(" weekly");
                            break;
                        case DAILY:
                            sb.append(" daily");
                            break;
                    }

                    switch (this.percentBase) {
                        case TOTAL_SALES:
                            if (this.percentRates!=null) {
                                sb.append(" of total sales");
                            }
                            break;

                        case LISTINGS:
                            sb.append(" per listing");
                            break;

                        case PRICE:
                            if (this.percentRates!=null) {
                                sb.append(" of item price");
                            }
                            break;
                    }

                    // Example: thresholds [10, 50] give three bands labelled (<= 10), (> 10 and <=
                    // 50) and (> 50); each band includes its upper bound.
                    if (i<this.tierThresholds.length) {
                        // Determine the intervals and print it.
                        if (i==0) {
                            sb.append(String.format(" (<= %s)",this.tierThresholds[0]));
                        }
                        else {
                            sb.append(String.format(" (> %s and <= %s)",
                                this.tierThresholds[i - 1],this.tierThresholds[i]));
                        }
                    }
                    else {
                        sb.append(String.format(" (> %s)",
                            this.tierThresholds[this.tierThresholds.length - 1]));
                    }
                }
            }

            // This newline ends the rate text; the min/max line follows even when neither value is
            // set, which leaves a blank line.
            sb.append("\n");

            // Display the min/max values if specified.
            if (this.hasMinFee==true) {
                sb.append(String.format(" min. fee: %s",
                    this.minFee));
            }

            if (this.hasMaxFee==true) {
                sb.append(String.format(" max. fee: %s",
                    this.maxFee));
            }

            sb.append("\n");

            if (this.condition!=null) {
                // The condition text comes from IfExpression.toString; a rule without "if" leaves
                // this line empty.
                sb.append(this.condition.toString());
            }

            sb.append("\n");

            return sb.toString();
        }
    }
}
