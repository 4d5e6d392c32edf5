// Stand-in for the platform's name/value info: a plain pair of strings.
package platform.info;

import java.util.Objects;

public final class NameValuePair implements NameValue {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NameValuePair pair
                && Objects.equals(name, pair.name) && Objects.equals(value, pair.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
