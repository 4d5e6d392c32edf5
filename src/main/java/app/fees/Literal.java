/*
 * A constant term in a condition, holding text plus a type code that decides how compareTo reads
 * it. Evaluated alone, it is true only for the text true in any letter case, ignoring surrounding
 * spaces.
 */
package app.fees;

import java.math.BigDecimal;

public class Literal extends Reference {
    public int type;
    public String value;

    public Literal(final int type, final String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public boolean evaluate() {
        return this.value.trim().equalsIgnoreCase("true");
    }

    @Override
    public int compareTo(final Reference r) {
        final Literal l;
        if (r instanceof Literal) {
            l = (Literal)r;
        } else if (r instanceof NamedReference) {
            l = ((NamedReference) r).resolve();
        } else {
            l = null;
        }
        if (l == null) {
            throw new IllegalArgumentException("Unknown Term of class: " + r.getClass());
        }
        try {
            // 1: decimal, 2: boolean, anything else: plain text
            switch (this.type) {
            case 2: {
                final boolean a = Boolean.parseBoolean(this.value);
                final boolean b = Boolean.parseBoolean(l.value);
                return a == b? 0 : a? 1 : -1;
            }
            case 1: {
                return new BigDecimal(this.value).compareTo(new BigDecimal(l.value));
            }
            default:
                return this.value.compareTo(l.value);
            }
        } catch (final Exception _e) {}
        return this.value.compareTo(l.value);
    }

    @Override
    public String toString() {
        return this.value;
    }
}
