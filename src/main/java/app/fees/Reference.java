package app.fees;

import java.util.HashMap;

/**
 * An abstract <code>Reference</code> object.
 */
public abstract class Reference extends Expression implements Comparable<Reference> {

    /**
     * A named <code>Reference</code> object.
     */
    public static class NamedReference extends Reference {
        /** The symbolic name associated with this reference. */
        public String name;

        /** The name-value pairs shared by all named references.*/
        public static HashMap<String,Literal> entries=new HashMap<String,Literal>();


        /**
         * Creates a new <code>NamedReference</code>.
         * @param name The symbolic name.
         */
        public NamedReference(String name) {
            // The name is kept as given. It may be null, which looks up the HashMap's null key and
            // prints as "null".
            this.name=name;
        }


        /**
         * Evaluates this <code>NamedReference</code> as a boolean expression.
         * @return <code>true</code> if the referenced value reads "true";
         * <code>false</code> otherwise.
         */
        @Override
        public boolean evaluate() {
            // An undefined name resolves to null and evaluates to false.
            Literal ref=this.resolve();

            // True only when the referenced value reads "true".
            return ref!=null && ref.value.trim().equalsIgnoreCase(String.valueOf(true));
        }


        /**
         * Compares this <code>NamedReference</code> to another reference.
         * @param otherRef The second reference.
         * @return The comparison result.
         */
        @Override
        public int compareTo(Reference otherRef) {
            // Undefined values sort before defined ones, and two undefined values compare equal.
            // For example, an unset name compares as -1 against any literal.
            Literal a=this.resolve();
            Literal b=null;

            // Only Literal and NamedReference operands are resolved; any other Reference is
            // treated as an undefined value.
            if (otherRef instanceof Literal) {
                b=(Literal)otherRef;
            }
            else if (otherRef instanceof NamedReference) {
                b=((NamedReference)otherRef).resolve();
            }

            // Compare the two values, handle undefined reference.
            return ((a==null)?((b==null)?(0):(-1)):((b==null)?(1):(a.compareTo(b))));
        }


        /**
         * Looks up the specified <code>Literal</code> value.
         * @param key The name associated with the value.
         * @return The <code>Literal</code> value.
         */
        public static Literal lookup(String key) {
            Literal value=null;

            // A key mapped to null also returns null, so it cannot be told apart from an absent
            // key.
            if (NamedReference.entries.containsKey(key)) {
                value=NamedReference.entries.get(key);
            }

            return value;
        }


        /**
         * Attempts to resolve this <code>NamedReference</code>.
         * @return The resolved <code>Literal</code> value, or <code>null</code> if undefined.
         */
        public Literal resolve() {
            // The entries map is static, so every NamedReference with the same name resolves to
            // the same value. Any change to the map is seen by all of them at once.
            return NamedReference.lookup(this.name);
        }


        /**
         * Converts this <code>NamedReference</code> to a string.
         * @return The <code>String</code> value.
         */
        public String toString() {
            resolve();

            // Return the name.
            return ((this.name==null)?("null"):(this.name));
        }
    }
}
