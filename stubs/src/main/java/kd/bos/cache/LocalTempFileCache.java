/*
 * Stand-in for the host platform: a temp file cache in a local folder (under java.io.tmpdir). Each
 * file gets an id; the URL names the id and the file, and reads the file again until it expires.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class LocalTempFileCache implements TempFileCache {
    private static final Path ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "host-stand-in", "tempfile");
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    @Override
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        try {
            Path folder = Files.createDirectories(ROOT.resolve(id));
            Files.copy(in, folder.resolve(Paths.get(name).getFileName()), StandardCopyOption.REPLACE_EXISTING);
            expiries.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
            return "tempfile/download.do?name=" + URLEncoder.encode(name, "UTF-8") + "&id=" + id;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream getInputStream(String url) {
        String id = url.substring(url.lastIndexOf("id=") + 3);
        Long expiry = expiries.get(id);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return null;
        }
        try (Stream<Path> files = Files.list(ROOT.resolve(id))) {
            Path file = files.findFirst().orElse(null);
            return file == null ? null : Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
