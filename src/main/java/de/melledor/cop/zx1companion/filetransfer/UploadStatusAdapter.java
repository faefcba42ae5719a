/*
 * Moshi adapter that maps UploadStatus to and from its JSON string through fromValue and getValue.
 */
package de.melledor.cop.zx1companion.filetransfer;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import upload.UploadStatus;

public class UploadStatusAdapter {


   @FromJson
   public UploadStatus fromJson(String value) {
      return UploadStatus.fromValue(value);
   }

   @ToJson
   public String toJson(UploadStatus status) {
      return status.getValue();
   }
}
