package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxUtils {

    /**
     * 根据税号获取组织: the org of the enterprise record (bdm_enterprise) whose taxno is taxNo, or
     * null when there is none.
     */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        DynamicObjectCollection enterprises = QueryServiceHelper.query("bdm_enterprise", "org", new QFilter[]{new QFilter("taxno", "=", taxNo)});
        return enterprises.isEmpty() ? null : (DynamicObject) enterprises.get(0).get("org");
    }
}
