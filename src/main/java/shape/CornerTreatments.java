package shape;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;

/** Creates the corner and edge treatments used by {@link ShapeAppearanceModel}. */
final class CornerTreatments {

  private CornerTreatments() {}

  /** Rounded for {@link CornerFamily#ROUNDED}, cut for {@link CornerFamily#CUT}, else the default. */
  static CornerTreatment createCornerTreatment(int cornerFamily) {
    switch (cornerFamily) {
      case CornerFamily.ROUNDED:
        return new RoundedCornerTreatment();
      case CornerFamily.CUT:
        return new CutCornerTreatment();
      default:
        return createCornerTreatment();
    }
  }

  /** The default corner treatment is rounded. */
  static CornerTreatment createCornerTreatment() {
    return new RoundedCornerTreatment();
  }

  static EdgeTreatment createEdgeTreatment() {
    return new EdgeTreatment();
  }
}
