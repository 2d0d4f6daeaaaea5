package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 币别汇率工具。Finds an organization's exchange rate table and the rate between two currencies
 * in it, through the platform's base data service.
 */
public class CurrencyHelper {

    /**
     * The exchange rate table (bd_exratetable) the organization uses, or null when it has none.
     */
    public static DynamicObject getExRateTable(Long orgId) {
        Map<String, Object> exRateTable = BaseDataServiceHelper.getExRateTable(orgId);
        if (exRateTable == null || exRateTable.get("id") == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(exRateTable.get("id"), "bd_exratetable");
    }

    /**
     * The rate that converts an amount in the source currency to the target currency on the date;
     * 1 for the same currency, and 1 when the table holds no rate, so amounts are then kept as
     * they are.
     */
    public static BigDecimal getExChangeRate(Long srcCurrencyId, Long targetCurrencyId, Long exRateTableId, Date date) {
        if (srcCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurrencyId, targetCurrencyId, date);
        return rate == null ? BigDecimal.ONE : rate;
    }
}
