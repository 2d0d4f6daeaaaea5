/*
 * Stand-in for the host platform: the integration service's resource import, answering the
 * "IscResourceService" business service of the "iscb" app (see DispatchServiceHelper). A resource
 * is a JSON object whose fields become an isc_apic_script record; its "number" names it. With
 * overwrite, a record of the same number takes the imported fields; without, it is kept as it is.
 * Returns null when the import succeeded.
 */
package kd.bos.isc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscResourceService {
    private static final String ENTITY = "isc_apic_script";

    public Object importResourceWithPattern(String json, boolean overwrite) {
        JSONObject resource = JSON.parseObject(json);
        String number = resource.getString("number");
        if (StringUtils.isBlank(number)) {
            throw new KDBizException("The resource to import has no number.");
        }
        DynamicObject script = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[]{new QFilter("number", "=", number)});
        if (script != null && !overwrite) {
            return null;
        }
        DynamicObject record = script == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY) : script;
        resource.forEach(record::set);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return null;
    }
}
