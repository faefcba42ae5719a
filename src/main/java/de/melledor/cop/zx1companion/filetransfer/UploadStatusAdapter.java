package de.melledor.cop.zx1companion.filetransfer;

import o2.f_2;
import o2.v_2;

import upload.UploadStatus;

/**
 * Converts UploadStatus to and from its string value for JSON.
 */
public class UploadStatusAdapter {


   @f_2
   public UploadStatus fromJson(String value) {
      return UploadStatus.fromValue(value);
   }

   @v_2
   public String toJson(UploadStatus status) {
      return status.getValue();
   }
}
