/*
 * Holds the entity key of the currency base-data form and the string keys of its fields, so that
 * callers can name those fields without repeating literals. Every member is a compile-time String
 * constant, so a reference to any of them is inlined where it is used. No code in this class ever
 * runs, and using a key never loads the class.
 */
package kd.pmgt.pmbs.business.model.bos;

import kd.pmgt.pmbs.business.model.BaseConstant;

/**
 * <p>币别表</p>
 * @deprecated
 */
@Deprecated
public class CurrencyConstant extends BaseConstant {

    /**
     * Entity key for loading or querying currency records; the field keys below have meaning only
     * against this entity.
     */
    public static final String formBillId = "bd_currency";

    /** <p> number : 编码 </p> */
    public static final String Number = "number";
    /** <p> name : 名称 </p> */
    public static final String Name = "name";
    /** <p> status : 数据状态 </p> */
    public static final String Status = "status";
    /** <p> creator : 建档人 </p> */
    public static final String Creator = "creator";
    /** <p> modifier : 修改人 </p> */
    public static final String Modifier = "modifier";
    /** <p> enable : 使用状态</p> */
    public static final String Enable = "enable";
    /** <p> createtime : 创建时间</p> */
    public static final String Createtime = "createtime";
    /** <p> modifytime : 修改时间</p> */
    public static final String Modifytime = "modifytime";
    /** <p> masterid : 基础数据主键</p> */
    public static final String Masterid = "masterid";
    /** <p> disabler : 禁用人</p> */
    public static final String Disabler = "disabler";
    /** <p> disabledate : 禁用时间</p> */
    public static final String Disabledate = "disabledate";
    /** <p> amtprecision : 金额精度</p> */
    public static final String Amtprecision = "amtprecision";
    /** <p> priceprecision : 单价精度</p> */
    public static final String Priceprecision = "priceprecision";
    /** <p> isshowsign : 是否显示货币符号</p> */
    public static final String Isshowsign = "isshowsign";
    /** <p> format : 显示格式</p> */
    public static final String Format = "format";
    /** <p> sign : 货币符号</p> */
    public static final String Sign = "sign";
    /** <p> description : 描述</p> */
    public static final String Description = "description";
    /** <p> logo : 币别logo</p> */
    public static final String Logo = "logo";
    /** <p> issystem : 是否系统预设</p> */
    public static final String Issystem = "issystem";
    /** <p> sortcode : 排序码</p> */
    public static final String Sortcode = "sortcode";

    /**
     * All twenty keys declared above, in declaration order, separated by comma and space, for use
     * as one field list. The string is typed out rather than built from the constants, so a key
     * that is added or renamed must also be edited here.
     */
    public static final String AllProperty = "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, disabler, disabledate, amtprecision, priceprecision, isshowsign, format, sign, description, logo, issystem, sortcode";

}
