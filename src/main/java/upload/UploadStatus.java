/*
 * Upload statuses paired with their string form, e.g. DONE with "uploadDone".
 */
package upload;

public enum UploadStatus {

  DONE("uploadDone"),
  ONGOING("uploadOngoing"),
  PENDING("uploadPending"),
  FAILED("uploadFailed"),
  PAUSED("uploadPaused"),
  TERMINATED("uploadTerminated");

  private final String value;

  UploadStatus(String value) {
    this.value = value;
  }

  /**
   * Matches ignoring case, so "UPLOADDONE" gives DONE; null or an unknown string gives null.
   */
  public static UploadStatus fromValue(String value) {
    if (value != null) {
      for (UploadStatus status : UploadStatus.values()) {
        if (value.equalsIgnoreCase(status.getValue())) {
          return status;
        }
      }
    }
    return null;
  }

  public String getValue() {
    return value;
  }


}
