/* Stand-in for the host platform: org structure answers, the same as OrgUnitServiceHelper gives. */
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, orgIds, includeSelf);
    }
}
