/*
 * Stand-in for the business platform's save service: new records get an id, stored ones are
 * replaced.
 */
package kd.bos.servicehelper.operation;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    private static long lastId = 0;

    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (obj.getLong("id") == 0) {
                obj.set("id", ++lastId);
            }
            BusinessDataServiceHelper.STORE.computeIfAbsent(obj.getDataEntityType().name(), name -> new LinkedHashMap<>())
                    .put(obj.getLong("id"), obj);
        }
        return objs;
    }
}
