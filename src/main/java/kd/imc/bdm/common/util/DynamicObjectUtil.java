package kd.imc.bdm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtil {

    /**
     * Copies every entry of map onto obj; a list of maps becomes the entry rows of that name.
     */
    @SuppressWarnings("unchecked")
    public static void map2DynamicObject(Map<String, Object> map, DynamicObject obj) {
        map.forEach((key, value) -> {
            if (value instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (List<?>) value) {
                    map2DynamicObject((Map<String, Object>) row, rows.addNew());
                }
            } else {
                obj.set(key, value);
            }
        });
    }
}
