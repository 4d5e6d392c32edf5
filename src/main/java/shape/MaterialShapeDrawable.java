package shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A {@link Drawable} that fills its bounds with one colour. Its look is kept in {@link
 * #drawableState}; after changing the state, call {@link #refreshShape} to apply it and redraw.
 */
public class MaterialShapeDrawable extends Drawable {

  /** The state this drawable draws from. Changes take effect on {@link #refreshShape}. */
  public DrawableState drawableState = new DrawableState();

  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int fillColor;

  /** Constructs a drawable filled with white. */
  public MaterialShapeDrawable() {
    this(Color.WHITE);
  }

  /** Constructs a drawable filled with {@code fillColor}, an ARGB colour int. */
  public MaterialShapeDrawable(int fillColor) {
    this.fillColor = fillColor;
    fillPaint.setStyle(Paint.Style.FILL);
    applyState();
  }

  /**
   * Applies {@link #drawableState} to the paint and asks for a redraw. The fill colour's own alpha
   * is scaled by the state's alpha.
   */
  public void refreshShape() {
    applyState();
    invalidateSelf();
  }

  private void applyState() {
    float alpha = Math.max(0f, Math.min(1f, drawableState.alpha));
    fillPaint.setColor(fillColor);
    fillPaint.setAlpha(Math.round(Color.alpha(fillColor) * alpha));
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    if (bounds.isEmpty() || fillPaint.getAlpha() == 0) {
      return;
    }
    canvas.drawRect(bounds, fillPaint);
  }

  /** Sets the state's alpha from 0-255 and refreshes the shape. */
  @Override
  public void setAlpha(int alpha) {
    drawableState.alpha = alpha / 255f;
    refreshShape();
  }

  /** Returns the state's alpha as 0-255. */
  @Override
  public int getAlpha() {
    return Math.round(Math.max(0f, Math.min(1f, drawableState.alpha)) * 255);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    fillPaint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  /**
   * Returns {@link PixelFormat#TRANSPARENT} when nothing is drawn, {@link PixelFormat#OPAQUE} for an
   * opaque fill without a colour filter, and {@link PixelFormat#TRANSLUCENT} otherwise.
   */
  @Override
  public int getOpacity() {
    int paintAlpha = fillPaint.getAlpha();
    if (paintAlpha == 0) {
      return PixelFormat.TRANSPARENT;
    }
    if (paintAlpha == 255 && fillPaint.getColorFilter() == null) {
      return PixelFormat.OPAQUE;
    }
    return PixelFormat.TRANSLUCENT;
  }

  /**
   * What a {@link MaterialShapeDrawable} draws. Fields may be changed directly; call {@link
   * MaterialShapeDrawable#refreshShape} afterwards.
   */
  public static class DrawableState {
    /** Opacity of the fill, from 0 (invisible) to 1 (the fill colour's own alpha). */
    public float alpha = 1;
    /** Sum of the elevations of the view's parents, for the compat shadow. */
    public float parentOffset;
    /** The shadow drawn on platforms without native elevation shadows. */
    public CompatShadow compatShadow = new CompatShadow();
  }

  /** Settings of the compat shadow. Off by default. */
  public static class CompatShadow {
    public boolean enabled;
  }
}
