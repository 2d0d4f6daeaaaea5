/* Stand-in for the host platform: the business apps, read from the "bos_devportal_bizapp" records in the store. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name", null);
    }
}
