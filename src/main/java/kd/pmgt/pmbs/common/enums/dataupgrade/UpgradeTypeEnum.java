package kd.pmgt.pmbs.common.enums.dataupgrade;

import kd.bos.dataentity.resource.ResManager;

/**
 * 升级结果类型。Result type of one data upgrade row; the row keeps the localized name.
 */
public enum UpgradeTypeEnum {
    /** 成功 / success */
    SUCCESS("成功", "UpgradeTypeEnum_0"),
    /** 失败 / error */
    ERROR("失败", "UpgradeTypeEnum_1"),
    /** 警告 / warning */
    WARNING("警告", "UpgradeTypeEnum_2");

    private final String name;
    private final String resKey;

    UpgradeTypeEnum(String name, String resKey) {
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "pmgt-pmbs-common");
    }
}
