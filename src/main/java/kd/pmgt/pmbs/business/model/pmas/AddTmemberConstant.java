/*
 * Names the member-addition bill and the keys of its header fields and of its two entry tables:
 * tmemberentry holds members being added and outtmemberentry holds members leaving. Besides String
 * keys, the class holds runtime types. dt is fetched from the entity metadata cache, and each
 * entry's row type is read from the entry collection of a new DynamicObject built on dt. These
 * static initialisers run in declaration order the first time a type field is touched. A String
 * key alone never triggers them, because it is inlined. If the metadata lookup throws, the class
 * fails to initialise.
 */
package kd.pmgt.pmbs.business.model.pmas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.pmgt.pmbs.business.model.BaseConstant;

/**
 * <p>成员新增</p>
 * @deprecated
 */
@Deprecated
public class AddTmemberConstant extends BaseConstant {

    public static final String formBillId = "pmas_addtmemberbill";

    /**
     * <p> dt : pmas_addtmemberbill</p>
     */
    @Deprecated
    public static final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(formBillId);


    /**
     * Header keys start here. The same strings appear in the other bill classes of this package,
     * so a header field is addressed by the same key on each of these forms.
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
    public static final String Datefield = "datefield";
    public static final String Datetimefield = "datetimefield";
    public static final String Decimalfield = "decimalfield";
    public static final String Applytime = "applytime";
    public static final String Project = "project";
    public static final String Opinion = "opinion";

    /**
     * <p> tmemberentry : 成员信息</p>
     */
    public static final String EntryEntityId_tmemberentry = "tmemberentry";

    /**
     * <p> dt : pmas_addtmemberbill_tmemberentry</p>
     */
    @Deprecated
    public static final DynamicObjectType EntryEntityId_tmemberentry_dt = new DynamicObject(dt).getDynamicObjectCollection(EntryEntityId_tmemberentry).getDynamicObjectType();

    /**
     * <p> seq : 序号</p>
     */
    public static final String Tmemberentry_Seq = "seq";
    /**
     * <p> member : 成员</p>
     */
    public static final String Tmemberentry_Member = "member";
    /**
     * Role key for an incoming member row. Leaving-member rows use the separate key outrole. Both
     * entries use the same key seq, so which row's seq is read depends on which collection it is
     * read from.
     */
    public static final String Tmemberentry_Role = "role";
    /**
     * <p> telno : 联系电话</p>
     */
    public static final String Tmemberentry_Telno = "telno";
    /**
     * <p> note : 备注</p>
     */
    public static final String Tmemberentry_Note = "note";
    /**
     * <p> isoriginal : 是否原项目成员</p>
     */
    public static final String Tmemberentry_Isoriginal = "isoriginal";

    /**
     * Header keys declared after the entry blocks. They are still header fields, and AllProperty
     * lists them last.
     */
    public static final String Applicant = "applicant";
    public static final String Auditstatus = "auditstatus";

    /**
     * <p>退出人员信息</p>
     */
    public static final String EntryEntityId_outtmemberentry = "outtmemberentry";

    /**
     * <p> dt : pmas_addtmemberbill_outtmemberentry</p>
     */
    @Deprecated
    public static final DynamicObjectType EntryEntityId_outtmemberentry_dt = new DynamicObject(dt).getDynamicObjectCollection(EntryEntityId_outtmemberentry).getDynamicObjectType();

    /**
     * <p> seq : 序号</p>
     */
    public static final String Outtmemberentry_Seq = "seq";
    /**
     * <p> outmember : 成员</p>
     */
    public static final String Outtmemberentry_Outmember = "outmember";
    /**
     * <p> outrole : 角色</p>
     */
    public static final String Outtmemberentry_Outrole = "outrole";
    /**
     * <p> outtelno : 联系电话</p>
     */
    public static final String Outtmemberentry_Outtelno = "outtelno";
    /**
     * <p> outnote : 备注</p>
     */
    public static final String Outtmemberentry_Outnote = "outnote";

    /**
     * Seventeen header keys in declaration order, ending with applicant and auditstatus. No key of
     * either entry appears here, so entry columns must be read through the entry keys above.
     */
    public static final String AllProperty = "billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, org, datefield, datetimefield, decimalfield, applytime, project, opinion, applicant, auditstatus";

}
