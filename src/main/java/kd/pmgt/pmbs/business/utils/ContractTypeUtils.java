package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同类型工具。Reads the configuration of a contract type.
 */
public class ContractTypeUtils {

    /**
     * 清单配置。The listing models configured on the contract type (the listingmodel of each row
     * of its listmodelentry), each with its tabname and computerule; null when the type is null or
     * configures none.
     */
    public static DynamicObjectCollection getListConfigs(DynamicObject contractType) {
        if (contractType == null) {
            return null;
        }
        DynamicObject type = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(),
                contractType.getDataEntityType().getName());
        if (type == null) {
            return null;
        }
        DynamicObjectCollection listConfigs = new DynamicObjectCollection();
        for (DynamicObject row : type.getDynamicObjectCollection("listmodelentry")) {
            DynamicObject listingModel = row.getDynamicObject("listingmodel");
            if (listingModel != null) {
                listConfigs.add(listingModel);
            }
        }
        return listConfigs.isEmpty() ? null : listConfigs;
    }
}
