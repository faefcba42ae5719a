/*
 * Phases of a transfer as reported by TransferStatusLiveData.
 */
package upload;

public enum TransferState {
  IDLE,
  ERROR,
  ONGOING,
  COMPLETED
}
