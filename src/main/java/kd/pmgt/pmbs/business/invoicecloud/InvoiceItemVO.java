/*
 * Holds one invoice line. Goods name, code, specification and unit are text; quantity, unit price,
 * amount, tax rate and tax amount are BigDecimal, so decimal values keep their exact scale. All
 * fields are plain mutable state with no derived values, and nothing here checks that the amounts
 * agree with price times quantity or with the rate. Getters carry @SdkDeprecated while setters do
 * not.
 */
package kd.pmgt.pmbs.business.invoicecloud;

import java.math.BigDecimal;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

public class InvoiceItemVO {

    private BigDecimal unitPrice;

    /**
     * Stored exactly as received; this class does not decide whether a rate is a fraction or a
     * percentage.
     */
    private BigDecimal taxRate;

    private String unit;

    private BigDecimal num;

    private BigDecimal detailAmount;

    private String specModel;

    private String goodsCode;

    private BigDecimal taxAmount;

    private String goodsName;

    /**
     * Holds extra values keyed by name, by reference: the setter stores the caller's map and the
     * getter returns that same instance, so a change on either side is shared.
     */
    private Map<String, Object> thirdpartFieldMap;

    @SdkDeprecated
    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }
    @SdkDeprecated
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }
    @SdkDeprecated
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
    @SdkDeprecated
    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }
    @SdkDeprecated
    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }
    @SdkDeprecated
    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }
    @SdkDeprecated
    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }
    @SdkDeprecated
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
    @SdkDeprecated
    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }
    @SdkDeprecated
    public Map<String, Object> getThirdpartFieldMap() {
        return thirdpartFieldMap;
    }

    public void setThirdpartFieldMap(Map<String, Object> thirdpartFieldMap) {
        this.thirdpartFieldMap = thirdpartFieldMap;
    }
}
