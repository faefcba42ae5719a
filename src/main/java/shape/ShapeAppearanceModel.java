package shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RelativeCornerSize;

/**
 * Shape appearance model that defines the {@link CornerTreatment} and {@link
 * EdgeTreatment} on each corner of a rectangle and the {@link CornerSize} for each corner, since
 * corners can be different sized.
 *
 * <p>To create modified instances of a ShapeAppearanceModel, its necessary to start with a {@link
 * Builder}. See some examples in {@link #withCornerSize(float)} and {@link
 * #withCornerSize(CornerSize)}.
 */
public class ShapeAppearanceModel {

  /**
   * Not read anywhere in this class; the constructors and the attribute readers never fall back to
   * it.
   */
  public static final CornerSize defaultCornerSize = new RelativeCornerSize(0.5f);

  /**
   * The twelve fields mirror the Builder fields one for one. A new field must also be copied in
   * the private constructor and in Builder(ShapeAppearanceModel), or toBuilder() and build()
   * silently drop it.
   */
  CornerTreatment topLeftCorner;
    CornerTreatment topRightCorner;
    CornerTreatment bottomRightCorner;
    CornerTreatment bottomLeftCorner;

    CornerSize topLeftCornerSize;
    CornerSize topRightCornerSize;
    CornerSize bottomRightCornerSize;
    CornerSize bottomLeftCornerSize;

    EdgeTreatment topLeftEdge;
    EdgeTreatment topRightEdge;
    EdgeTreatment bottomRightEdge;
    EdgeTreatment bottomLeftEdge;

  /** Constructs shape appearance shape model with customizable shapes. */
  public ShapeAppearanceModel()
  {
    // Same starting values as the no-argument Builder: default corner and edge treatments with
    // absolute sizes of 0. Keep the two in step.
    this.topLeftCorner = CornerTreatments.createCornerTreatment();
    this.topRightCorner = CornerTreatments.createCornerTreatment();
    this.bottomRightCorner = CornerTreatments.createCornerTreatment();
    this.bottomLeftCorner = CornerTreatments.createCornerTreatment();
    this.topLeftCornerSize = new AbsoluteCornerSize(0);
    this.topRightCornerSize = new AbsoluteCornerSize(0);
    this.bottomRightCornerSize = new AbsoluteCornerSize(0);
    this.bottomLeftCornerSize = new AbsoluteCornerSize(0);
    this.topLeftEdge = CornerTreatments.createEdgeTreatment();
    this.topRightEdge = CornerTreatments.createEdgeTreatment();
    this.bottomRightEdge = CornerTreatments.createEdgeTreatment();
    this.bottomLeftEdge = CornerTreatments.createEdgeTreatment();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates a builder from the given shape appearance style and overlay style (0 for no
   * overlay).
   */
  public static Builder createFromAttributes(
      Context context, int defaultStyle, int defaultStyleOverlay) {
    // A default corner size of 0 means a corner with no size attribute, or one of an unsupported
    // value type, ends up with an absolute size of 0 pixels.
    return createFromAttributes(context, defaultStyle, defaultStyleOverlay, 0);
  }

  private static Builder createFromAttributes(
      Context context, int defaultStyle, int defaultStyleOverlay, int defaultCornerSize) {
    return createFromStyles(
        context, defaultStyle, defaultStyleOverlay, new AbsoluteCornerSize(defaultCornerSize));
  }

  private static Builder createFromStyles(
      Context context, int defaultStyle, int defaultStyleOverlay, CornerSize defaultCornerSize) {
    // Apply the base style first and wrap the overlay around it, so any attribute the overlay sets
    // takes precedence over the base style.
    ContextThemeWrapper themedContext = new ContextThemeWrapper(context, defaultStyle);
    // An overlay id of 0 means none was given, and no second wrapper is created.
    if (defaultStyleOverlay != 0) {
      themedContext = new ContextThemeWrapper(themedContext, defaultStyleOverlay);
    }
    TypedArray a = themedContext.obtainStyledAttributes(R.styleable.ShapeAppearance);

    // The try/finally recycles the TypedArray even if reading throws. The returned Builder holds
    // only CornerSize objects built from it, never the array itself.
    try {
      // Allow shapeAppearance to define all shape appearance attributes or define individual shape
      // aspects like corner family or corner radius. Individual attrs override the top-level ones.
      int defaultCornerFamily =
          a.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
      // Each corner family falls back to the shared family, which is 0 when that attribute is
      // absent too.
      int cornerFamilyTopLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, defaultCornerFamily);
      int cornerFamilyTopRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, defaultCornerFamily);
      int cornerFamilyBottomRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, defaultCornerFamily);
      int cornerFamilyBottomLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, defaultCornerFamily);

      // Sizes fall back in three levels: the per-corner attribute, then the shared size attribute,
      // then defaultCornerSize. Example: a shared size of 8dp with only the top-left set to 50%
      // gives top-left a relative 0.5 and the other three 8dp in pixels.
      CornerSize cornerSize =
          getCornerSize(
              a,
              R.styleable.ShapeAppearance_cornerSize,
              defaultCornerSize);
      CornerSize cornerSizeTopLeft = getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
      CornerSize cornerSizeTopRight = getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
      CornerSize cornerSizeBottomRight = getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
      CornerSize cornerSizeBottomLeft = getCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);

      // Each setter applies the family's treatment first and the size second, so the size read
      // here always wins over any radius the treatment carries.
      return new Builder()
          .setTopLeftCorner(cornerFamilyTopLeft, cornerSizeTopLeft)
          .setTopRightCorner(cornerFamilyTopRight, cornerSizeTopRight)
          .setBottomRightCorner(cornerFamilyBottomRight, cornerSizeBottomRight)
          .setBottomLeftCorner(cornerFamilyBottomLeft, cornerSizeBottomLeft);
    } finally {
      a.recycle();
    }
  }

  /**
   * Creates a builder from the shape appearance and overlay styles found in the given attribute
   * set, the default style attribute and the default style resource.
   */
  public static Builder createFromAttributeSet(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    return createFromAttributeSet(context, attrs, defStyleAttr, defStyleRes, 0);
  }

  public static Builder createFromAttributeSet(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      int defaultCornerSize) {
    return createFromAttributeSet(
        context, attrs, defStyleAttr, defStyleRes, new AbsoluteCornerSize(defaultCornerSize));
  }

  /**
   * Creates a builder from the shape appearance and overlay styles found in the given attribute
   * set, the default style attribute and the default style resource.
   */
  public static Builder createFromAttributeSet(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      CornerSize defaultCornerSize) {
    // Only the two style references are read here. The shape attributes themselves are read from
    // those styles in createFromStyles.
    TypedArray a =
        context.obtainStyledAttributes(
            attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);

    // Both ids are 0 when the attribute is absent; an overlay id of 0 is then skipped in
    // createFromStyles.
    int shapeAppearanceResId =
        a.getResourceId(
            R.styleable.MaterialShape_shapeAppearance,
            0);
    int shapeAppearanceOverlayResId =
        a.getResourceId(
            R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
    // Recycled before the call below, which obtains its own TypedArray. Only the two int ids are
    // needed afterwards.
    a.recycle();

    return createFromStyles(
        context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
  }

  /**
   * Dimensions become absolute pixel sizes and fractions become relative sizes. An absent
   * attribute, or any other value type, yields defaultValue.
   */
  private static CornerSize getCornerSize(
      TypedArray a, int index, CornerSize defaultValue) {
    TypedValue value = a.peekValue(index);

    if (value == null) {
      return defaultValue;
    }

    // complexToDimensionPixelSize rounds to whole pixels and never turns a nonzero size into 0.
    // Example: 4dp at density 2.0 gives 8.
    if (value.type == TypedValue.TYPE_DIMENSION) {
      return new AbsoluteCornerSize(
          TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
    } else if (value.type == TypedValue.TYPE_FRACTION) {
      // With base and pbase both 1 the fraction comes back unscaled, so both 50% and 50%p give
      // 0.5.
      return new RelativeCornerSize(value.getFraction(/*base=*/ 1.0f, /*pbase=*/ 1.0f));
    }

    return defaultValue;
  }

  public EdgeTreatment getBottomRightEdge() {
    return bottomRightEdge;
  }

  public CornerTreatment getBottomLeftCorner() {
    return bottomLeftCorner;
  }

  public CornerSize getBottomLeftCornerSize() {
    return bottomLeftCornerSize;
  }

  public CornerTreatment getBottomRightCorner() {
    return bottomRightCorner;
  }

  public CornerSize getBottomRightCornerSize() {
    return bottomRightCornerSize;
  }

  public EdgeTreatment getBottomLeftEdge() {
    return bottomLeftEdge;
  }

  public EdgeTreatment getTopRightEdge() {
    return topRightEdge;
  }

  public EdgeTreatment getTopLeftEdge() {
    return topLeftEdge;
  }

  public CornerTreatment getTopLeftCorner() {
    return topLeftCorner;
  }

  public CornerSize getTopLeftCornerSize() {
    return topLeftCornerSize;
  }

  public CornerTreatment getTopRightCorner() {
    return topRightCorner;
  }

  public CornerSize getTopRightCornerSize() {
    return topRightCornerSize;
  }

  /**
   * Checks whether all four edges are plain EdgeTreatments and all four corners are
   * RoundedCornerTreatments of the same size.
   */
  public boolean isRoundRect(RectF bounds) {
    // Edges must be exactly EdgeTreatment, because getClass() is compared and any subclass fails.
    // The corners below use instanceof and accept subclasses of RoundedCornerTreatment.
    boolean allEdges =
        bottomLeftEdge.getClass().equals(EdgeTreatment.class)
            && topRightEdge.getClass().equals(EdgeTreatment.class)
            && topLeftEdge.getClass().equals(EdgeTreatment.class)
            && bottomRightEdge.getClass().equals(EdgeTreatment.class);
    // Sizes are resolved against bounds before comparing, so an absolute and a relative size match
    // when they give the same pixels for these bounds. The comparison is exact float equality.
    float leftCornerSize = topLeftCornerSize.getCornerSize(bounds);
    boolean allCornersSameSize =
        topRightCornerSize.getCornerSize(bounds) == leftCornerSize
            && bottomLeftCornerSize.getCornerSize(bounds) == leftCornerSize
            && bottomRightCornerSize.getCornerSize(bounds) == leftCornerSize;
    boolean cornersAreRounded =
        (topRightCorner instanceof RoundedCornerTreatment)
            && (topLeftCorner instanceof RoundedCornerTreatment)
            && (bottomRightCorner instanceof RoundedCornerTreatment)
            && (bottomLeftCorner instanceof RoundedCornerTreatment);
    return allEdges && allCornersSameSize && cornersAreRounded;
  }

  // All methods for creating shape model based on the current model

  public Builder toBuilder() {
    // The builder takes this model's treatment and size objects by reference, so the derived model
    // shares those instances with this one.
    return new Builder(this);
  }

  /** Creates a shape appearance model with all corner sizes set to the given size. */
  public ShapeAppearanceModel withCornerSize(float cornerSize) {
    // Treatments and edges are kept; only the four sizes are replaced, as absolute pixel sizes.
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /** Creates a shape appearance model with all corner sizes set to the given size. */
  public ShapeAppearanceModel withCornerSize(CornerSize cornerSize) {
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /** Creates a shape appearance model with each corner separately transformed. */
  public ShapeAppearanceModel withTransformedCornerSizes(CornerSizeUnaryOperator transformer) {
    // The transformer receives this model's sizes, not the builder's. It runs once per corner, in
    // the order top-left, top-right, bottom-left, bottom-right.
    return toBuilder()
        .setTopLeftCornerSize(transformer.apply(getTopLeftCornerSize()))
        .setTopRightCornerSize(transformer.apply(getTopRightCornerSize()))
        .setBottomLeftCornerSize(transformer.apply(getBottomLeftCornerSize()))
        .setBottomRightCornerSize(transformer.apply(getBottomRightCornerSize()))
        .build();
  }

  // end of methods for creating based on the current model

  private ShapeAppearanceModel(Builder builder) {
    // References only, no copies; keep this in step with the field list and
    // Builder(ShapeAppearanceModel).
    topLeftCorner = builder.topLeftCorner;
    topRightCorner = builder.topRightCorner;
    bottomRightCorner = builder.bottomRightCorner;
    bottomLeftCorner = builder.bottomLeftCorner;
    topLeftCornerSize = builder.topLeftCornerSize;
    topRightCornerSize = builder.topRightCornerSize;
    bottomRightCornerSize = builder.bottomRightCornerSize;
    bottomLeftCornerSize = builder.bottomLeftCornerSize;
    topLeftEdge = builder.topLeftEdge;
    topRightEdge = builder.topRightEdge;
    bottomRightEdge = builder.bottomRightEdge;
    bottomLeftEdge = builder.bottomLeftEdge;
  }

  /** Builder for shape appearance. */
  public static final class Builder {
    private CornerTreatment topLeftCorner;
    private CornerTreatment topRightCorner;
    private CornerTreatment bottomRightCorner;
    private CornerTreatment bottomLeftCorner;
    private CornerSize topLeftCornerSize;
    private CornerSize topRightCornerSize;
    private CornerSize bottomRightCornerSize;
    private CornerSize bottomLeftCornerSize;
    private EdgeTreatment topLeftEdge;
    private EdgeTreatment topRightEdge;
    private EdgeTreatment bottomRightEdge;
    private EdgeTreatment bottomLeftEdge;

    /** Constructs a new builder with default corner and edge treatments and zero corner sizes. */
    public Builder() {
      topLeftCorner = CornerTreatments.createCornerTreatment();
      topRightCorner = CornerTreatments.createCornerTreatment();
      bottomRightCorner = CornerTreatments.createCornerTreatment();
      bottomLeftCorner = CornerTreatments.createCornerTreatment();
      topLeftCornerSize = new AbsoluteCornerSize(0);
      topRightCornerSize = new AbsoluteCornerSize(0);
      bottomRightCornerSize = new AbsoluteCornerSize(0);
      bottomLeftCornerSize = new AbsoluteCornerSize(0);
      topLeftEdge = CornerTreatments.createEdgeTreatment();
      topRightEdge = CornerTreatments.createEdgeTreatment();
      bottomRightEdge = CornerTreatments.createEdgeTreatment();
      bottomLeftEdge = CornerTreatments.createEdgeTreatment();
    }

    /** Extracts the corner size from the corner treatment, or -1 if it has none. */
    private static float getTreatmentSize(CornerTreatment size) {
      // -1 marks "no size". Callers test for exactly -1, so a treatment radius of -1 cannot be
      // told apart from having none.
      if (size instanceof RoundedCornerTreatment) {
        return ((RoundedCornerTreatment) size).radius;
      } else if (size instanceof CutCornerTreatment) {
        return ((CutCornerTreatment) size).radius;
      }
      return -1f;
    }

    /**
     * Set the corner size for the top left corner.
     *
     * @param cornerSize the corner size in pixels.
     */
    public Builder setTopLeftCornerSize(float cornerSize) {
      this.topLeftCornerSize = new AbsoluteCornerSize(cornerSize);
      return this;
    }

    /**
     * Set the corner size for the top left corner.
     *
     * @param cornerSize Use {@link AbsoluteCornerSize} for an absolute size, {@link
     *     RelativeCornerSize} for a relative size.
     */
    public Builder setTopLeftCornerSize(CornerSize cornerSize) {
      this.topLeftCornerSize = cornerSize;
      return this;
    }

    /**
     * Set the top right corner with the corner size.
     *
     * @param cornerFamily the corner family, turned into a treatment by {@link
     *     CornerTreatments#createCornerTreatment(int)}.
     * @param cornerSize Use {@link AbsoluteCornerSize} for an absolute size, {@link
     *     RelativeCornerSize} for a relative size.
     */
    public Builder setTopRightCorner(int cornerFamily, CornerSize cornerSize) {
      // Treatment first, size second: the treatment setter may already store a size from its
      // radius, and the explicit cornerSize then replaces it.
      return setTopRightCorner(CornerTreatments.createCornerTreatment(cornerFamily))
          .setTopRightCornerSize(cornerSize);
    }

    /**
     * Set the compound top right corner.
     *
     * @param cornerTreatment corner treatment.
     * @see CornerTreatments#createCornerTreatment(int)
     */
    public Builder setTopRightCorner(CornerTreatment cornerTreatment) {
      this.topRightCorner = cornerTreatment;
      // Also take the corner size from the treatment, if it has one.
      float cornerSize = getTreatmentSize(cornerTreatment);
      // Any other treatment type returns -1 and leaves the previously set top right size
      // untouched.
      if (cornerSize != -1) {
        setTopRightCornerSize(cornerSize);
      }
      return this;
    }

    /**
     * Set the corner size for the top right corner.
     *
     * @param cornerSize the corner size in pixels.
     */
    public Builder setTopRightCornerSize(float cornerSize) {
      topRightCornerSize = new AbsoluteCornerSize(cornerSize);
      return this;
    }

    /**
     * Set the corner size for the top right corner.
     *
     * @param cornerSize Use {@link AbsoluteCornerSize} for an absolute size, {@link
     *     RelativeCornerSize} for a relative size.
     */
    public Builder setTopRightCornerSize(CornerSize cornerSize) {
      topRightCornerSize = cornerSize;
      return this;
    }

    /**
     * Set the bottom left corner with the corner size.
     *
     * @param cornerFamily the corner family, turned into a treatment by {@link
     *     CornerTreatments#createCornerTreatment(int)}.
     * @param cornerSize Use {@link AbsoluteCornerSize} for an absolute size, {@link
     *     RelativeCornerSize} for a relative size.
     */
    public Builder setBottomLeftCorner(int cornerFamily, CornerSize cornerSize) {
      return setBottomLeftCorner(CornerTreatments.createCornerTreatment(cornerFamily))
          .setBottomLeftCornerSize(cornerSize);
    }

    /**
     * Set the compound bottom left corner.
     *
     * @param cornerTreatment corner treatment.
     * @see CornerTreatments#createCornerTreatment(int)
     */
    public Builder setBottomLeftCorner(CornerTreatment cornerTreatment) {
      this.bottomLeftCorner = cornerTreatment;
      // Also take the corner size from the treatment, if it has one.
      float cornerSize = getTreatmentSize(cornerTreatment);
      // Same rule as for the other corners: only a rounded or cut treatment changes the size.
      if (cornerSize != -1) {
        setBottomLeftCornerSize(cornerSize);
      }
      return this;
    }

    /**
     * Set the corner size for the bottom left corner.
     *
     * @param cornerSize the corner size in pixels.
     */
    public Builder setBottomLeftCornerSize(float cornerSize) {
      bottomLeftCornerSize = new AbsoluteCornerSize(cornerSize);
      return this;
    }

    /**
     * Set the corner size for the bottom left corner.
     *
     * @param cornerSize Use {@link AbsoluteCornerSize} for an absolute size, {@link
     *     RelativeCornerSize} for a relative size.
     */
    public Builder setBottomLeftCornerSize(CornerSize cornerSize) {
      bottomLeftCornerSize = cornerSize;
      return this;
    }

    /**
     * Set the bottom right corner with the corner size.
     *
     * @param cornerFamily the corner family, turned into a treatment by {@link
     *     CornerTreatments#createCornerTreatment(int)}.
     * @param cornerSize Use {@link AbsoluteCornerSize} for an absolute size, {@link
     *     RelativeCornerSize} for a relative size.
     */
    public Builder setBottomRightCorner(int cornerFamily, CornerSize cornerSize) {
      return setBottomRightCorner(CornerTreatments.createCornerTreatment(cornerFamily))
          .setBottomRightCornerSize(cornerSize);
    }

    /**
     * Set the compound bottom right corner.
     *
     * @param cornerTreatment corner treatment.
     * @see CornerTreatments#createCornerTreatment(int)
     */
    public Builder setBottomRightCorner(CornerTreatment cornerTreatment) {
      this.bottomRightCorner = cornerTreatment;
      // Also take the corner size from the treatment, if it has one.
      float cornerSize = getTreatmentSize(cornerTreatment);
      if (cornerSize != -1) {
        setBottomRightCornerSize(cornerSize);
      }
      return this;
    }

    /**
     * Set the corner size for the bottom right corner.
     *
     * @param cornerSize the corner size in pixels.
     */
    public Builder setBottomRightCornerSize(float cornerSize) {
      bottomRightCornerSize = new AbsoluteCornerSize(cornerSize);
      return this;
    }

    /**
     * Set the corner size for the bottom right corner.
     *
     * @param cornerSize Use {@link AbsoluteCornerSize} for an absolute size, {@link
     *     RelativeCornerSize} for a relative size.
     */
    public Builder setBottomRightCornerSize(CornerSize cornerSize) {
      bottomRightCornerSize = cornerSize;
      return this;
    }

    /**
     * Set the top left corner with the corner size.
     *
     * @param cornerFamily the corner family, turned into a treatment by {@link
     *     CornerTreatments#createCornerTreatment(int)}.
     * @param cornerSize Use {@link AbsoluteCornerSize} for an absolute size, {@link
     *     RelativeCornerSize} for a relative size.
     */
    public Builder setTopLeftCorner(int cornerFamily, CornerSize cornerSize) {
      return setTopLeftCorner(CornerTreatments.createCornerTreatment(cornerFamily))
          .setTopLeftCornerSize(cornerSize);
    }

    /**
     * Set the compound top left corner.
     *
     * @param cornerTreatment corner treatment.
     * @see CornerTreatments#createCornerTreatment(int)
     */
    public Builder setTopLeftCorner(CornerTreatment cornerTreatment) {
      this.topLeftCorner = cornerTreatment;
      // Also take the corner size from the treatment, if it has one.
      float cornerSize = getTreatmentSize(cornerTreatment);
      if (cornerSize != -1) {
        setTopLeftCornerSize(cornerSize);
      }
      return this;
    }

    /** Builds a shape appearance model based on the parameters. */
    public ShapeAppearanceModel build() {
      // The model copies the builder's references at this point. Later setter calls on this
      // builder reassign builder fields only and do not change this model.
      return new ShapeAppearanceModel(this);
    }

    /** Set all corner sizes with a pixel value. */
    public Builder setAllCornerSizes(float cornerSize) {
      // Absolute pixel sizes for all four corners; the corner treatments are left as they are.
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize);
    }

    /**
     * Set all corner sizes with a relative or absolute corner size.
     *
     * @param cornerSize Use {@link AbsoluteCornerSize} for an absolute size, {@link
     *     RelativeCornerSize} for a relative size.
     */
    public Builder setAllCornerSizes(CornerSize cornerSize) {
      // All four corners receive the same CornerSize instance.
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize);
    }

    /**
     * Constructs a shape appearance model for shape appearance that is identical to the incoming
     * shape.
     *
     * @param previousShapeModel Shape to replicate.
     */
    public Builder(ShapeAppearanceModel previousShapeModel) {
      // Reference copies: the builder and previousShapeModel share treatment and size objects
      // until a setter replaces one.
      this.topLeftCorner = previousShapeModel.topLeftCorner;
      this.topRightCorner = previousShapeModel.topRightCorner;
      this.bottomRightCorner = previousShapeModel.bottomRightCorner;
      this.bottomLeftCorner = previousShapeModel.bottomLeftCorner;
      this.topLeftCornerSize = previousShapeModel.topLeftCornerSize;
      this.topRightCornerSize = previousShapeModel.topRightCornerSize;
      this.bottomRightCornerSize = previousShapeModel.bottomRightCornerSize;
      this.bottomLeftCornerSize = previousShapeModel.bottomLeftCornerSize;
      this.topLeftEdge = previousShapeModel.topLeftEdge;
      this.topRightEdge = previousShapeModel.topRightEdge;
      this.bottomRightEdge = previousShapeModel.bottomRightEdge;
      this.bottomLeftEdge = previousShapeModel.bottomLeftEdge;
    }
  }


  /** A unary operator interface to allow to transformation of corner size when copying. */
  public interface CornerSizeUnaryOperator {
    /**
     * The result is stored as is, so returning the argument leaves that corner unchanged.
     */
    CornerSize apply(CornerSize cornerSize);
  }
}
