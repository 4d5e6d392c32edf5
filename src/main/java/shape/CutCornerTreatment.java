package shape;

/** A corner cut off by a straight line, {@code radius} long along each edge. */
public class CutCornerTreatment extends CornerTreatment {
  /**
   * -1 means no arc size, so the builder keeps the size read from attributes.
   */
  public float arcSize = -1;

  /**
   * Starts on the incoming edge at {@code radius * interpolation} from the corner point and draws
   * a straight line to the point the same distance along the outgoing edge. For a 90 degree corner
   * the cut runs from (0, size) to (size, 0).
   */
  @Override
  public void getCornerPath(ShapePath shapePath, float angle, float interpolation, float radius) {
    float cutSize = radius * interpolation;
    shapePath.startPath(0, cutSize, 180, 180 - angle);
    // sin(90 - angle) rather than cos(angle), so a right angle gives exactly 0.
    shapePath.lineTo(
        (float) (Math.sin(Math.toRadians(angle)) * cutSize),
        (float) (Math.sin(Math.toRadians(90 - angle)) * cutSize));
  }
}
