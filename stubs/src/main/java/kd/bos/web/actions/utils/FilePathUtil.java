/*
 * Stand-in for the host platform: brings a storage path of a file category to one form: forward
 * slashes, no doubled slashes, one leading slash. The form is the same for every category here.
 */
package kd.bos.web.actions.utils;

public class FilePathUtil {
    public static String dealPath(String path, String category) {
        if (path == null) {
            return null;
        }
        String plain = path.trim().replace('\\', '/').replaceAll("/{2,}", "/");
        return plain.startsWith("/") ? plain : "/" + plain;
    }
}
