/*
 * Wraps one parsed condition, which must be a single-key expression object; it evaluates to that
 * condition's result and prints as if (condition).
 */
package app.fees;

import com.google.gson.JsonObject;

public class IfExpression extends Expression {
    public Expression operand;

    public IfExpression(final JsonObject json) {
        this.operand = this.parse(json);
    }

    @Override
    public boolean evaluate() {
        return this.operand.evaluate();
    }

    @Override
    public String toString() {
        return String.format("if (%s)", this.operand.toString());
    }
}
