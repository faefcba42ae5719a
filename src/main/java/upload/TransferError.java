/*
 * Error reasons an UploadState carries; NONE means no error.
 */
package upload;

public enum TransferError {
  NONE,
  STORAGE_PERMISSION_MISSING,

}
