package download;

import android.net.Uri;

import java.io.OutputStream;

/**
 * Exposes {@link OutputStream} to download to.
 */
public abstract class DownloadOutputStream extends OutputStream {

    /**
     * Call after the last write and before close; otherwise close discards the written file.
     */
    public abstract Uri getUri();
}
