// Stand-in for the component platform's component: keeps the registered class, its type and
// its factory so they can be read back; nothing is registered anywhere.
package platform.components;

public final class Component<T> {
    public final Class<T> registeredClass;
    public final int type;
    public final ValueFactory factory;

    private Component(Class<T> registeredClass, int type, ValueFactory factory) {
        this.registeredClass = registeredClass;
        this.type = type;
        this.factory = factory;
    }

    public static Builder builder(Class<?> registeredClass) {
        return new Builder(registeredClass);
    }

    private static <T> Component<T> of(Class<T> registeredClass, int type, ValueFactory factory) {
        return new Component<>(registeredClass, type, factory);
    }

    public static final class Builder {
        private final Class<?> registeredClass;
        public int type;
        private ValueFactory factory;

        private Builder(Class<?> registeredClass) {
            this.registeredClass = registeredClass;
        }

        public Builder factory(ValueFactory factory) {
            this.factory = factory;
            return this;
        }

        public Component<?> build() {
            return of(registeredClass, type, factory);
        }
    }
}
