package shape;

/**
 * Material's rounded corner treatment with a radius readable from this package. The radius is -1
 * ("no size") unless a caller sets it.
 */
public class RoundedCornerTreatment extends com.google.android.material.shape.RoundedCornerTreatment {
  float radius = -1;
}
