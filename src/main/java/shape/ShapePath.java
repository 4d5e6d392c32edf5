package shape;

import java.util.ArrayList;
import java.util.List;

/**
 * Records a path drawn by a {@link CornerTreatment}: where it starts, where it currently ends and
 * the steps taken in between, so a caller can read back what was drawn.
 *
 * <p>Coordinates follow {@link android.graphics.Canvas}: x grows to the right, y grows downwards,
 * and angles are in degrees, clockwise from the positive x axis.
 */
public class ShapePath {
  public float startX;
  public float startY;
  /** The current position: the start point, moved by every step since. */
  public float endX;
  public float endY;
  public float shadowStartAngle;
  public float shadowEndAngle;

  /** The steps since the last {@link #startPath}, in the order they were added. */
  public final List<PathOperation> operations = new ArrayList<>();

  /**
   * Starts a new path at (startX, startY), discarding any earlier steps.
   *
   * @param startX x coordinate of the start point
   * @param startY y coordinate of the start point
   * @param shadowStartAngle the angle, in degrees, at which a shadow along the path begins
   * @param shadowEndAngle the angle, in degrees, at which a shadow along the path ends
   */
  public void startPath(float startX, float startY, float shadowStartAngle, float shadowEndAngle) {
    this.startX = startX;
    this.startY = startY;
    this.endX = startX;
    this.endY = startY;
    this.shadowStartAngle = shadowStartAngle;
    this.shadowEndAngle = shadowEndAngle;
    operations.clear();
  }

  /** Adds a straight line from the current position to (x, y), which becomes the end point. */
  public void lineTo(float x, float y) {
    operations.add(new PathLineOperation(x, y));
    endX = x;
    endY = y;
  }

  /**
   * Adds an arc of the oval inscribed in the given rectangle, from {@code startAngle} through
   * {@code sweepAngle} degrees. The end point becomes the point of the oval at {@code startAngle +
   * sweepAngle}.
   *
   * @param left left side of the oval's bounds
   * @param top top side of the oval's bounds
   * @param right right side of the oval's bounds
   * @param bottom bottom side of the oval's bounds
   * @param startAngle where the arc begins, in degrees
   * @param sweepAngle how far the arc turns, in degrees; negative turns anticlockwise
   */
  public void addArc(
      float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
    operations.add(new PathArcOperation(left, top, right, bottom, startAngle, sweepAngle));
    double centerX = (left + right) / 2.0;
    double centerY = (top + bottom) / 2.0;
    double radiusX = (right - left) / 2.0;
    double radiusY = (bottom - top) / 2.0;
    double endAngle = Math.toRadians(startAngle + sweepAngle);
    endX = (float) (centerX + radiusX * Math.cos(endAngle));
    endY = (float) (centerY + radiusY * Math.sin(endAngle));
  }

  /** One step of a {@link ShapePath}. */
  public abstract static class PathOperation { }

  /** A straight line from the previous position to (x, y). */
  public static class PathLineOperation extends PathOperation {
    public final float x;
    public final float y;

    PathLineOperation(float x, float y) {
      this.x = x;
      this.y = y;
    }
  }

  /** An arc of the oval inscribed in (left, top, right, bottom). */
  public static class PathArcOperation extends PathOperation {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final float startAngle;
    public final float sweepAngle;

    PathArcOperation(
        float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.startAngle = startAngle;
      this.sweepAngle = sweepAngle;
    }
  }
}
