package shape;

import android.graphics.RectF;

/** A {@link CornerSize} of a fixed number of pixels, whatever the bounds. */
public class AbsoluteCornerSize implements CornerSize {
  private final float size;

  /** Constructs a corner size of {@code size} pixels. */
  public AbsoluteCornerSize(float size) {
    this.size = size;
  }

  /** Returns the fixed size; {@code bounds} is ignored. */
  @Override
  public float getCornerSize(RectF bounds) {
    return size;
  }
}
