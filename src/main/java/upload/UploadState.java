/*
 * Immutable value pairing a TransferState with a TransferError and an optional TransferProgress.
 * The shorter constructors default error to NONE and progress to null, and equality covers all
 * three fields.
 */
package upload;

import java.util.Objects;

public class UploadState {

  public final TransferError error;
  public final TransferState state;
  public final TransferProgress progress;

  public UploadState(TransferState state) {
    this(state, TransferError.NONE);
  }

  public UploadState(TransferState state, TransferError error) {
    this(state, error, null);
  }

  public UploadState(TransferState state, TransferError error, TransferProgress progress) {
    this.state = state;
    this.error = error;
    this.progress = progress;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    UploadState that = (UploadState) o;

    if (state != that.state) {
      return false;
    }

    if (error != that.error) {
      return false;
    }

    // Compares progress through TransferProgress.equals, treating two null progresses as equal.
    return Objects.equals(progress, that.progress);
  }

  @Override
  public int hashCode() {
    return Objects.hash(state, error, progress);
  }


}
