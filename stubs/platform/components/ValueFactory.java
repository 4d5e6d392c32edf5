// Stand-in for the component platform's value factory: hands back the value it was given.
package platform.components;

public final class ValueFactory {
    private final Object value;

    public ValueFactory(Object value) {
        this.value = value;
    }

    public Object create() {
        return value;
    }
}
