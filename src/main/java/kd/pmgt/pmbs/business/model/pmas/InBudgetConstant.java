/*
 * Names the intent-change budget bill and the keys of its header and of its tree entry, whose rows
 * reference a parent through pid and carry a sequence number, budget item amounts and running
 * totals. It declares the same header keys as the budget estimate bill, and the same AllProperty
 * list. Unlike that class it holds no runtime metadata types. Only compile-time String constants
 * remain, so no code runs when it is used.
 */
package kd.pmgt.pmbs.business.model.pmas;

import kd.pmgt.pmbs.business.model.BaseConstant;

/**
 * <p>意向变更入驻卡</p>
 * @deprecated
 */
@Deprecated
public class InBudgetConstant extends BaseConstant {

    public static final String formBillId = "pmas_inbudget";

    /**
     * Header keys start here and run down to version. The tree-row block interrupts them before
     * sourcetype.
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
     * <p> seq : 序号</p>
     */
    public static final String Treeentryentity_Seq = "seq";
    /**
     * <p> pid : 上级节点</p>
     */
    public static final String Treeentryentity_Pid = "pid";
    /**
     * Key of the tree-row flag that marks a grouping node. Its value keeps mixed case, exactly as
     * in the budget estimate bill.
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
     * <p> budgetitem : 费用概算项</p>
     */
    public static final String Treeentryentity_Budgetitem = "budgetitem";
    /**
     * <p> descriptionentry : 备注说明</p>
     */
    public static final String Treeentryentity_Descriptionentry = "descriptionentry";
    /**
     * <p> siamount : 累计转意向变更金额</p>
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
     * <p> isprev : 立项</p>
     */
    public static final String Treeentryentity_Isprev = "isprev";
    /**
     * <p> ispres : 转意向</p>
     */
    public static final String Treeentryentity_Ispres = "ispres";

    /**
     * <p> sourcetype : 来源单据类型</p>
     */
    public static final String Sourcetype = "sourcetype";
    /**
     * Header keys resume after the tree block. From here to vchangeamount, they match the budget
     * estimate bill key for key.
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
     * Header change-amount keys. Their row-level counterparts in the tree entry are sichangeamount
     * and vichangeamount.
     */
    public static final String Schangeamount = "schangeamount";
    public static final String Vchangeamount = "vchangeamount";

    /**
     * Twenty-five header keys, identical in content and order to the list of the budget estimate
     * bill. Tree-row keys such as seq, pid and isprev are excluded.
     */
    public static final String AllProperty = "billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, org, name, project, version, sourcetype, issys, type, description, isvalid, currency, totalamount, group, budgetstage, presamount, prevamount, schangeamount, vchangeamount";

}
