/*
 * Traces a rounded corner into a ShapePath: a start point at radius times interpolation, then an
 * arc of angle inside a square twice that wide.
 */
package shape;

public class RoundedCornerTreatment extends CornerTreatment {
  public float arcSize = -1;

  @Override
  public void getCornerPath(ShapePath shapePath, float angle, float interpolation, float radius) {
    float arcSize = radius * interpolation;
    shapePath.startPath(0, arcSize, 180, 180 - angle);
    final float edgeSize = radius * 2 * interpolation;
    shapePath.addArc(0, 0, edgeSize, edgeSize, 180, angle);
  }
}
