/* Stand-in for the host platform: the per-page string cache of a form. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
