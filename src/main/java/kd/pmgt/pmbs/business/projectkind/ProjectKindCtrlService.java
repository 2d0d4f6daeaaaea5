package kd.pmgt.pmbs.business.projectkind;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * 项目类型管控服务。Tells ProjectKindService whether the project kind tree is narrowed by the
 * base data control strategy of the organizations.
 */
public class ProjectKindCtrlService {

    /**
     * Whether the project kind tree follows the organizations' control strategy: the project
     * cloud's parameter "projectkindctrlstrategy" ("true" or "false" in any case); on when it is
     * not set.
     */
    public boolean needCtrlStrategyTree() {
        QFilter qFilter = new QFilter("appid", QCP.equals, "03PF22H/7KKW");
        qFilter.and("key", "=", "projectkindctrlstrategy");
        boolean needCtrlStrategy = true;
        for (DynamicObject param : QueryDataServiceUtils.loadDyn("bos_customparam_app", "id,value", new QFilter[]{qFilter})) {
            Object value = param.get("value");
            if (value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                needCtrlStrategy = Boolean.parseBoolean(value.toString());
            }
        }
        return needCtrlStrategy;
    }
}
