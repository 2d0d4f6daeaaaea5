/* Stand-in for the host platform: a file store (upload, read back, preview). */
package kd.bos.fileservice;

import java.io.InputStream;
import java.util.Map;

public interface FileService {
    /** Stores the item's content and returns the path it is stored under. */
    String upload(FileItem item);

    /** The content stored under the path, or under the path that a download URL ("...path=...") names. */
    InputStream getInputStream(String path);

    /** A preview of the stored file, keyed by the names of PreviewParams (status, result). */
    Map<String, Object> preview(String fileName, String path, String userAgent);
}
