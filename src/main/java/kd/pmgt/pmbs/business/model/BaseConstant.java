package kd.pmgt.pmbs.business.model;

/**
 * 基类
 */
@Deprecated
public class BaseConstant {
    /**
     * 主键
     */
    public static final String ID_ENTITY_PK = "id";
}
