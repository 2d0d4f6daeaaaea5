/*
 * Holds string keys for the pmbs_fieldkind entity and its fields, with its DynamicObjectType
 * resolved from EntityMetadataCache during class initialisation.
 */
package kd.pmgt.pmbs.business.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 字段分组(pmbs_fieldkind)实体类
 */
@Deprecated
public class FieldKindConstant extends BaseConstant{
    // --------------------实体标识-------------------------
    /**
     * 实体标识
     */
    public static final String formBillId = "pmbs_fieldkind";

    // --------------------实体类-------------------
    /**
     * 实体
     */
    @Deprecated
    public static final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(formBillId);

    // --------------------字段--------------------
    /** 编码 */
    public static final String Number = "number";
    /** 名称 */
    public static final String Name = "name";
    /** 状态 */
    public static final String Status = "status";
    /** 创建人 */
    public static final String Creator = "creator";
    /** 最后修改人 */
    public static final String Modifier = "modifier";
    /** 使用状态 */
    public static final String Enable = "enable";
    /** 创建时间 */
    public static final String Createtime = "createtime";
    /** 最后修改时间 */
    public static final String Modifytime = "modifytime";
    /** 主数据ID */
    public static final String Masterid = "masterid";
    /** 分组描述 */
    public static final String Description = "description";

    /**
     * Joins id and each field key above with commas, in declaration order and without spaces;
     * unlike the depot field list it has no group, assistgroup or fieldtype, and it must be
     * updated along with the constants.
     */
    public static final String AllProperty = "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,description";

}
