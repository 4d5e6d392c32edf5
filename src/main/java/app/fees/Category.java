package app.fees;

/**
 * A product category of a fee schedule: its numeric code and its name.
 */
public class Category {
    public String code;
    public String name;

    public Category(final String code, final String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", this.name, this.code);
    }
}
