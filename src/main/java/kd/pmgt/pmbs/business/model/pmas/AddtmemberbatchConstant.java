/*
 * Names the batch member-addition bill and the keys of its header fields and of two entries, one
 * for members joining and one for members leaving. The leaving entry also carries an
 * original-member flag under its own key, outisoriginal. dt comes from the entity metadata cache
 * during static initialisation. Each entry's row type is then read from a new DynamicObject built
 * on dt, so dt must stay declared above both entry types, or they would see it as null. This
 * initialisation runs only when a type field is accessed, never when a String key is read.
 */
package kd.pmgt.pmbs.business.model.pmas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.pmgt.pmbs.business.model.BaseConstant;

/**
 * <p>成员批量新增</p>
 * @deprecated
 */
@Deprecated
public class AddtmemberbatchConstant extends BaseConstant {

    public static final String formBillId = "pmas_addtmemberbatch";

    /**
     * <p> dt : pmas_addtmemberbatch</p>
     */
    @Deprecated
    public static final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(formBillId);


    /**
     * Header keys start here. Unlike the single-addition bill, this header has no datefield,
     * datetimefield or decimalfield keys.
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
    public static final String Project = "project";
    public static final String Opinion = "opinion";
    public static final String Applytime = "applytime";
    public static final String Applicant = "applicant";
    public static final String Auditstatus = "auditstatus";

    /**
     * <p> tmemberentry : 成员信息</p>
     */
    public static final String EntryEntityId_tmemberentry = "tmemberentry";

    /**
     * <p> dt : pmas_addtmemberbatch_tmemberentry</p>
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
     * Role key for an incoming member row. The leaving entry's counterpart is outrole. seq is the
     * one key the two entries share.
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
     * <p>退出人员信息</p>
     */
    public static final String EntryEntityId_outtmemberentry = "outtmemberentry";

    /**
     * <p> dt : pmas_addtmemberbatch_outtmemberentry</p>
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
     * <p> outisoriginal : 是否原项目成员</p>
     */
    public static final String Outtmemberentry_Outisoriginal = "outisoriginal";

    /**
     * Fourteen header keys in declaration order. The entry keys of both tmemberentry and
     * outtmemberentry are left out, since they name row fields rather than bill fields.
     */
    public static final String AllProperty = "billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, org, project, opinion, applytime, applicant, auditstatus";

}
