package shape;

/**
 * The shape of one corner. Subclasses such as {@link RoundedCornerTreatment} and {@link
 * CutCornerTreatment} draw a rounded or cut corner; this base class gives a sharp corner.
 */
public class CornerTreatment {

  /**
   * Draws the corner into {@code shapePath} in the corner's own coordinates: the corner point is at
   * (0, 0), the incoming edge runs along the y axis and the outgoing edge leaves at {@code angle}
   * degrees from it.
   *
   * <p>The base treatment is a sharp corner, so the path starts and stays at the corner point.
   *
   * @param shapePath the path that records the corner
   * @param angle the angle between the two edges, in degrees (90 for a rectangle)
   * @param interpolation how far the corner is drawn, from 0 (sharp) to 1 (full size)
   * @param radius the size of the corner
   */
  public void getCornerPath(ShapePath shapePath, float angle, float interpolation, float radius) {
    shapePath.startPath(0, 0, 180, 180 - angle);
  }
}
