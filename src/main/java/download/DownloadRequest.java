package download;

import java.net.URL;

/**
 * One file to download: its id, URL, directory (relative to the public Pictures or Movies
 * directory) and file name.
 */
public class DownloadRequest {
    private final int id;
    private final URL url;
    private final String directory;
    private final String fileName;

    public DownloadRequest(int id, URL url, String directory, String fileName) {
        this.id = id;
        this.url = url;
        this.directory = directory;
        this.fileName = fileName;
    }

    public int getId() {
        return id;
    }

    public URL getUrl() {
        return url;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }
}
