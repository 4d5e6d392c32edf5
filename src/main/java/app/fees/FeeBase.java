package app.fees;

/**
 * This class declares no members of its own, so it behaves exactly as its superclass.
 */
public class FeeBase extends a.q.f {}
