package app.fees;

import com.google.gson.JsonObject;

/**
 * Describes the package dimensions specified in a particular fee schedule.
 * <pre>
 * {
 * 	"shortest": {
 *        "dim": "cm",
 *        "value": 45.72
 *   },
 *   "median": {
 *        "dim": "cm",
 *        "value": 35.56
 *   },
 *   "longest": {
 *        "dim": "cm",
 * 	     "value": 45.72
 *   },
 *   "weight": {
 *        "dim": "kg",
 * 	     "value": 12.70
 *   },
 *   "length-girth": {
 *        "dim": "cm",
 *        "value": 274.32
 *   }
 * }
 * </pre>
 */
public class PackageDimensions {
    /** The size classification name. */
    public String name;

    /** The shortest side specification. */
    public Dimension shortest;

    /** The median side specification. */
    public Dimension median;

    /** The longest side specification. */
    public Dimension longest;

    /** The weight specification. */
    public Dimension weight;

    /** The length girth specification. */
    public Dimension lengthGirth;


    /**
     * Creates a new <code>PackageDimensions</code>.
     * @param name The size classification name.
     * @param data The JSON data.
     */
    public PackageDimensions(String name,JsonObject data) {
        this.name=name;
        // Every side and the weight are optional. An absent key leaves its field null, so readers
        // must check each one.
        this.shortest=null;
        this.median=null;
        this.longest=null;
        this.weight=null;
        this.lengthGirth=null;

        // Get the shorter side fields.
        if (data.has("shortest")==true) {
            JsonObject shorter=data.get("shortest").getAsJsonObject();

            // A present entry needs a numeric value and a dim string. A missing one throws a
            // NullPointerException, and an unknown dim throws an IllegalArgumentException from
            // Dimension.
            this.shortest=new Dimension(
                shorter.get("value").getAsNumber().toString(),
                shorter.get("dim").getAsString());
        }

        // Get the medium side fields.
        if (data.has("median")==true) {
            JsonObject medium=data.get("median").getAsJsonObject();

            this.median=new Dimension(
                medium.get("value").getAsNumber().toString(),
                medium.get("dim").getAsString());
        }

        // Get the longest side fields.
        if (data.has("longest")==true) {
            JsonObject longer=data.get("longest").getAsJsonObject();

            this.longest=new Dimension(
                longer.get("value").getAsNumber().toString(),
                longer.get("dim").getAsString());
        }

        // Get the side weight fields.
        if (data.has("weight")==true) {
            JsonObject sideWeight=data.get("weight").getAsJsonObject();

            this.weight=new Dimension(
                sideWeight.get("value").getAsNumber().toString(),
                sideWeight.get("dim").getAsString());
        }

        // Get the length girth fields.
        if (data.has("length-girth")==true) {
            JsonObject lengthGirth=data.get("length-girth").getAsJsonObject();

            this.lengthGirth=new Dimension(
                lengthGirth.get("value").getAsNumber().toString(),
                lengthGirth.get("dim").getAsString());
        }
    }


    /**
     * Defines a dimension specification.
     */
	public static class Dimension {
        /** The maximum value. */
        public final java.math.BigDecimal value;

        /** The unit code of the value.(<code>INCHES = 0, FEET = 1, MILLIMETERS = 2, CENTIMETERS = 3, METERS = 4</code>) */
        public final int unitDimension;

        /**
         * These codes equal the local constants of FeeSchedule.lengthConversion, so a length
         * unitDimension can be passed to it.
         */
        public static final int INCHES=0;

		public static final int FEET=1;

		public static final int MILLIMETERS=2;

		public static final int CENTIMETERS=3;

		public static final int METERS=4;


		/**
		 * Creates a new <code>Dimension</code>.
		 * @param value The maximum value.
		 * @param unitDimension The unit abbreviation.
		 */
		public Dimension(String value,String unitDimension) {
			// Both arguments are required. A null fails at once with an IllegalArgumentException
			// naming the missing part.
			if (value==null) {
				throw new IllegalArgumentException("Missing maximum value");
			}

			if (unitDimension==null) {
				throw new IllegalArgumentException("Missing unit dimension");
			}

			// Store the maximum value.
			this.value=new java.math.BigDecimal(value.trim());

			// Weight units share the length unit codes.
			switch (unitDimension.trim()) {
                // Units are matched case-sensitively after trimming, so "CM" throws. Weights reuse
                // the length codes as Util.getUnitIndex pairs them (lb 1, oz 2, kg 3, g 4), which
                // are FeeSchedule.massConversion's codes, so a weight code can be passed to it.
                case "cm":
                case "kg":
                    this.unitDimension=CENTIMETERS;
                    break;
                case "m":
                case "g":
                    this.unitDimension=METERS;
                    break;
                case "in":
                    this.unitDimension=INCHES;
                    break;
                case "mm":
                case "oz":
                    this.unitDimension=MILLIMETERS;
                    break;
                case "ft":
                case "lb":
                    this.unitDimension=FEET;
                    break;
                default:
                    throw new IllegalArgumentException(unitDimension + " is not a valid unit dimension");
			}
		}
	}
}
