package shape;

/**
 * A straight edge. {@link ShapeAppearanceModel#isRoundRect} treats only this exact class as
 * straight, so any subclass counts as a shaped edge.
 */
public class EdgeTreatment { }
