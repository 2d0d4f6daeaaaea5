/*
 * Stand-in for the host platform: a file store in a local folder (under java.io.tmpdir), a stored
 * path naming a file below it. Previews convert nothing (no document renderer runs here): a PDF is
 * returned as it is, a spreadsheet as a spreadsheet, and any other file gives the error status.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.web.actions.utils.FilePathUtil;

public class LocalFileService implements FileService {
    private final String category;
    private final Path root;

    public LocalFileService(String category) {
        this.category = category;
        this.root = Paths.get(System.getProperty("java.io.tmpdir"), "host-stand-in", category);
    }

    @Override
    public String upload(FileItem item) {
        String path = FilePathUtil.dealPath(item.getPath(), category);
        try {
            Path file = file(path);
            if (item.isCreateNewFileWhenExists()) {
                int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
                for (int n = 1; Files.exists(file); n++) {
                    path = FilePathUtil.dealPath(path.substring(0, dot) + "(" + n + ")" + path.substring(dot), category);
                    file = file(path);
                }
            }
            Files.createDirectories(file.getParent());
            Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            if (path.contains("path=")) {
                path = URLDecoder.decode(path.substring(path.indexOf("path=") + 5), "UTF-8");
            }
            return Files.newInputStream(file(FilePathUtil.dealPath(path, category)));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        Map<String, Object> result = new HashMap<>();
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if ("pdf".equals(extension)) {
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
            result.put(PreviewParams.RESULT.getEnumName(), getInputStream(path));
        } else if ("xls".equals(extension) || "xlsx".equals(extension)) {
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
            result.put(PreviewParams.RESULT.getEnumName(), getInputStream(path));
        } else {
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
        }
        return result;
    }

    private Path file(String path) {
        return root.resolve(path.substring(1));
    }
}
