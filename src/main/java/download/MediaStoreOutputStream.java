/*
 * Writes a download into the shared MediaStore. Videos go into the video collection under Movies,
 * and all other content, including content with no type, goes into the image collection under
 * Pictures. The constructor inserts a pending entry and opens it for writing, then write calls go
 * straight into that entry. getUri closes the stream and the descriptor and clears the pending
 * flag, which makes the file visible. close releases the same resources and removes the entry
 * unless getUri came first. DownloadTask picks this class on Android Q and later.
 */
package download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;

import app.core.Logger;

/**
 * Saves downloaded files to {@link Environment#DIRECTORY_PICTURES} (or
 * {@link Environment#DIRECTORY_MOVIES} for videos) by inserting them to
 * MediaStore before using them for writing.
 */
public class MediaStoreOutputStream extends DownloadOutputStream {

    /**
     * Becomes true in getUri. From then on, close no longer removes the MediaStore entry.
     */
    private boolean completed;
    private final ParcelFileDescriptor descriptor;
    private final ContentResolver resolver;
    private final FileOutputStream stream;
    private final Uri uri;

    public MediaStoreOutputStream(Context context, String contentType, String dir, String filename) throws IOException {
        resolver = context.getContentResolver();
        // If the insert succeeds but opening the entry fails, the catch below deletes the entry so
        // no empty pending row is left behind. Only IOException is caught.
        uri = insertEntry(resolver, contentType, dir, filename);
        // Remove the inserted entry if it cannot be opened for writing.
        try {
            descriptor = openDescriptor(resolver, uri, "w");
            stream = new FileOutputStream(descriptor.getFileDescriptor());
        } catch (IOException e) {
            deleteEntry(resolver, uri);
            throw e;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Logger.w("MediaStoreOutputStream", "Failed to close " + closeable, e);
        }
    }

    private static Uri getContentUri(boolean isVideo) {
        // Android Q and later name the primary external volume explicitly. Older versions use the
        // fixed external content URIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isVideo) {
                return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            }
        } else {
            if (isVideo) {
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
        }
    }

    private static String relativePath(String dir, boolean isVideo) {
        // A dir of "Gallery" for a video gives "Movies/Gallery".
        return (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/" + dir;
    }

    private static boolean isVideo(String contentType) {
        // A null content type counts as not a video, so it is stored as an image.
        return contentType != null ? contentType.startsWith("video/") : false;
    }

    private static void deleteEntry(ContentResolver resolver, Uri uri) {
        resolver.delete(uri, null, null);
    }

    private static Uri insertEntry(ContentResolver resolver, String contentType, String dir, String filename) throws IOException {
        boolean isVideo = isVideo(contentType);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, contentType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath(dir, isVideo));
        // IS_PENDING 1 hides the entry from other apps while it is being written. markComplete
        // later sets it back to 0.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(getContentUri(isVideo), values);
        if (uri == null) {
            throw new IOException("Failed to insert to MediaStore: " + filename);
        }
        return uri;
    }

    private static void markComplete(ContentResolver resolver, Uri uri) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
    }

    private ParcelFileDescriptor openDescriptor(ContentResolver resolver, Uri uri, String mode) throws IOException {
        // openFileDescriptor may return null, so null is turned into an IOException here, which
        // the constructor handles by deleting the entry.
        ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, mode);
        if (fd == null) {
            throw new IOException("Failed to open for writing: " + uri);
        }
        return fd;
    }

    /**
     * Closes output stream. Writes changes into MediaStore (file is available for other
     * application after this).
     */
    @Override
    public Uri getUri() {
        // The stream and the descriptor are closed before the pending flag is cleared, so the
        // entry is published only after every byte has been written.
        closeQuietly(stream);
        closeQuietly(descriptor);
        markComplete(resolver, uri);
        completed = true;
        return uri;
    }

    /**
     * Closes output stream. If {@link #getUri()} has not yet called previously,
     * MediaStore entry is removed if it exists.
     */
    @Override
    public void close() {
        // Both closes ignore errors, so close never throws. Calling it again after getUri has
        // already closed these resources only repeats the close.
        closeQuietly(stream);
        closeQuietly(descriptor);
        if (!completed) {
            // Delete partially downloaded file.
            deleteEntry(resolver, uri);
        }
    }

    @Override
    public void flush() throws IOException {
        // flush, like every write overload below, passes straight through to the stream on the
        // opened descriptor.
        stream.flush();
    }

    @Override
    public void write(int i) throws IOException {
        stream.write(i);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        stream.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        stream.write(buffer, offset, count);
    }
}
