/*
 * Stand-in for the host platform: the registry of entity types. A name not registered gets an
 * open main entity type, kept from then on, to which properties are added as they are used.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> OPERATES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }

    /** The settings of an entity's operation ("permission": its permission item id), or null. */
    public static Map<String, Object> getDataEntityOperate(String entityName, String operateKey) {
        return OPERATES.get(entityName + "#" + operateKey);
    }

    /** Declares an entity's operation with its settings; for callers that seed metadata. */
    public static void registerOperate(String entityName, String operateKey, Map<String, Object> settings) {
        OPERATES.put(entityName + "#" + operateKey, settings);
    }

    /** Registers a declared type under its name; for callers that seed metadata. */
    public static <T extends MainEntityType> T register(T type) {
        TYPES.put(type.getName(), type);
        return type;
    }
}
