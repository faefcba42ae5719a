/*
 * File helpers built around a media folder under the app cache directory: creating temp files,
 * creating and clearing that folder, and deleting single files or whole trees. Failures are logged
 * rather than thrown, except in createTempFile, which passes its IOException up.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public abstract class FileUtils {

    public static File createTempFile(String prefix, String suffix, File cacheDir) throws IOException {
        File tempFile = File.createTempFile(prefix, suffix, cacheDir);
        // deleteOnExit acts only on a normal VM exit; a process killed by the system leaves the
        // file behind.
        tempFile.deleteOnExit();
        return tempFile;
    }

    public static void clearCacheDir(Context context) {
        File cacheDir = new File(getMediaCacheDirPath(context));
        if (cacheDir.exists() && !deleteRecursively(cacheDir)) {
            Logger.w("FileUtils", "Failed to delete cache dir " + cacheDir);
        }
    }

    public static void deleteFileIfExists(File file) {
        if (file.isFile() && !file.delete()) {
            Logger.w("FileUtils", "Failed to delete file " + file);
        }
    }

    public static boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Child results are ignored; if any child fails to delete, the directory stays
                    // non-empty and the final delete returns false.
                    deleteRecursively(f);
                }
            }
        }
        // Also accepts plain files and missing paths, and returns false when nothing was deleted.
        return dir.delete();
    }

    public static File ensureCacheDir(Context context) {
        File cacheDir = new File(getMediaCacheDirPath(context));
        // Returns null when the folder neither exists nor can be created, so callers need a null
        // check.
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            return cacheDir;
        } else {
            Logger.e("FileUtils", "Cannot create cache dir " + cacheDir.getAbsolutePath());
            return null;
        }
    }

    public static String getMediaCacheDirPath(Context context) {
        return context.getCacheDir() + "/media";
    }
}
