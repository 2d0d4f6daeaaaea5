/*
 * Groups the inputs for an invoice import: the organization and the invoice-cloud configuration as
 * platform DynamicObject records, the bill by both number and id, and a user key. Every field
 * starts null and is stored as given, without checks.
 */
package kd.pmgt.pmbs.business.invoicecloud;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ImportInvoiceParam {

    private DynamicObject org;

    private DynamicObject invoiceCloudConfig;

    private String billNo;

    /**
     * Held as a String alongside billNo. The two are set independently, so nothing here keeps them
     * pointing at the same bill.
     */
    private String billId;

    private String userKey;

    @SdkDeprecated
    public DynamicObject getOrg() {
        return org;
    }
    @SdkDeprecated
    public void setOrg(DynamicObject org) {
        this.org = org;
    }
    @SdkDeprecated
    public DynamicObject getInvoiceCloudConfig() {
        return invoiceCloudConfig;
    }
    @SdkDeprecated
    public void setInvoiceCloudConfig(DynamicObject invoiceCloudConfig) {
        this.invoiceCloudConfig = invoiceCloudConfig;
    }
    @SdkDeprecated
    public String getBillNo() {
        return billNo;
    }
    @SdkDeprecated
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
    @SdkDeprecated
    public String getUserKey() {
        return userKey;
    }
    @SdkDeprecated
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
    @SdkDeprecated
    public String getBillId() {
        return billId;
    }
    @SdkDeprecated
    public void setBillId(String billId) {
        this.billId = billId;
    }
}
