/*
 * Names the budget transfer-out bill and the keys of its header and of three entries.
 * treeentryentity holds the budget item tree. controlinfoentry holds the planned adjustment per
 * controlled project, by undertaking organisation, period, amount and ratio. realbudgetentry holds
 * the adjustment actually made. The header adds budget control keys, a split type and a project
 * apply date to the header shared with the budget estimate bill. All members are compile-time
 * String constants, and no runtime metadata is loaded.
 */
package kd.pmgt.pmbs.business.model.pmas;

import kd.pmgt.pmbs.business.model.BaseConstant;

/**
 * <p>出驻卡</p>
 * @deprecated
 */
@Deprecated
public class OutBudgetConstant extends BaseConstant {

    public static final String formBillId = "pmas_outbudget";

    /**
     * Header keys start here and match the budget estimate bill up to version. The tree-row block
     * follows them.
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
     * <p> treeentryentity : 出驻费用信息</p>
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
     * Key of the tree-row flag that marks a grouping node. It is the one tree key whose value is
     * in mixed case.
     */
    public static final String Treeentryentity_IsGroupNode = "isGroupNode";
    /**
     * <p> budgetitemname : 概算项</p>
     */
    public static final String Treeentryentity_Budgetitemname = "budgetitemname";
    /**
     * <p> budgetamount : 费用金额</p>
     */
    public static final String Treeentryentity_Budgetamount = "budgetamount";
    /**
     * <p> budgetitem : 可用概算项</p>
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
     * Header keys resume after the tree block. They are the same as in the budget estimate bill up
     * to vchangeamount, and budget control keys follow.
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
     * <p> budgetctrl : 预算控制</p>
     */
    public static final String Budgetctrl = "budgetctrl";
    /**
     * Header key declared among the budget control keys. It is listed in AllProperty between
     * budgetctrl and budgetproname.
     */
    public static final String Budgetperiod = "budgetperiod";
    /**
     * <p> budgetproname : 项目名称</p>
     */
    public static final String Budgetproname = "budgetproname";
    /**
     * <p> budgetpronumber : 项目编号</p>
     */
    public static final String Budgetpronumber = "budgetpronumber";
    /**
     * <p> budgetpro : 项目</p>
     */
    public static final String Budgetpro = "budgetpro";
    /**
     * <p> budgetcontrolmode : 预算控制方式</p>
     */
    public static final String Budgetcontrolmode = "budgetcontrolmode";

    /**
     * <p> projectcostcontrol : 项目费用管控</p>
     */
    public static final String Projectcostcontrol = "projectcostcontrol";

    /**
     * <p> controlinfoentry : 控制项目信息</p>
     */
    public static final String EntryEntityId_controlinfoentry = "controlinfoentry";

    /**
     * <p> seq : 序号</p>
     */
    public static final String Controlinfoentry_Seq = "seq";
    /**
     * Keys of a control row for the undertaking organisation, the undertaking period and
     * beforeratio. The same row then carries the current adjustment amount and ratio and the
     * amounts before and after the adjustment, keyed below.
     */
    public static final String Controlinfoentry_Undertakeorg = "undertakeorg";
    public static final String Controlinfoentry_Undertakeperiod = "undertakeperiod";
    public static final String Controlinfoentry_Beforeratio = "beforeratio";
    /**
     * <p> currentamt : 本次调剂金额</p>
     */
    public static final String Controlinfoentry_Currentamt = "currentamt";
    /**
     * <p> currentratio : 本次调剂比例</p>
     */
    public static final String Controlinfoentry_Currentratio = "currentratio";
    /**
     * <p> beforeamt : 可调剂金额（调剂前）</p>
     */
    public static final String Controlinfoentry_Beforeamt = "beforeamt";
    /**
     * <p> differenceamt : 调剂后金额</p>
     */
    public static final String Controlinfoentry_Differenceamt = "differenceamt";

    /**
     * Control-row keys for the controlled project's name, number and id, plus controlinfocommon
     * and thisnew. Then come the control row's budget item name, budget item and project budget
     * item, whose ctrl prefix makes their strings differ from the budgetitem and projectbudgetitem
     * keys of the tree entry.
     */
    public static final String Controlinfoentry_Entryproname = "entryproname";
    public static final String Controlinfoentry_Entrypronumber = "entrypronumber";
    public static final String Controlinfoentry_Entryproid = "entryproid";
    public static final String Controlinfoentry_Controlinfocommon = "controlinfocommon";
    public static final String Controlinfoentry_Thisnew = "thisnew";
    public static final String Controlinfoentry_Ctrlbudgetitemname = "ctrlbudgetitemname";
    public static final String Controlinfoentry_Ctrlbudgetitem = "ctrlbudgetitem";
    public static final String Controlinfoentry_Ctrlprobudgetitem = "ctrlprobudgetitem";

    /**
     * <p> splittype : 分拆类型</p>
     */
    public static final String Splittype = "splittype";

    /**
     * <p> realbudgetentry : 实际调剂信息</p>
     */
    public static final String EntryEntityId_realbudgetentry = "realbudgetentry";

    /**
     * <p> seq : 序号</p>
     */
    public static final String Realbudgetentry_Seq = "seq";
    /**
     * realbudgetentry row keys. They repeat control-row concepts with a real prefix: project
     * budget name, budget item, undertaking organisation and period, project name, number and id,
     * undertaken amount, and the amount before adjustment.
     */
    public static final String Realbudgetentry_Realprobudgetname = "realprobudgetname";
    public static final String Realbudgetentry_Realbudgetitem = "realbudgetitem";
    public static final String Realbudgetentry_Realundertakeorg = "realundertakeorg";
    public static final String Realbudgetentry_Realundertakeperiod = "realundertakeperiod";
    public static final String Realbudgetentry_Realproname = "realproname";
    public static final String Realbudgetentry_Realpronumber = "realpronumber";
    public static final String Realbudgetentry_Realproid = "realproid";
    public static final String Realbudgetentry_Realundertakeamt = "realundertakeamt";
    public static final String Realbudgetentry_Realbeforeamt = "realbeforeamt";
    /**
     * <p> realdifferenceamt : 调剂后金额</p>
     */
    public static final String Realbudgetentry_Realdifferenceamt = "realdifferenceamt";
    /**
     * Last key of a realbudgetentry row, and the only one without the real prefix. The
     * projectapplydate key after it is back on the header.
     */
    public static final String Realbudgetentry_Usedamt = "usedamt";
    /**
     * <p> projectapplydate : 项目立项申请时间</p>
     */
    public static final String Projectapplydate = "projectapplydate";

    /**
     * Thirty-four header keys in declaration order. The list covers the shared bill header, the
     * budget control keys, projectcostcontrol, splittype and projectapplydate. No key of
     * treeentryentity, controlinfoentry or realbudgetentry appears, so each entry's columns need
     * its own keys.
     */
    public static final String AllProperty = "billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, org, name, project, version, sourcetype, issys, type, description, isvalid, currency, totalamount, group, budgetstage, presamount, prevamount, schangeamount, vchangeamount, budgetctrl, budgetperiod, budgetproname, budgetpronumber, budgetpro, budgetcontrolmode, projectcostcontrol, splittype, projectapplydate";

}
