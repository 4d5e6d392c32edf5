package shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import me.zalbevex.amazonfeecalculator.R;

/**
 * A shape appearance entity which describes corner shape for every corner, corner radius for every
 * corner and edge shape and size for every edge (top, left, right, bottom).
 *
 * <p>Use {@link ShapeAppearanceModel.Builder} to construct one.
 */
public class ShapeAppearanceModel {
  public CornerTreatment cornerTopLeft;
  public CornerTreatment cornerTopRight;
  public CornerTreatment cornerBottomRight;
  public CornerTreatment cornerBottomLeft;

  public CornerSize cornerSizeTopLeft;
  public CornerSize cornerSizeTopRight;
  public CornerSize cornerSizeBottomRight;
  public CornerSize cornerSizeBottomLeft;

  public EdgeTreatment edgeTop;
  public EdgeTreatment edgeRight;
  public EdgeTreatment edgeBottom;
  public EdgeTreatment edgeLeft;

  public interface ShapeAppearanceTransform { }

  /** Constructs an empty {@code ShapeAppearanceModel} with default treatments and sizes. */
  public ShapeAppearanceModel() {
    cornerTopLeft = new RoundedCornerTreatment();
    cornerTopRight = new RoundedCornerTreatment();
    cornerBottomRight = new RoundedCornerTreatment();
    cornerBottomLeft = new RoundedCornerTreatment();

    cornerSizeTopLeft = new AbsoluteCornerSize(0);
    cornerSizeTopRight = new AbsoluteCornerSize(0);
    cornerSizeBottomRight = new AbsoluteCornerSize(0);
    cornerSizeBottomLeft = new AbsoluteCornerSize(0);

    edgeTop = new EdgeTreatment();
    edgeRight = new EdgeTreatment();
    edgeBottom = new EdgeTreatment();
    edgeLeft = new EdgeTreatment();
  }

  /** Returns a new {@link Builder} initialized with the given shape appearance attributes. */
  public static Builder builder(
      Context context, int shapeAppearanceResId, int shapeAppearanceOverlayResId) {
    return builderWithDefaultSize(
        context,
        shapeAppearanceResId,
        shapeAppearanceOverlayResId,
        new AbsoluteCornerSize(0));
  }

  /** Returns a new {@link Builder} initialized with the given shape appearance attributes. */
  public static Builder builderWithDefaultSize(
      Context context,
      int shapeAppearanceResId,
      int shapeAppearanceOverlayResId,
      CornerSize defaultCornerSize) {
    // With an overlay, the base style becomes the theme of a wrapper context and the overlay is
    // read against it. Overlay attributes win, and unset ones fall back to the base style.
    if (shapeAppearanceOverlayResId != 0) {
      // Create new ContextThemeWrapper which merges the provided resId (on top) of
      // the base context
      context = new ContextThemeWrapper(context, shapeAppearanceResId);
      shapeAppearanceResId = shapeAppearanceOverlayResId;
    }

    TypedArray attributes = context.obtainStyledAttributes(shapeAppearanceResId, R.styleable.ShapeAppearance);
    try {
      // Each corner falls back to cornerFamily, which defaults to 0 (rounded).
      int cornerFamily = attributes.getInt(R.styleable.ShapeAppearance_cornerFamily, 0); // Corner families are rounded by default.
      int cornerFamilyTopLeft = attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
      int cornerFamilyTopRight = attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
      int cornerFamilyBottomRight = attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
      int cornerFamilyBottomLeft = attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);

      // Sizes fall back the same way: the per-corner value, then cornerSize, then
      // defaultCornerSize.
      CornerSize cornerSize = getCornerSize(attributes, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);
      CornerSize cornerSizeTopLeft = getCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
      CornerSize cornerSizeTopRight = getCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
      CornerSize cornerSizeBottomRight = getCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
      CornerSize cornerSizeBottomLeft = getCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);

      Builder builder = new Builder();

      builder.cornerTopLeft = Util.createCornerTreatment(cornerFamilyTopLeft);
      // The attribute-derived size is set after the arc size, so it is the one the builder keeps.
      float topLeftArcSize = Builder.getCornerArcSize(builder.cornerTopLeft);
      if (topLeftArcSize != -1) {
        builder.setTopLeftAbsoluteCornerSize(topLeftArcSize);
      }
      builder.setTopLeftCornerSize(cornerSizeTopLeft);

      builder.cornerTopRight = Util.createCornerTreatment(cornerFamilyTopRight);
      float topRightArcSize = Builder.getCornerArcSize(builder.cornerTopRight);
      if (topRightArcSize != -1) {
        builder.setTopRightAbsoluteCornerSize(topRightArcSize);
      }
      builder.setTopRightCornerSize(cornerSizeTopRight);

      builder.cornerBottomRight = Util.createCornerTreatment(cornerFamilyBottomRight);
      float bottomRightArcSize = Builder.getCornerArcSize(builder.cornerBottomRight);
      if (bottomRightArcSize != -1) {
        builder.setBottomRightAbsoluteCornerSize(bottomRightArcSize);
      }
      builder.setBottomRightCornerSize(cornerSizeBottomRight);

      builder.cornerBottomLeft = Util.createCornerTreatment(cornerFamilyBottomLeft);
      float bottomLeftArcSize = Builder.getCornerArcSize(builder.cornerBottomLeft);
      if (bottomLeftArcSize != -1) {
        builder.setBottomLeftAbsoluteCornerSize(bottomLeftArcSize);
      }
      builder.setBottomLeftCornerSize(cornerSizeBottomLeft);

      return builder;
    } finally {
      // Recycling in finally returns the TypedArray even when reading an attribute throws.
      attributes.recycle();
    }
  }

  /**
   * Reads only the two appearance resource ids from the view attributes and recycles the array
   * before the styles are read. An id of 0 means no overlay.
   */
  public static Builder builderFromAttributes(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    AbsoluteCornerSize defaultCornerSize = new AbsoluteCornerSize(0);
    TypedArray attributes =
        context.obtainStyledAttributes(attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);
    int shapeAppearanceResId = attributes.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);
    int shapeAppearanceOverlayResId = attributes.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
    attributes.recycle();
    return builderWithDefaultSize(
        context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
  }

  /** Instantiates from the {@link Builder}. */
  private ShapeAppearanceModel(Builder builder) {
    cornerTopLeft = builder.cornerTopLeft;
    cornerTopRight = builder.cornerTopRight;
    cornerBottomRight = builder.cornerBottomRight;
    cornerBottomLeft = builder.cornerBottomLeft;

    cornerSizeTopLeft = builder.cornerSizeTopLeft;
    cornerSizeTopRight = builder.cornerSizeTopRight;
    cornerSizeBottomRight = builder.cornerSizeBottomRight;
    cornerSizeBottomLeft = builder.cornerSizeBottomLeft;

    edgeTop = builder.edgeTop;
    edgeRight = builder.edgeRight;
    edgeBottom = builder.edgeBottom;
    edgeLeft = builder.edgeLeft;
  }

  /** Returns a copy of the current {@code ShapeAppearanceModel} with a modified corner size. */
  public ShapeAppearanceModel withCornerSize(float cornerSize) {
    // Treatments and edges are kept; only the four sizes become the same absolute value.
    return toBuilder()
        .setTopLeftAbsoluteCornerSize(cornerSize)
        .setTopRightAbsoluteCornerSize(cornerSize)
        .setBottomRightAbsoluteCornerSize(cornerSize)
        .setBottomLeftAbsoluteCornerSize(cornerSize)
        .build();
  }

  /**
   * Returns a copy of the current {@code ShapeAppearanceModel} whose corner sizes are passed
   * through the given transform, which must be a {@link CornerSizeTransformer}.
   *
   * @param transform Transform object used to modify the corner sizes of {@code this} {@code
   *     ShapeAppearance}
   */
  public ShapeAppearanceModel transformCornerSizes(ShapeAppearanceTransform transform) {
    Builder builder = toBuilder();
    // transform must be a CornerSizeTransformer, otherwise this throws ClassCastException.
    CornerSizeTransformer transformer = (CornerSizeTransformer) transform;
    return builder
        .setTopLeftCornerSize(transformer.transform(cornerSizeTopLeft))
        .setTopRightCornerSize(transformer.transform(cornerSizeTopRight))
        .setBottomLeftCornerSize(transformer.transform(cornerSizeBottomLeft))
        .setBottomRightCornerSize(transformer.transform(cornerSizeBottomRight))
        .build();
  }

  /**
   * Dimensions become whole pixels for the current display metrics. Fractions are read raw, so 50%
   * becomes 0.5. A missing attribute or any other value type gives defaultValue.
   */
  public static CornerSize getCornerSize(
      TypedArray attributes, int index, CornerSize defaultValue) {
    TypedValue value = attributes.peekValue(index);
    if (value == null) {
      return defaultValue;
    }

    if (value.type == TypedValue.TYPE_DIMENSION) {
      return new AbsoluteCornerSize(
          TypedValue.complexToDimensionPixelSize(
              value.data, attributes.getResources().getDisplayMetrics()));
    } else if (value.type == TypedValue.TYPE_FRACTION) {
      return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
    } else {
      return defaultValue;
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public EdgeTreatment getEdgeTop() {
    return edgeTop;
  }

  /**
   * Returns {@code true} if all edges are straight and all corners are rounded and resolve to the
   * same size for the given {@code rectangle}, {@code false} otherwise.
   */
  public boolean isRoundRect(RectF rectangle) {
    // Edges must be exactly EdgeTreatment, so any subclass counts as not straight. Corners use
    // instanceof, so subclasses of RoundedCornerTreatment still count as rounded.
    boolean areEdgesStraight =
        edgeLeft.getClass().equals(EdgeTreatment.class)
        && edgeRight.getClass().equals(EdgeTreatment.class)
        && edgeTop.getClass().equals(EdgeTreatment.class)
        && edgeBottom.getClass().equals(EdgeTreatment.class);

    float topLeftCornerResolved = cornerSizeTopLeft.getCornerSize(rectangle);
    float topRightCornerResolved = cornerSizeTopRight.getCornerSize(rectangle);
    float bottomLeftCornerResolved = cornerSizeBottomLeft.getCornerSize(rectangle);
    float bottomRightCornerResolved = cornerSizeBottomRight.getCornerSize(rectangle);

    // Sizes are compared with exact float equality after resolving against the rectangle. A
    // relative and an absolute size can therefore match for one rectangle and not for another.
    boolean areCornersSameSize =
        topRightCornerResolved == topLeftCornerResolved
            && bottomLeftCornerResolved == topLeftCornerResolved
            && bottomRightCornerResolved == topLeftCornerResolved;

    boolean areCornersRounded =
        cornerTopRight instanceof RoundedCornerTreatment
        && cornerTopLeft instanceof RoundedCornerTreatment
        && cornerBottomRight instanceof RoundedCornerTreatment
        && cornerBottomLeft instanceof RoundedCornerTreatment;

    return areEdgesStraight && areCornersSameSize && areCornersRounded;
  }

  /**
   * Convenience class for modifying an existing {@link ShapeAppearanceModel}. A new {@link Builder}
   * can be obtained from an existing {@link ShapeAppearanceModel} via {@link
   * ShapeAppearanceModel#toBuilder}.
   */
  public static final class Builder {

    public CornerTreatment cornerTopLeft;
    public CornerTreatment cornerTopRight;
    public CornerTreatment cornerBottomRight;
    public CornerTreatment cornerBottomLeft;

    public CornerSize cornerSizeTopLeft;
    public CornerSize cornerSizeTopRight;
    public CornerSize cornerSizeBottomRight;
    public CornerSize cornerSizeBottomLeft;

    public EdgeTreatment edgeTop;
    public EdgeTreatment edgeRight;
    public EdgeTreatment edgeBottom;
    public EdgeTreatment edgeLeft;

    /**
     * Defaults match the model's no-argument constructor: rounded corners, size 0 and plain edges.
     */
    public Builder() {
      cornerTopLeft = new RoundedCornerTreatment();
      cornerTopRight = new RoundedCornerTreatment();
      cornerBottomRight = new RoundedCornerTreatment();
      cornerBottomLeft = new RoundedCornerTreatment();

      cornerSizeTopLeft = new AbsoluteCornerSize(0);
      cornerSizeTopRight = new AbsoluteCornerSize(0);
      cornerSizeBottomRight = new AbsoluteCornerSize(0);
      cornerSizeBottomLeft = new AbsoluteCornerSize(0);

      edgeTop = new EdgeTreatment();
      edgeRight = new EdgeTreatment();
      edgeBottom = new EdgeTreatment();
      edgeLeft = new EdgeTreatment();
    }

    /**
     * Copies references only; the builder and the model share the same treatment and size objects.
     */
    public Builder(ShapeAppearanceModel shapeAppearanceModel) {
      cornerTopLeft = shapeAppearanceModel.cornerTopLeft;
      cornerTopRight = shapeAppearanceModel.cornerTopRight;
      cornerBottomRight = shapeAppearanceModel.cornerBottomRight;
      cornerBottomLeft = shapeAppearanceModel.cornerBottomLeft;

      cornerSizeTopLeft = shapeAppearanceModel.cornerSizeTopLeft;
      cornerSizeTopRight = shapeAppearanceModel.cornerSizeTopRight;
      cornerSizeBottomRight = shapeAppearanceModel.cornerSizeBottomRight;
      cornerSizeBottomLeft = shapeAppearanceModel.cornerSizeBottomLeft;

      edgeTop = shapeAppearanceModel.edgeTop;
      edgeRight = shapeAppearanceModel.edgeRight;
      edgeBottom = shapeAppearanceModel.edgeBottom;
      edgeLeft = shapeAppearanceModel.edgeLeft;
    }

    /** Returns the arc size of a rounded or cut corner, or -1 for any other treatment. */
    public static float getCornerArcSize(CornerTreatment cornerTreatment) {
      if (cornerTreatment instanceof RoundedCornerTreatment) {
        return ((RoundedCornerTreatment) cornerTreatment).arcSize;
      } else if (cornerTreatment instanceof CutCornerTreatment) {
        return ((CutCornerTreatment) cornerTreatment).arcSize;
      }

      return -1;
    }

    /**
     * Sets the size of the top left corner as an absolute size. Defaults to 0.
     */
    public Builder setTopLeftAbsoluteCornerSize(float cornerSize) {
      cornerSizeTopLeft = new AbsoluteCornerSize(cornerSize);
      return this;
    }

    /**
     * Sets the size of the top left corner. Defaults to 0.
     *
     * @param cornerSize A {@link CornerSize} object that decides the size of the corner.
     */
    public Builder setTopLeftCornerSize(CornerSize cornerSize) {
      cornerSizeTopLeft = cornerSize;
      return this;
    }

    /**
     * Sets the size of the top right corner as an absolute size. Defaults to 0.
     */
    public Builder setTopRightAbsoluteCornerSize(float cornerSize) {
      cornerSizeTopRight = new AbsoluteCornerSize(cornerSize);
      return this;
    }

    /**
     * Sets the size of the top right corner. Defaults to 0.
     *
     * @param cornerSize A {@link CornerSize} object that decides the size of the corner.
     */
    public Builder setTopRightCornerSize(CornerSize cornerSize) {
      cornerSizeTopRight = cornerSize;
      return this;
    }

    /**
     * Sets the size of the bottom right corner as an absolute size. Defaults to 0.
     */
    public Builder setBottomRightAbsoluteCornerSize(float cornerSize) {
      cornerSizeBottomRight = new AbsoluteCornerSize(cornerSize);
      return this;
    }

    /**
     * Sets the size of the bottom right corner. Defaults to 0.
     *
     * @param cornerSize A {@link CornerSize} object that decides the size of the corner.
     */
    public Builder setBottomRightCornerSize(CornerSize cornerSize) {
      this.cornerSizeBottomRight = cornerSize;
      return this;
    }

    /**
     * Sets the size of the bottom left corner as an absolute size. Defaults to 0.
     */
    public Builder setBottomLeftAbsoluteCornerSize(float cornerSize) {
      cornerSizeBottomLeft = new AbsoluteCornerSize(cornerSize);
      return this;
    }

    /**
     * Sets the size of the bottom left corner. Defaults to 0.
     *
     * @param cornerSize A {@link CornerSize} object that decides the size of the corner.
     */
    public Builder setBottomLeftCornerSize(CornerSize cornerSize) {
      cornerSizeBottomLeft = cornerSize;
      return this;
    }

    /** Returns a new {@link ShapeAppearanceModel} that is configured with this builder's values. */
    public ShapeAppearanceModel build() {
      return new ShapeAppearanceModel(this);
    }
  }

  /**
   * The builder shares this model's objects, and build() makes a new model, leaving this one
   * unchanged.
   */
  public Builder toBuilder() {
    return new Builder(this);
  }
}
