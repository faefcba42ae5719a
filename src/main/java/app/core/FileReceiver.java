/*
 * Reassembles a file from numbered chunks that must arrive in strict order. Chunk 0 opens a fresh
 * temp file in the given directory, each chunk is appended, and the chunk with index totalCount
 * minus 1 closes the stream and hands back the finished file. lastIndex records the previous
 * chunk, so a gap, repeat or out-of-range index resets the receiver and returns ERROR. Every
 * completion or error goes through reset, so the next transfer must start again at chunk 0.
 */
package app.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * App-agnostic class for receiving file data in chunks and storing the received file on disk.
 */
public class FileReceiver {
    private final String fileName, suffix;
    private final File directory;
    private OutputStream outputStream;
    private File tempFile;
    /**
     * Index of the last accepted chunk, and 0 after reset. So an index 1 arriving straight after a
     * reset passes the order check but fails in writeChunk, because no file is open, and the
     * result is ERROR.
     */
    private int lastIndex;

    public static class ChunkResult {
        public final ChunkStatus status;
        public final File file;

        private ChunkResult(ChunkStatus status) {
            this(status, null);
        }

        private ChunkResult(ChunkStatus status, File file) {
            this.status = status;
            this.file = file;
        }
    }

    public enum ChunkStatus {
        ERROR, PROGRESS, COMPLETED
    }

    public FileReceiver(String fileName, String suffix, File directory) {
        this.fileName = fileName;
        this.suffix = suffix;
        this.directory = directory;
    }

    private void closeStream() {
        // tempFile is cleared before closing, so writeChunk refuses data until openNewFile runs
        // again.
        tempFile = null;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Logger.e("FileReceiver", "Failed to close output stream", e);
            }
            outputStream = null;
        }
    }

    private boolean openNewFile() {
        closeStream();
        try {
            tempFile = FileUtils.createTempFile(fileName, suffix, directory);
            // Append mode on a newly created file, so each chunk lands after the previous one.
            outputStream = new FileOutputStream(tempFile, true);
            return true;
        } catch (IOException e) {
            Logger.e("FileReceiver", "Failed to create temp file", e);
            return false;
        }
    }

    private boolean writeChunk(byte[] data) {
        if (tempFile != null && outputStream != null) {
            try {
                outputStream.write(data);
                return true;
            } catch (IOException e) {
                Logger.e("FileReceiver", "Failed to write data", e);
            }
        } else {
            Logger.w("FileReceiver", "Ignoring received data, file not opened");
        }
        return false;
    }

    public ChunkResult onChunk(int index, int totalCount, byte[] data) {
        // Example with totalCount 3: the indices 0, 1, 2 pass in order. A repeated 0 is allowed
        // because index 0 skips the sequence check, and it restarts the file. A 2 straight after 0
        // fails because 2 is not 0 plus 1. A totalCount of 0 or less rejects every index.
        if (index < 0 || index >= totalCount || (index > 0 && index != lastIndex + 1)) {
            Logger.w("FileReceiver", "Invalid index (" + index + ") or totalCount (" +
                totalCount + ")");
            reset();
            return new ChunkResult(ChunkStatus.ERROR);
        }
        // && binds tighter than ||. A new file is opened only for index 0, and the chunk is
        // written only when that open succeeded or the index is later.
        if (index == 0 && !openNewFile() || !writeChunk(data)) {
            reset();
            return new ChunkResult(ChunkStatus.ERROR);
        }
        // Example: with totalCount 1, chunk 0 opens, writes and completes in a single call.
        if (index + 1 == totalCount) {
            // Captured before reset nulls tempFile; reset closes the stream, so the bytes are
            // flushed when the file is returned.
            File file = tempFile;
            reset();
            return new ChunkResult(ChunkStatus.COMPLETED, file);
        }
        lastIndex = index;
        return new ChunkResult(ChunkStatus.PROGRESS);
    }

    public void reset() {
        closeStream();
        lastIndex = 0;
    }
}
