/*
 * Unpacks the entries of a zip stream into a directory, reading entries until the stream has none
 * left.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipExtractor {

    public static final Logger logger = Logger.get("com.mivalor.servlet.util.Skeleton");

    public final URL url;

    public ZipExtractor(URL url) {
        this.url = url;
    }

    public static void extractZip(ZipInputStream stream, File dir) throws IOException {

        while (true) {
            ZipEntry entry = stream.getNextEntry();
            if (entry == null) {
                stream.closeEntry();
                return;
            }
            try {
                String name = entry.getName();

                File target = new File(dir, name);

                // skip entries that would end up outside of the target directory
                String root = dir.getCanonicalPath() + File.separator;
                // Entries whose canonical path leaves dir, for example through .. segments, are
                // skipped. The trailing separator stops a sibling such as out2 from matching the
                // prefix out.
                if (!target.getCanonicalPath().startsWith(root)) {
                    continue;
                }

                /*
                    Entries that already exist on disk are not extracted again.
                */
                if (!target.exists()) {

                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        ServerUtil.copyStreamToFile(stream, target);
                    }

                }
            } finally {
                // Runs on every path out of the try, including the continue above, so each entry
                // is closed before the next is read.
                stream.closeEntry();
            }
        }
    }
}
