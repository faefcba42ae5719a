/*
 * Abstract callback that receives one integer progress value.
 */
package de.melledor.cop.zx1companion.filetransfer;

public abstract class ProgressListener {
   public abstract void onProgress(int progress);
}
