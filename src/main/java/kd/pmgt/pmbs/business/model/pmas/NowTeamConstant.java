/*
 * Names the current project team entity and the keys of its member fields, and fetches its runtime
 * type dt from the entity metadata cache the first time dt itself is accessed.
 */
package kd.pmgt.pmbs.business.model.pmas;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.pmgt.pmbs.business.model.BaseConstant;

/**
 * <p>当前项目组</p>
 * @deprecated
 */
@Deprecated
public class NowTeamConstant extends BaseConstant {

    public static final String formBillId = "pmas_nowteam";

    /**
     * <p> dt : pmas_nowteam</p>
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
     * Unlike the other lists, this one has no space after each comma and begins with id. It
     * includes ischarge, whose constant is declared only below.
     */
    public static final String AllProperty = "id,project,seqno,member,ischarge,role,telno,description";

    public static final String isCharge = "ischarge";
}
