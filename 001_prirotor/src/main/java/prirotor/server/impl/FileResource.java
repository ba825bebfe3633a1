package prirotor.server.impl;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A resource read from a file, for <code>file:</code> URLs.
 */
public final class FileResource extends UrlResource {

    /**
     * Opens the file the URL names.
     *
     * @param url a <code>file:</code> URL
     * @throws java.io.FileNotFoundException if the file does not exist or cannot be read
     */
    public FileResource(final Url url) throws IOException {
        // The stream is opened at once, so a missing file fails construction rather than the first
        // read.
        super(url, new FileInputStream(ServerUtil.urlToFile(url)));
    }
}
