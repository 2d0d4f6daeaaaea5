/*
 * Fills tax-rate and tax-amount columns left empty in contract tables, using direct SQL on the cr
 * route in five independent passes. Each pass reads candidate rows, skips null or zero ids, and
 * builds one parameter array per row. It runs a single batch statement only when at least one row
 * qualifies. Taxes come from a tax-inclusive amount with the rate in percent: net = gross / (1 +
 * rate/100) at scale 10 with HALF_UP, and tax = gross - net. The list and id buffers are shared
 * across passes and cleared before reuse.
 */
package kd.pmgt.pmbs.business.dataupdate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 项目云历史数据处理类：升级税率相关数据，给结算税额等字段填值
 */
public class ContractTaxRateHistoryDataUpgradeService {

    /**
     * 升级合同及相关分录表中的税率、税额数据
     */
    public void contractTaxRateUpgrade() {
        // 升级t_pmct_contract_s表
        String algoKey = this.getClass().getName() + ".contractTaxRateUpgrade.1";
        // Candidates are contract rows whose two last-rate columns are both still 0, so contracts
        // already filled are not selected again.
        String selectSql = "select fid from t_pmct_contract_s where flsttaxrateid = 0 and flstavgtaxrate = 0;";
        // Each query passes its own algo key, built from the class name and a numbered suffix.
        DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), selectSql);
        List<Object[]> paramsList = new ArrayList<>(10);
        List<Object> idList = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object billId = row.get(0);
            // Ids that are null or parse to 0 are skipped; an id that does not parse as a long
            // throws NumberFormatException.
            if (null != billId && Long.parseLong(String.valueOf(billId)) != 0) {
                idList.add(billId);
            }
        }
        dataSet.close();
        if (!idList.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Rates are read from t_pmct_contract for the same fid, limited through appendIn to
            // the ids collected above.
            sqlBuilder.append("select fid,ftaxrateid,favgtaxrate from t_pmct_contract where",new Object[0]);
            sqlBuilder.appendIn("fid",idList);
            algoKey = this.getClass().getName() + ".contractTaxRateUpgrade.2";
            dataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), sqlBuilder);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object[] params = new Object[3];
                Object billId = row.get(0);
                Object rate = row.get(1);//合同的原币税率
                Object avgRate = row.get(2);//合同的本币税率
                if (null != billId && Long.parseLong(String.valueOf(billId)) != 0) {
                    // The order follows the placeholders of the update: rate, average rate, then
                    // fid.
                    params[0] = rate;
                    params[1] = avgRate;
                    params[2] = billId;
                    paramsList.add(params);
                }
            }
            dataSet.close();
        }
        if (paramsList.size() > 0) {
            String updateSql = "update t_pmct_contract_s set flsttaxrateid = ?, flstavgtaxrate = ? where fid = ?;";
            DB.executeBatch(DBRoute.of("cr"), updateSql, paramsList);
        }
        // 升级t_pmct_listentry
        selectSql = "select fdetailid,flstoftaxamount,flstsettleoftaxamount,ftaxrate from t_pmct_listentry where flatestamount = 0;";
        algoKey = this.getClass().getName() + ".contractTaxRateUpgrade.3";
        dataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), selectSql);
        // Cleared so that the contract parameters from the previous pass are not run again against
        // this update.
        paramsList.clear();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] updateParams = new Object[3];
            Object detailId = row.get(0);
            BigDecimal lstOfTaxAmount = row.getBigDecimal(1);
            BigDecimal lstSettleOfTaxAmount = row.getBigDecimal(2);
            BigDecimal taxRate = row.getBigDecimal(3);
            if (null != detailId && Long.parseLong(String.valueOf(detailId)) != 0) {
                // flatestamount gets the amount without tax; for example, lstoftaxamount 113 at
                // rate 13 gives 1 + 0.13 = 1.13 and 113 / 1.13 = 100.0000000000.
                updateParams[0] = lstOfTaxAmount.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"),10,RoundingMode.HALF_UP)),10,RoundingMode.HALF_UP);
                BigDecimal lstSettleAmt = lstSettleOfTaxAmount.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"),10,RoundingMode.HALF_UP)),10,RoundingMode.HALF_UP);
                // flstsettletaxamt gets the tax part of the settled amount: with 226 settled at
                // rate 13, net is 200.0000000000 and tax is 26.0000000000.
                updateParams[1] = lstSettleOfTaxAmount.subtract(lstSettleAmt);
                updateParams[2] = detailId;
                paramsList.add(updateParams);
            }
        }
        dataSet.close();
        if (paramsList.size() > 0) {
            String updateSql = "update t_pmct_listentry set flatestamount = ?, flstsettletaxamt = ? where fdetailid = ?;";
            DB.executeBatch(DBRoute.of("cr"), updateSql, paramsList);
        }
        // 升级t_pmct_revisionsubentry
        selectSql = "select fdetailid,fentryid,ftaxrate1,fyijiesuanhsje from t_pmct_revisionsubentry;";
        algoKey = this.getClass().getName() + ".contractTaxRateUpgrade.4";
        dataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), selectSql);
        paramsList.clear();
        // Both buffers are reused; clearing idList drops the contract ids of the first pass.
        idList.clear();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object billId = row.get(0);
            if (null != billId && Long.parseLong(String.valueOf(billId)) != 0) {
                idList.add(billId);
            }
        }
        dataSet.close();
        if (!idList.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fdetailid from t_pmct_revisionsubentry_a where",new Object[0]);
            sqlBuilder.appendIn("fdetailid",idList);
            algoKey = this.getClass().getName() + ".contractTaxRateUpgrade.5";
            dataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), sqlBuilder);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object billId = row.get(0);
                if (null != billId && Long.parseLong(String.valueOf(billId)) != 0) {
                    // Ids that already have a row in t_pmct_revisionsubentry_a are removed, so the
                    // insert below adds only missing rows and a rerun inserts nothing twice;
                    // remove drops only the first equal element.
                    idList.remove(billId);
                }
            }
            dataSet.close();
        }
        if (!idList.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            // The same table is read again, now limited to the remaining ids, to get the rate and
            // the settled tax-inclusive amount.
            sqlBuilder.append("select fdetailid,fentryid,ftaxrate1,fyijiesuanhsje from t_pmct_revisionsubentry where", new Object[0]);
            sqlBuilder.appendIn("fdetailid", idList);
            algoKey = this.getClass().getName() + ".contractTaxRateUpgrade.6";
            dataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), sqlBuilder);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object[] params = new Object[3];
                Object detailId = row.get(0);
                Object entryId = row.get(1);
                BigDecimal taxRate1 = row.getBigDecimal(2);//税率
                BigDecimal settledAmountOfTax = row.getBigDecimal(3);//结算含税金额
                if (null != detailId && Long.parseLong(String.valueOf(detailId)) != 0) {
                    // The order matches the insert columns: detail id, entry id, then settled tax.
                    params[0] = detailId;
                    params[1] = entryId;
                    BigDecimal settledAmount = settledAmountOfTax.divide(BigDecimal.ONE.add(taxRate1.divide(new BigDecimal("100"),10,RoundingMode.HALF_UP)),10,RoundingMode.HALF_UP);
                    params[2] = settledAmountOfTax.subtract(settledAmount);
                    paramsList.add(params);
                }
            }
            dataSet.close();
        }
        if (paramsList.size() > 0) {
            String insertSql = "insert into t_pmct_revisionsubentry_a(fdetailid,fentryid,fsettledtaxamt) values(?,?,?);";
            DB.executeBatch(DBRoute.of("cr"), insertSql, paramsList);
        }
        // 升级t_pmct_addlistentry
        selectSql = "select fdetailid,fsubtaxrate,fsettledamountoftax from t_pmct_addlistentry where fsettledamountoftax != 0 and fsettledtaxamt = 0;";
        algoKey = this.getClass().getName() + ".contractTaxRateUpgrade.7";
        dataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), selectSql);
        paramsList.clear();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] updateParams = new Object[2];
            Object detailId = row.get(0);
            BigDecimal taxRate = row.getBigDecimal(1);//税率
            BigDecimal settledamountoftax = row.getBigDecimal(2);//结算含税金额
            if (null != detailId && Long.parseLong(String.valueOf(detailId)) != 0) {
                BigDecimal settledAmount = settledamountoftax.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal("100"),10,RoundingMode.HALF_UP)),10,RoundingMode.HALF_UP);
                // Example: 106 settled at rate 6 gives net 100.0000000000 and tax 6.0000000000.
                updateParams[0] = settledamountoftax.subtract(settledAmount);
                updateParams[1] = detailId;
                paramsList.add(updateParams);
            }
        }
        dataSet.close();
        if (paramsList.size() > 0) {
            String updateSql = "update t_pmct_addlistentry set fsettledtaxamt = ? where fdetailid = ?;";
            DB.executeBatch(DBRoute.of("cr"), updateSql, paramsList);
        }
        // 升级t_pmct_claimsubentry
        selectSql = "select fdetailid,fsubtaxrate,fsettledoftaxamount from t_pmct_claimsubentry where fsettledoftaxamount != 0 and fsettledtaxamt = 0;";
        algoKey = this.getClass().getName() + ".contractTaxRateUpgrade.8";
        dataSet = DB.queryDataSet(algoKey, DBRoute.of("cr"), selectSql);
        paramsList.clear();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] updateParams = new Object[2];
            Object detailid = row.get(0);
            BigDecimal taxrate = row.getBigDecimal(1);//税率
            BigDecimal settledamountoftax = row.getBigDecimal(2);//结算含税金额
            if (null != detailid && Long.parseLong(String.valueOf(detailid)) != 0) {
                // Example: 109 settled at rate 9 gives net 100 and a stored tax of 9.0000000000.
                BigDecimal settledamount = settledamountoftax.divide(BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"),10,RoundingMode.HALF_UP)),10,RoundingMode.HALF_UP);
                updateParams[0] = settledamountoftax.subtract(settledamount);
                updateParams[1] = detailid;
                paramsList.add(updateParams);
            }
        }
        dataSet.close();
        if (paramsList.size() > 0) {
            String updateSql = "update t_pmct_claimsubentry set fsettledtaxamt = ? where fdetailid = ?;";
            DB.executeBatch(DBRoute.of("cr"), updateSql, paramsList);
        }
    }
}
