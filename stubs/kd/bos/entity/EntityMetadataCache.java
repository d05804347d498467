/*
 * Stand-in for the business platform's metadata cache.
 */
package kd.bos.entity;

public class EntityMetadataCache {

    public static EntityType getDataEntityType(String entityName) {
        return new EntityType(entityName);
    }
}
