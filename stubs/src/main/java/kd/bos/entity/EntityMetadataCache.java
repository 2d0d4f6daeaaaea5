/*
 * Stand-in for the host platform: the registry of entity types. A name not registered gets the
 * type declared in metadata/entity-types.properties (a base-data entity, declared base-data
 * fields), else an open main entity type, kept from then on, to which properties are added as
 * they are used.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.property.BasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> OPERATES = new ConcurrentHashMap<>();
    private static final Properties DECLARED = new Properties();

    static {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/entity-types.properties")) {
            if (in != null) {
                DECLARED.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::declaredType);
    }

    /** The type as declared in metadata/entity-types.properties, with its declared base-data fields. */
    private static MainEntityType declaredType(String name) {
        MainEntityType type = "basedata".equals(DECLARED.getProperty(name)) ? new BasedataEntityType(name) : new MainEntityType(name);
        for (String key : DECLARED.stringPropertyNames()) {
            if (key.startsWith(name + ".")) {
                type.addProperty(new BasedataProp(key.substring(name.length() + 1), DECLARED.getProperty(key)));
            }
        }
        return type;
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
