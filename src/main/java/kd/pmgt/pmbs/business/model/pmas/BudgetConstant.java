/*
 * Names the budget estimate bill and the keys of its header and of treeentryentity, a tree entry
 * whose rows link to a parent row through pid and carry budget item amounts and running totals. dt
 * is taken from the entity metadata cache in static initialisation. The row type of the tree entry
 * is then read from a new DynamicObject built on dt, so it depends on dt being declared first.
 * Both happen only when one of these type fields is accessed. Reading a String key never triggers
 * them, because constant Strings are inlined.
 */
package kd.pmgt.pmbs.business.model.pmas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.pmgt.pmbs.business.model.BaseConstant;

/**
 * <p>概算单</p>
 * @deprecated
 */
@Deprecated
public class BudgetConstant extends BaseConstant {

    public static final String formBillId = "pmas_budget";

    /**
     * <p> dt : pmas_budget</p>
     */
    @Deprecated
    public static final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(formBillId);


    /**
     * Header keys start here and run down to version. Tree-row keys follow, and the remaining
     * header keys come after them.
     */
    public static final String Billno = "billno";
    public static final String Billstatus = "billstatus";
    public static final String Creator = "creator";
    public static final String Modifier = "modifier";
    public static final String Auditor = "auditor";
    public static final String Auditdate = "auditdate";
    public static final String Modifytime = "modifytime";
    public static final String Createtime = "createtime";

    /**
     * <p> org : 所属组织</p>
     */
    public static final String Org = "org";
    public static final String Name = "name";
    public static final String Project = "project";
    public static final String Version = "version";

    /**
     * <p> treeentryentity : 入驻费用信息</p>
     */
    public static final String EntryEntityId_treeentryentity = "treeentryentity";

    /**
     * <p> dt : pmas_budget_treeentryentity</p>
     */
    @Deprecated
    public static final DynamicObjectType EntryEntityId_treeentryentity_dt = new DynamicObject(dt).getDynamicObjectCollection(EntryEntityId_treeentryentity).getDynamicObjectType();

    /**
     * <p> pid : 上级节点</p>
     */
    public static final String Treeentryentity_Pid = "pid";
    /**
     * Key of the flag that marks a tree row as a grouping node. Its value is written in mixed
     * case, unlike the lower-case keys around it.
     */
    public static final String Treeentryentity_IsGroupNode = "isGroupNode";
    /**
     * <p> budgetitemname : 费用名称</p>
     */
    public static final String Treeentryentity_Budgetitemname = "budgetitemname";
    /**
     * <p> budgetamount : 费用金额</p>
     */
    public static final String Treeentryentity_Budgetamount = "budgetamount";
    /**
     * <p> budgetitem : 概算项目</p>
     */
    public static final String Treeentryentity_Budgetitem = "budgetitem";
    /**
     * <p> descriptionentry : 备注说明</p>
     */
    public static final String Treeentryentity_Descriptionentry = "descriptionentry";
    /**
     * <p> siamount : 累计转意向金额</p>
     */
    public static final String Treeentryentity_Siamount = "siamount";
    /**
     * <p> viamount : 累计立项金额</p>
     */
    public static final String Treeentryentity_Viamount = "viamount";
    /**
     * <p> vichangeamount : 累计立项变更金额</p>
     */
    public static final String Treeentryentity_Vichangeamount = "vichangeamount";
    /**
     * <p> projectbudgetitem : 项目预算项</p>
     */
    public static final String Treeentryentity_Projectbudgetitem = "projectbudgetitem";
    /**
     * <p> sichangeamount : 累计转意向变更金额</p>
     */
    public static final String Treeentryentity_Sichangeamount = "sichangeamount";
    /**
     * Tree-row keys isprev and ispres. The constant names are mixed case, but the values are lower
     * case, the same spelling the other budget bills of this package use for these keys.
     */
    public static final String Treeentryentity_IsPrev = "isprev";
    public static final String Treeentryentity_IsPres = "ispres";

    /**
     * <p> sourcetype : 来源单据类型</p>
     */
    public static final String Sourcetype = "sourcetype";
    /**
     * Header keys resume here, after the tree-row block. Every key from sourcetype down is listed
     * in AllProperty.
     */
    public static final String Issys = "issys";
    public static final String Type = "type";
    public static final String Description = "description";
    public static final String Isvalid = "isvalid";
    public static final String Currency = "currency";
    public static final String Totalamount = "totalamount";
    public static final String Group = "group";
    public static final String Budgetstage = "budgetstage";

    /**
     * <p> presamount : 累计转意向金额</p>
     */
    public static final String Presamount = "presamount";
    /**
     * <p> prevamount : 累计立项金额</p>
     */
    public static final String Prevamount = "prevamount";
    /**
     * Header change-amount keys declared next to presamount and prevamount. They are bill-level
     * fields, separate from the per-row siamount, viamount, sichangeamount and vichangeamount
     * keys.
     */
    public static final String Schangeamount = "schangeamount";
    public static final String Vchangeamount = "vchangeamount";

    /**
     * Twenty-five header keys in declaration order. No treeentryentity key is included, so row
     * data must be requested through the tree-row keys.
     */
    public static final String AllProperty = "billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, org, name, project, version, sourcetype, issys, type, description, isvalid, currency, totalamount, group, budgetstage, presamount, prevamount, schangeamount, vchangeamount";

}
