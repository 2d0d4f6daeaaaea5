/*
 * Holds string keys for the pmbs_depotfield entity and its fields, along with the entity's
 * DynamicObjectType. dt is resolved through EntityMetadataCache when the class is initialised, so
 * the class can load only when that entity's metadata is available.
 */
package kd.pmgt.pmbs.business.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 仓库字段扩展(pmbs_depotfield)实体类
 */
@Deprecated
public class DepotFieldConstant extends BaseConstant
{
    // --------------------实体标识-------------------------
    /**
     * 实体标识
     */
    public static final String formBillId = "pmbs_depotfield";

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
    /** 所属组 */
    public static final String Group = "group";
    /** 所属辅助组 */
    public static final String Assistgroup = "assistgroup";
    /** 字段类型 */
    public static final String Fieldtype = "fieldtype";
    /** 字段描述 */
    public static final String Description = "description";
    /** 控件键值前缀 */
    public static final String CONTROLPREFIX = "dynamickey_";

    /**
     * Comma-separated list of id and every field key above except CONTROLPREFIX, in declaration
     * order and without spaces; it must be kept in step when a field constant is added or removed.
     */
    public static final String AllProperty =
        "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,group,assistgroup,fieldtype,description";

}
