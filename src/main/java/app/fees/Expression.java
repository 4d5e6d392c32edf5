/*
 * Turns JSON condition objects into a tree of expression nodes and evaluates them to a boolean.
 * Every condition object has exactly one key naming its operator: "and" and "or" take an array
 * whose first two elements are conditions, "not" takes one condition object, the six comparisons
 * take an object with one name-to-text pair, and "in-category" takes an array of strings. The and,
 * or and not constructors call parse again for their children, so the tree is built depth-first.
 * Comparisons defer to the left reference's compareTo.
 */
package app.fees;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Set;

public abstract class Expression {
    public abstract boolean evaluate();

    /**
     * Throws JsonParseException for an object with zero or several keys, or for an unknown key. A
     * value of the wrong JSON kind, such as an object for "and", fails inside Gson's
     * getAsJsonArray or getAsJsonObject. For example, {"not": {"less": {"weight": "5"}}} becomes a
     * NotExpression around a LessExpression.
     */
    public Expression parse(final JsonObject json) {
        final Set<String> keys = json.keySet();
        if (keys.size() != 1) {
            throw new JsonParseException("Invalid expression count: " + json.toString());
        }
        final String type = (String)keys.toArray()[0];
        final JsonElement value = json.get(type);
        Expression e = null;
        switch (type) {
        case "and":
            e = new AndExpression(value.getAsJsonArray());
            break;
        case "or":
            e = new OrExpression(value.getAsJsonArray());
            break;
        case "not":
            e = new NotExpression(value.getAsJsonObject());
            break;
        case "greater-eq":
            e = new GreaterEqExpression(value.getAsJsonObject());
            break;
        case "greater":
            e = new GreaterExpression(value.getAsJsonObject());
            break;
        case "less-eq":
            e = new LessEqExpression(value.getAsJsonObject());
            break;
        case "less":
            e = new LessExpression(value.getAsJsonObject());
            break;
        case "equals":
            e = new EqualsExpression(value.getAsJsonObject());
            break;
        case "not-equals":
            e = new NotEqualsExpression(value.getAsJsonObject());
            break;
        case "in-category":
            e = new InCategory(value.getAsJsonArray());
            break;
        }
        if (e == null) {
            throw new JsonParseException("Invalid expression type: " + type);
        }
        return e;
    }

    /**
     * True only when the value named "in-category" exactly matches a listed category, letter case
     * included, and false when no such value exists. With categories Books and Toys, a value of
     * Toys gives true and toys gives false.
     */
    public class InCategory extends Expression {
        public String[] categories;

        @Override
        public boolean evaluate() {
            final Literal c = Reference.NamedReference.lookup("in-category");
            if (c == null) {
                return false;
            }
            final String cat = c.value;
            for (final String a : this.categories) {
                if (a.equals(cat)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each array element is read with getAsString, so numbers become their text.
         */
        public InCategory(final JsonArray a) {
            this.categories = new String[a.size()];
            for (int i = 0; i < a.size(); i++) {
                this.categories[i] = a.get(i).getAsString();
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("in-category(");
            boolean first = true;
            for (final String a : this.categories) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(a);
                first = false;
            }
            return sb.append(")").toString();
        }
    }

    public abstract class UnaryExpression extends Expression {
        public Expression operand;
        public String operator;

        /**
         * The object passed in is the operand itself, so it must be a one-key condition.
         */
        public UnaryExpression(final JsonObject json) {
            this.operand = this.parse(json);
        }

        @Override
        public String toString() {
            return String.format("%s(%s)", this.operator, this.operand.toString());
        }
    }

    public class NotExpression extends UnaryExpression {
        public NotExpression(final JsonObject json) {
            super(json);
            this.operator = "!";
        }

        @Override
        public boolean evaluate() {
            return !this.operand.evaluate();
        }
    }

    public abstract class BinaryExpression extends Expression {
        public Expression left, right;
        public String operator;

        public BinaryExpression() {
        }

        /**
         * Only the first two array elements are read, as left then right. Further elements are
         * ignored, and fewer than two makes the array lookup throw.
         */
        public BinaryExpression(final JsonArray a) {
            for (int i = 0; i < 2; i++) {
                final Expression e = this.parse(a.get(i).getAsJsonObject());
                if (i==0) this.left = e;
                else this.right = e;
            }
        }

        @Override
        public String toString() {
            return new StringBuilder()
                .append(this.left instanceof Reference? this.left.toString() : String.format("(%s)", this.left.toString()))
                .append(String.format(" %s ", this.operator))
                .append(this.right instanceof Reference? this.right.toString() : String.format("(%s)", this.right.toString())).toString();
        }
    }

    /**
     * Uses the no-argument parent constructor, so no array is read. The single key becomes a named
     * reference on the left, and its value, read as text, becomes a type 0 literal on the right;
     * {"weight": 2} gives the literal "2". Any key count other than one throws JsonParseException.
     */
    public abstract class ComparisonExpression extends BinaryExpression {
        public ComparisonExpression(final JsonObject json) {
            super();
            if (json.keySet().size() != 1) {
                throw new JsonParseException("Too many terms: " + json.toString());
            }
            final String termA = (String)json.keySet().toArray()[0];
            this.left = new Reference.NamedReference(termA);
            final String literal = json.get(termA).getAsString();
            this.right = new Literal(0, literal);
        }

        @Override
        public String toString() {
            return new StringBuilder()
                .append(this.left instanceof Reference? this.left.toString() : String.format("(%s)", this.left.toString()))
                .append(String.format(" %s ", this.operator))
                .append(this.right instanceof Reference? this.right.toString() : String.format("(%s)", this.right.toString())).toString();
        }
    }

    public class OrExpression extends BinaryExpression {
        public OrExpression(final JsonArray a) {
            super(a);
            this.operator = "||";
        }

        @Override
        public boolean evaluate() {
            return this.left.evaluate() || this.right.evaluate();
        }
    }

    public class AndExpression extends BinaryExpression {
        public AndExpression(final JsonArray a) {
            super(a);
            this.operator = "&&";
        }

        @Override
        public boolean evaluate() {
            return this.left.evaluate() && this.right.evaluate();
        }
    }

    /**
     * The six comparisons differ only in their operator text and in which sign of
     * left.compareTo(right) counts as true. A result of -1 satisfies less, less-eq and not-equals,
     * and 0 satisfies greater-eq, less-eq and equals.
     */
    public class GreaterExpression extends ComparisonExpression {
        public GreaterExpression(final JsonObject json) {
            super(json);
            this.operator = ">";
        }

        @Override
        public boolean evaluate() {
            return ((Reference)this.left).compareTo((Reference)this.right) > 0;
        }
    }

    public class LessExpression extends ComparisonExpression {
        public LessExpression(final JsonObject json) {
            super(json);
            this.operator = "<";
        }

        @Override
        public boolean evaluate() {
            return ((Reference)this.left).compareTo((Reference)this.right) < 0;
        }
    }

    public class GreaterEqExpression extends ComparisonExpression {
        public GreaterEqExpression(final JsonObject json) {
            super(json);
            this.operator = ">=";
        }

        @Override
        public boolean evaluate() {
            return ((Reference)this.left).compareTo((Reference)this.right) >= 0;
        }
    }

    public class LessEqExpression extends ComparisonExpression {
        public LessEqExpression(final JsonObject json) {
            super(json);
            this.operator = "<=";
        }

        @Override
        public boolean evaluate() {
            return ((Reference)this.left).compareTo((Reference)this.right) <= 0;
        }
    }

    public class EqualsExpression extends ComparisonExpression {
        public EqualsExpression(final JsonObject json) {
            super(json);
            this.operator = "==";
        }

        @Override
        public boolean evaluate() {
            return ((Reference)this.left).compareTo((Reference)this.right) == 0;
        }
    }

    public class NotEqualsExpression extends ComparisonExpression {
        public NotEqualsExpression(final JsonObject json) {
            super(json);
            this.operator = "!=";
        }

        @Override
        public boolean evaluate() {
            return ((Reference)this.left).compareTo((Reference)this.right) != 0;
        }
    }
}
