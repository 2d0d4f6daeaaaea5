/*
 * Names the entity for adding to the current project team and the keys of its fields, and fetches
 * its runtime type dt from the entity metadata cache on first access to dt.
 */
package kd.pmgt.pmbs.business.model.pmas;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.pmgt.pmbs.business.model.BaseConstant;

/**
 * <p>当前项目组新增</p>
 * @deprecated
 */
@Deprecated
public class NowTeamOutConstant extends BaseConstant {

    public static final String formBillId = "pmas_outnowteam";

    /**
     * <p> dt : pmas_outnowteam</p>
     */
    @Deprecated
    public static final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(formBillId);


    public static final String Project = "project";
    public static final String Seqno = "seqno";
    public static final String Member = "member";
    public static final String Role = "role";
    public static final String Telno = "telno";
    public static final String Description = "description";

    /**
     * The six keys above, in order, separated by comma and space. Unlike the current team list, it
     * has no id or ischarge.
     */
    public static final String AllProperty = "project, seqno, member, role, telno, description";

}
