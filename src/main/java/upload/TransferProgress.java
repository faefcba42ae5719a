/*
 * Parcelable snapshot of a file transfer: file count, transferred and failed counts, plus the
 * related content Uris. It travels as a broadcast extra and compares by value, with the Uri array
 * compared element by element.
 */
package upload;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

public class TransferProgress implements Parcelable {
  public final int fileCount;
  public final int transferred;
  public final int failed;
  public final Uri[] uris;

  public TransferProgress(int fileCount, int transferred, int failed, Uri[] uris) {
    this.fileCount = fileCount;
    this.transferred = transferred;
    this.failed = failed;
    this.uris = uris;
  }

  // region <Parcelable>
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field order here must match the read order in the Parcel constructor, or values land in the
    // wrong fields.
    dest.writeInt(fileCount);
    dest.writeInt(transferred);
    dest.writeInt(failed);
    // A null uris array is written as such and read back as null.
    dest.writeTypedArray(uris, flags);
  }

  public static final Creator<TransferProgress> CREATOR = new Creator<TransferProgress>() {
    @Override
    public TransferProgress createFromParcel(Parcel in) {
      return new TransferProgress(in);
    }

    @Override
    public TransferProgress[] newArray(int size) {
      return new TransferProgress[size];
    }
  };

  protected TransferProgress(Parcel in) {
    fileCount = in.readInt();
    transferred = in.readInt();
    failed = in.readInt();
    uris = in.createTypedArray(Uri.CREATOR);
  }

  // endregion

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    TransferProgress that = (TransferProgress) o;

    if (fileCount != that.fileCount) {
      return false;
    }

    if (transferred != that.transferred) {
      return false;
    }

    if (failed != that.failed) {
      return false;
    }

    // Arrays.equals compares Uris by content and treats two null arrays as equal.
    return Arrays.equals(uris, that.uris);
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(fileCount, transferred, failed);
    // Arrays.hashCode keeps the hash consistent with the content-based equals; a null array adds
    // 0.
    result = 31 * result + Arrays.hashCode(uris);
    return result;
  }
}
