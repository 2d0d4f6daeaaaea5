/* Stand-in for the host platform: the menus of each app, as a caller registered them, by app. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppMetadataCache {
    private static final Map<String, List<AppMenuInfo>> MENUS = new LinkedHashMap<>();

    /** The menus of every app, by app, in the order the apps were registered. */
    public static synchronized Map<String, List<AppMenuInfo>> getAllAppMenus() {
        Map<String, List<AppMenuInfo>> all = new LinkedHashMap<>();
        for (Map.Entry<String, List<AppMenuInfo>> entry : MENUS.entrySet()) {
            all.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return all;
    }

    /** The app's menus; an empty list for an app with none. */
    public static synchronized List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        return new ArrayList<>(MENUS.getOrDefault(appId, new ArrayList<>()));
    }

    /** Adds a menu to an app; for callers that seed a run. */
    public static synchronized void addAppMenu(String appId, AppMenuInfo menu) {
        MENUS.computeIfAbsent(appId, k -> new ArrayList<>()).add(menu);
    }
}
