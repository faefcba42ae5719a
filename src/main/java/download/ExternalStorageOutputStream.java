/*
 * Writes a download to a file in a named folder under the public Pictures directory. The
 * constructor creates the folder, checks free space when the length is known, picks a file name
 * not yet taken, creates the file and opens a stream on it. Write calls go straight to that
 * stream. Calling getUri finishes the download by closing the stream, asking the media scanner to
 * index the file and marking it completed. A later close keeps the file only if getUri was called
 * first and deletes it otherwise.
 */
package download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import androidx.core.util.Pair;
import app.core.Logger;

/**
 * Saves downloaded files to {@link Environment#DIRECTORY_PICTURES} by writing them to public
 * external storage.
 */
public class ExternalStorageOutputStream extends DownloadOutputStream {

    /**
     * Set only by getUri. The close method reads it to decide whether to keep the file or delete
     * it as a partial download.
     */
    private boolean completed;
    private final Context context;
    private final File file;
    private final FileOutputStream stream;

    /**
     * Finds or creates output file under {@code dir} with {@code filename}, creating output file,
     * and creating stream for output file.
     */
    public ExternalStorageOutputStream(Context context, String dir, String filename, int length) throws IOException {
        this.context = context;
        File pictureDir = ensureDirectory(dir);
        // A length of -1 means the size is unknown, so the space check is skipped and a full disk
        // only shows up later as a write failure.
        if (length != -1) {
            if (!hasEnoughSpace(pictureDir, length)) {
                throw new NoSpaceException("Not enough space left");
            }
        }
        // The file is created before the stream opens, so a name collision fails here with an
        // IOException instead of overwriting an existing file.
        file = createFile(pictureDir, filename);
        stream = new FileOutputStream(file);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Logger.w("ExtStorageOutputStream", "Failed to close " + closeable, e);
        }
    }

    private static long availableBytes(File file) {
        StatFs stat = new StatFs(file.getAbsolutePath());
        // Counts only the blocks available to the app, not all free blocks on the volume.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    static File createFile(File dir, String filename) throws IOException {
        File file = uniqueFile(dir, filename);
        // createNewFile returns false if another writer created the same name after uniqueFile
        // checked it.
        if (!file.createNewFile()) {
            throw new IOException("Failed to create new file " + file);
        }
        return file;
    }

    static File uniqueFile(File dir, String filename) throws IOException {
        File file = new File(dir, filename);
        if (!file.exists()) {
            return file;
        }
        // If a file already exists, find a unique filename.
        Pair <String, String> split = splitName(filename);
        // Tries suffixes 01 through 99, so "photo.jpg" becomes "photo_01.jpg", then
        // "photo_02.jpg", and so on. If all 99 names are taken, it gives up with an IOException.
        for (int i = 1; i < 100; i++) {
            String numberedFilename = split.first + '_' + String.format(Locale.US, "%02d", i) + '.' + split.second;
            File numberedFile = new File(dir, numberedFilename);
            if (!numberedFile.exists()) {
                return numberedFile;
            }
        }
        throw new IOException("Failed to generate non-existing filename");
    }

    static File ensureDirectory(String dir) throws IOException {
        File pictureDir = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), dir);
        if (!pictureDir.isDirectory()) {
            if (!pictureDir.mkdirs()) {
                throw new IOException("Failed to create directory " + pictureDir);
            }
        }
        return pictureDir;
    }

    private static boolean hasEnoughSpace(File dir, long expectedLength) {
        // Leave additional room (10 MB).
        long expectedAndSlop = expectedLength + 10 * 1024 * 1024;
        long availableBytes = availableBytes(dir);
        return expectedAndSlop < availableBytes;
    }

    static Pair splitName(String filename) throws IOException {
        // Splits at the last dot, so "a.b.jpg" becomes ("a.b", "jpg"). This is called only when
        // the plain name already exists, so a name without a dot fails only in that case.
        int lastDot = filename.lastIndexOf('.');
        if (lastDot < 0) {
            throw new IOException("Invalid filename " + filename);
        }
        String name = filename.substring(0, lastDot);
        String ext = filename.substring(lastDot + 1);
        return new Pair(name, ext);
    }

    /**
     * Closes output stream and expose the file to user by MediaProvider.
     */
    @Override
    public Uri getUri() {
        // The stream must be flushed and closed before the scanner reads the file. Setting
        // completed stops close from deleting the file afterwards.
        closeQuietly(stream);
        Uri uri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(mediaScanIntent);
        completed = true;
        return uri;
    }

    /**
     * Closes output stream. If download has not yet completed by calling {@link #getUri()},
     * the file that was written to is deleted. If file cannot be deleted, {@link IOException}
     * is thrown.
     */
    @Override
    public void close() throws IOException {
        try {
            stream.close();
        } catch (Throwable e) {
            if (!completed) {
                // Delete partially downloaded file.
                file.delete();
            }
            throw e;
        }
        if (!completed) {
            if (!file.delete()) {
                throw new IOException("Failed to delete " + file);
            }
        }
    }

    @Override
    public void flush() throws IOException {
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
