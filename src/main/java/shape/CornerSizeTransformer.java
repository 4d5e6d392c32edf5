package shape;

/**
 * A {@link ShapeAppearanceModel.ShapeAppearanceTransform} that maps each corner size to a new one.
 * {@link ShapeAppearanceModel#transformCornerSizes} applies it to all four corners.
 */
public interface CornerSizeTransformer extends ShapeAppearanceModel.ShapeAppearanceTransform {

  /**
   * Returns the corner size that replaces {@code cornerSize}.
   *
   * @param cornerSize the current size of a corner
   */
  CornerSize transform(CornerSize cornerSize);
}
