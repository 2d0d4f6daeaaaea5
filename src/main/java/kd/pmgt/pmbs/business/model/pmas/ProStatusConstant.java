/*
 * Names the project status entity and the keys linking a project to its stage, status, stage name,
 * approval and remarks. Its runtime type dt is fetched from the entity metadata cache only when dt
 * itself is first accessed.
 */
package kd.pmgt.pmbs.business.model.pmas;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.pmgt.pmbs.business.model.BaseConstant;

/**
 * <p>项目状态</p>
 * @deprecated
 */
@Deprecated
public class ProStatusConstant extends BaseConstant {

    public static final String formBillId = "pmas_prostatus";

    /**
     * <p> dt : pmas_prostatus</p>
     */
    @Deprecated
    public static final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(formBillId);


    public static final String Project = "project";
    public static final String Projectstage = "projectstage";
    public static final String Projectstatus = "projectstatus";
    public static final String Remarks = "remarks";
    public static final String Stagename = "stagename";
    public static final String Proapproval = "proapproval";

    /**
     * The six keys above, in declaration order, separated by comma and space. It is not built from
     * the constants, so it must be kept in step with them by hand.
     */
    public static final String AllProperty = "project, projectstage, projectstatus, remarks, stagename, proapproval";

}
