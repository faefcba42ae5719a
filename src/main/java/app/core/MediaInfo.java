/*
 * Carries one media item between components as a Parcelable. The constructor fixes the name,
 * thumbnail file, URL, camera path and type. The local URI and deleted flag can change later and
 * also travel through the parcel. The thumbnail travels as its path string and the type as its
 * enum name. The constructor reading a Parcel must read the fields in exactly the order
 * writeToParcel writes them.
 */
package app.core;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A picture or video the camera has just taken, as the "MEDIA_INFO" extra: its name, its thumbnail
 * in the media cache, where the camera serves it (URL) and keeps it (path), and, once downloaded,
 * its local URI.
 */
public class MediaInfo implements Parcelable {

    public enum MediaType {
        IMAGE, VIDEO
    }

    private final String fileName;
    private final File file;
    private final String url;
    private final String path;
    private final MediaType type;
    /**
     * Null until a caller sets it.
     */
    private Uri localUri;
    private boolean deleted;

    public MediaInfo(String fileName, File file, String url, String path, MediaType type) {
        this.fileName = fileName;
        this.file = file;
        this.url = url;
        this.path = path;
        this.type = type;
    }

    /**
     * Reads in writeToParcel's order: name, file path, URL, camera path, type name, local URI,
     * deleted flag. Changing one side without the other shifts every later field.
     */
    protected MediaInfo(Parcel in) {
        fileName = in.readString();
        String filePath = in.readString();
        // A null path string restores a null file, so a missing thumbnail survives the round trip.
        file = filePath != null ? new File(filePath) : null;
        url = in.readString();
        path = in.readString();
        // The name must be one of IMAGE or VIDEO. Any other string makes valueOf throw
        // IllegalArgumentException.
        type = MediaType.valueOf(in.readString());
        localUri = in.readParcelable(Uri.class.getClassLoader());
        // The flag is stored as an int: 1 for true, 0 for false.
        deleted = in.readInt() != 0;
    }

    /**
     * The Parcelable machinery finds this static field by reflection to rebuild instances, so its
     * name and type must stay as they are.
     */
    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(file != null ? file.getPath() : null);
        dest.writeString(url);
        dest.writeString(path);
        // The type must not be null, or this line throws NullPointerException while writing.
        dest.writeString(type.name());
        dest.writeParcelable(localUri, flags);
        dest.writeInt(deleted ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The thumbnail in FileUtils' media cache, or null when none arrived.
     */
    public File getFile() {
        return file;
    }

    public Uri getThumbnailLocation() {
        // Returns a file-scheme URI of the thumbnail, or null when there is none.
        return file != null ? Uri.fromFile(file) : null;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public MediaType getType() {
        return type;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public void setLocalUri(Uri localUri) {
        this.localUri = localUri;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * This flag is part of the parcel, so it survives being passed to another component.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
