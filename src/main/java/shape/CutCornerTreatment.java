package shape;

/**
 * Material's cut corner treatment with a size readable from this package as radius. It is -1
 * ("no size") unless a caller sets it.
 */
public class CutCornerTreatment extends com.google.android.material.shape.CutCornerTreatment {
  float radius = -1;
}
