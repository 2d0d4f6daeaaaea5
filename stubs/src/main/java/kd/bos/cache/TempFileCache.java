/* Stand-in for the host platform: keeps files for a while and gives back a URL that reads them. */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Keeps the stream's content under the name for timeoutSeconds; returns a URL relative to the client path. */
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    /** The content kept under the URL (relative or full), or null when it is unknown or has expired. */
    InputStream getInputStream(String url);
}
