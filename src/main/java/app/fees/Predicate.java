package app.fees;

/**
 * The marker type of AdSlotCache; it declares no members.
 */
public interface Predicate {
}
