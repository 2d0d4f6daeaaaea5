/*
 * Names the approval version adjustment bill and the keys of its header fields and of a single
 * entry, entryentity_dynamic. Instead of fixed columns, each row of that entry describes one field
 * through its name, type, key, value, group and a must-input flag. Unlike several sibling classes,
 * this one loads no runtime metadata. It consists only of compile-time String constants, so no
 * code runs when it is used.
 */
package kd.pmgt.pmbs.business.model.pmas;

import kd.pmgt.pmbs.business.model.BaseConstant;

/**
 * <p>立项版本调整单</p>
 * @deprecated
 */
@Deprecated
public class ApprovalAdjustConstant extends BaseConstant {

    public static final String formBillId = "pmas_pro_approvaladjust";

    /**
     * Standard bill header keys. Here modifier is declared after the time keys, and AllProperty
     * keeps that same order.
     */
    public static final String Billno = "billno";
    public static final String Billstatus = "billstatus";
    public static final String Creator = "creator";
    public static final String Auditor = "auditor";

    /**
     * <p> org : 所属组织</p>
     */
    public static final String Org = "org";
    public static final String Auditdate = "auditdate";
    public static final String Createtime = "createtime";
    public static final String Modifytime = "modifytime";
    public static final String Modifier = "modifier";

    /**
     * <p> proadmindivision : 行政区划</p>
     */
    public static final String Proadmindivision = "proadmindivision";
    /**
     * Header key for the bill version. It is part of AllProperty, unlike any key of the dynamic
     * entry.
     */
    public static final String Version = "version";

    /**
     * <p> billname : 名称</p>
     */
    public static final String Billname = "billname";

    /**
     * <p> parentpro : 上级项目</p>
     */
    public static final String Parentpro = "parentpro";

    /**
     * <p> kind : 基建类别</p>
     */
    public static final String Kind = "kind";

    /**
     * <p> planbegindate : 实际开始时间</p>
     */
    public static final String Planbegindate = "planbegindate";

    /**
     * <p> planenddate : 实际结束时间</p>
     */
    public static final String Planenddate = "planenddate";

    /**
     * <p> department : 项目负责人</p>
     */
    public static final String Department = "department";

    /**
     * <p> syscreateorg : 系统创建组织</p>
     */
    public static final String Syscreateorg = "syscreateorg";

    /**
     * <p> accountorg : 会计主体</p>
     */
    public static final String Accountorg = "accountorg";

    /**
     * <p> pro : 立项依据</p>
     */
    public static final String Pro = "pro";

    /**
     * <p> proaddress : 项目地点</p>
     */
    public static final String Proaddress = "proaddress";

    /**
     * <p> entryentity_dynamic : 表格</p>
     */
    public static final String EntryEntityId_entryentity_dynamic = "entryentity_dynamic";

    /**
     * <p> seq : 序号</p>
     */
    public static final String Entryentity_dynamic_Seq = "seq";

    /**
     * <p> fieldname : 字段名称</p>
     */
    public static final String Entryentity_dynamic_Fieldname = "fieldname";

    /**
     * <p> fieldtype : 字段类型</p>
     */
    public static final String Entryentity_dynamic_Fieldtype = "fieldtype";

    /**
     * <p> fieldkey : 字段key</p>
     */
    public static final String Entryentity_dynamic_Fieldkey = "fieldkey";

    /**
     * <p> fieldvalue : 字段值</p>
     */
    public static final String Entryentity_dynamic_Fieldvalue = "fieldvalue";

    /**
     * <p> group : 分组名称</p>
     */
    public static final String Entryentity_dynamic_Group = "group";

    /**
     * <p> ismustinput : 是否必输字段</p>
     */
    public static final String Entryentity_dynamic_Ismustinput = "ismustinput";

    /**
     * <p> proname : 项目名称</p>
     */
    public static final String Proname = "proname";

    /**
     * Twenty-two header keys in declaration order. The list ends with proname, which is declared
     * after the entry keys but is still a header field. The seven entryentity_dynamic keys are
     * excluded because they name row fields.
     */
    public static final String AllProperty = "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, proadmindivision, version, billname, parentpro, kind, planbegindate, planenddate, department, syscreateorg, accountorg, pro, proaddress, proname";

}
