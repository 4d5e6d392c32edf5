/*
 * A price amount tagged with a weight unit code (1 lb, 2 oz, 3 kg, 4 g) and a period code (1 hour
 * up to 5 year). Equality and hashing go by numeric amount, unit and period. toString appends the
 * matching suffixes and adds none for codes outside those ranges, including the default 0, so
 * amount 0.5 with unit 3 and period 2 prints 0.5 / kg. per day.
 */
package app.fees;

import java.math.BigDecimal;
import java.util.Objects;

public class UnitPrice {
    public BigDecimal amount = BigDecimal.ZERO;
    public int period = 0;
    public int unit = 0;

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof UnitPrice) {
            final UnitPrice another = (UnitPrice)obj;
            // compareTo ignores scale, so 1.0 and 1.00 are equal here, although BigDecimal.equals
            // would say otherwise.
            return another.unit == this.unit
                    && another.period == this.period
                    && another.amount.compareTo(this.amount) == 0;
        }

        return false;
    }

    /** Matches equals: amounts equal by compareTo give the same double. */
    @Override
    public int hashCode() {
        return Objects.hash(this.amount.doubleValue(), this.period, this.unit);
    }

    @Override
    public String toString() {
        String unit = "";
        switch (this.unit) {
        case 1:
            unit = " / lb.";
            break;
        case 2:
            unit = " / oz.";
            break;
        case 3:
            unit = " / kg.";
            break;
        case 4:
            unit = " / g.";
            break;
        }

        String period = "";
        switch (this.period) {
        case 1:
            period = " per hour";
            break;
        case 2:
            period = " per day";
            break;
        case 3:
            period = " per week";
            break;
        case 4:
            period = " per month";
            break;
        case 5:
            period = " per year";
            break;
        }

        return String.format("%s%s%s", this.amount.toString(), unit, period);
    }
}
