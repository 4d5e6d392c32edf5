package shape;

import android.graphics.RectF;

/**
 * A {@link CornerSize} that is a share of the shorter side of the bounds. Fractions are raw, so
 * 50% is 0.5.
 */
public class RelativeCornerSize implements CornerSize {
  private final float fraction;

  /**
   * Constructs a corner size of {@code fraction} of the shorter side of the bounds.
   *
   * @param fraction the share of the shorter side, 0.5 for half
   */
  public RelativeCornerSize(float fraction) {
    this.fraction = fraction;
  }

  /** Returns {@code fraction} times the shorter of the width and height of {@code bounds}. */
  @Override
  public float getCornerSize(RectF bounds) {
    return fraction * Math.min(bounds.width(), bounds.height());
  }
}
