/*
 * Stand-in for the business platform's data service, and the in-memory store that it,
 * QueryServiceHelper and SaveServiceHelper share: records by entity name, then by id.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class BusinessDataServiceHelper {

    public static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] ids, EntityType type) {
        Map<Long, DynamicObject> records = STORE.getOrDefault(type.name(), Map.of());
        return Arrays.stream(ids).map(records::get).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }
}
