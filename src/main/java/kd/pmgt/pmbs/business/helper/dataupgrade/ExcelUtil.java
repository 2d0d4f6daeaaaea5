package kd.pmgt.pmbs.business.helper.dataupgrade;

import kd.pmgt.pmbs.common.enums.dataupgrade.UpgradeTypeEnum;

/**
 * 数据升级结果导出。Holds ExcelVo, one result row of a data upgrade as it is exported.
 */
public class ExcelUtil {

    /**
     * 升级结果行。Bill type, bill number, result type (the UpgradeTypeEnum name) and message.
     */
    public static class ExcelVo {
        private String billType;
        private String billNo;
        private String type;
        private String message;

        public String getBillType() {
            return billType;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        /**
         * The localized name of the result type, as compared with UpgradeTypeEnum.getName().
         */
        public String getType() {
            return type;
        }

        public void setType(UpgradeTypeEnum type) {
            this.type = type.getName();
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
