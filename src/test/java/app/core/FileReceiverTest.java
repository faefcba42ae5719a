/*
 * Checks FileReceiver's chunk order against a temporary folder. Chunks must arrive in order from
 * 0, and the last one completes the file. A chunk out of order yields ERROR, and later chunks keep
 * failing until the sender starts again at 0.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileReceiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void chunksInOrderMakeTheFile() throws Exception {
        FileReceiver receiver = new FileReceiver("thumb", ".jpg", folder.getRoot());
        // Every chunk before index total-1 reports PROGRESS; the file is handed out only with the
        // last one.
        assertEquals(FileReceiver.ChunkStatus.PROGRESS, receiver.onChunk(0, 3, new byte[] {1, 2}).status);
        assertEquals(FileReceiver.ChunkStatus.PROGRESS, receiver.onChunk(1, 3, new byte[] {3}).status);
        FileReceiver.ChunkResult last = receiver.onChunk(2, 3, new byte[] {4, 5});
        assertEquals(FileReceiver.ChunkStatus.COMPLETED, last.status);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(last.file.toPath()));
    }

    @Test
    public void aSkippedOrEarlyChunkFailsAndTheSenderMustRestartAtZero() throws Exception {
        FileReceiver receiver = new FileReceiver("thumb", ".jpg", folder.getRoot());
        // Chunk 1 with nothing before it is refused.
        assertEquals(FileReceiver.ChunkStatus.ERROR, receiver.onChunk(1, 3, new byte[] {9}).status);

        receiver.onChunk(0, 3, new byte[] {1});
        assertEquals(FileReceiver.ChunkStatus.ERROR, receiver.onChunk(2, 3, new byte[] {3}).status);
        // After the error, chunk 1 no longer follows anything.
        assertEquals(FileReceiver.ChunkStatus.ERROR, receiver.onChunk(1, 3, new byte[] {2}).status);

        // A new run from chunk 0, now with a total of 2, succeeds, and the file holds only this
        // run's bytes, none from the failed attempts.
        receiver.onChunk(0, 2, new byte[] {7});
        FileReceiver.ChunkResult done = receiver.onChunk(1, 2, new byte[] {8});
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(done.file.toPath()));
    }
}
