/*
 * Names the approval reference helper bill, with its number, name, kind and basis keys, and
 * fetches its runtime type dt from the entity metadata cache when dt is first accessed.
 */
package kd.pmgt.pmbs.business.model.pmas;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.pmgt.pmbs.business.model.BaseConstant;

/**
 * <p>立项引用辅助单据</p>
 * @deprecated
 */
@Deprecated
public class ProAppF7Constant extends BaseConstant {

    public static final String formBillId = "pmas_proappf7";

    /**
     * <p> dt : pmas_proappf7</p>
     */
    @Deprecated
    public static final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(formBillId);


    public static final String Billno = "billno";
    public static final String Billname = "billname";
    public static final String Kind = "kind";
    public static final String Pro = "pro";

    /**
     * The four keys above, in declaration order, separated by comma and space. It has to be edited
     * by hand if a key changes.
     */
    public static final String AllProperty = "billno, billname, kind, pro";

}
