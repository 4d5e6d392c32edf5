/*
 * Pairs a name with a display label, printed as label (name).
 */
package app.fees;

public class LabeledValue {
    public LabeledValue() {
    }

    public String name;
    public String label;

    @Override
    public String toString() {
        return this.label + " (" + this.name + ")";
    }
}
