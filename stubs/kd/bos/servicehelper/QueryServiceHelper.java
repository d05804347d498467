/*
 * Stand-in for the business platform's query service: the stored records that meet every filter,
 * returned whole whatever fields are selected.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        BusinessDataServiceHelper.STORE.getOrDefault(entityName, Map.of()).values().stream()
                .filter(obj -> Arrays.stream(filters).allMatch(filter -> filter.test(obj)))
                .forEach(result::add);
        return result;
    }
}
