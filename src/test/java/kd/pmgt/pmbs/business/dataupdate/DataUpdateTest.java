/*
 * Runs each data repair or upgrade service over seeded records and checks the stored result, then
 * runs it again and checks that nothing changed. Each test starts from an empty store and seeds
 * records through the seed helpers or raw SQL. It calls the service and compares string renderings
 * of stored records against expected lists. The helpers render collected or pay items as
 * "billno/partner/amount", list the partner of every plan entry per contract, and check that plan
 * entries point at stored items. Three of the tests also call their service once on the empty
 * store before seeding.
 */
package kd.pmgt.pmbs.business.dataupdate;

import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.date;
import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.row;
import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.rows;
import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.save;
import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.set;
import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.sql;
import static kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeSeeds.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The repair and upgrade services of dataupdate/, each run twice over the stored data. */
class DataUpdateTest {

    @BeforeEach
    void reset() {
        // Every test counts and lists all stored records of an entity, so leftovers from an
        // earlier test would break the expected lists.
        ORM.reset();
    }

    /**
     * Builds an unsaved contract-like record with a default tax-included amount of 1000. The
     * payment direction comes from the entity name: "pmct_outcontract" gives "out", while
     * "pmct_incontract" and "pmct_contractrevision" give "in". The extra pairs are applied last,
     * so they can override any default.
     */
    private static DynamicObject contract(String entity, String billNo, String status, Object... pairs) {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject(entity);
        set(contract, "billno", billNo, "paydirection", entity.contains("out") ? "out" : "in", "billstatus", status,
                "originaloftaxamount", new BigDecimal("1000"));
        set(contract, pairs);
        return contract;
    }

    /**
     * Null-safe name of a referenced record, so an empty reference renders as "null", as in
     * "OLD/null/0".
     */
    private static String name(DynamicObject record, String field) {
        return record.getDynamicObject(field) == null ? null : record.getDynamicObject(field).getString("name");
    }

    /**
     * stripTrailingZeros with toPlainString makes 400.00 and 400 both render "400" and keeps 1000
     * as "1000" rather than "1E+3".
     */
    private static String amount(DynamicObject record, String field) {
        return record.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /** Items as "billno/customer or supplier/amount", sorted. */
    private static List<String> items(String entity, String partner, String amount) {
        // Sorting makes the comparison independent of the order in which the store returns items.
        return stored(entity).stream().map(o -> o.getString("billno") + "/" + name(o, partner) + "/" + amount(o, amount))
                .sorted().collect(Collectors.toList());
    }

    /**
     * Renders each contract as its bill number followed by the partner names of its entries, e.g.
     * "IN-1[A, B]". An entry without a partner shows "null", and a contract without entries shows
     * "[]".
     */
    private static List<String> partners(String entity, String entry, String partner) {
        return stored(entity).stream().map(c -> c.getString("billno") + c.getDynamicObjectCollection(entry).stream()
                .map(r -> name(r, partner)).collect(Collectors.toList())).collect(Collectors.toList());
    }

    /** Whether every stored plan entry of the bill holds the id of a stored item. */
    private static boolean linked(String entity, DynamicObject bill, String entry, String itemEntity) {
        // Reloads the bill from the store so the saved entries are checked, not the in-memory
        // ones; allMatch is true when the entry collection is empty.
        return ORM.find(entity, bill.getPkValue()).getDynamicObjectCollection(entry).stream()
                .allMatch(e -> ORM.find(itemEntity, e.get("conplanitemid")) != null);
    }

    /** Collect items from the latest checked revision or from the contract's plan; customers filled from party A. */
    @Test
    void repairContractIncomeItem() {
        ContractIncomeItemDataUpdateService service = new ContractIncomeItemDataUpdateService();
        // A first run on the empty store must complete without error.
        service.doRepairContractIncomeItem();
        DynamicObject a = save("bd_customer", "name", "A");
        DynamicObject b = save("bd_customer", "name", "B");
        // IN-1's first plan row has no customer; the expected item "IN-1#1/A/400" shows it takes
        // party A, while row 2 keeps its own customer B.
        DynamicObject c1 = contract("pmct_incontract", "IN-1", "C", "parta", a);
        row(c1, "incontpayplanentry", "seq", 1, "paytype", "T", "payamount", new BigDecimal("400"));
        row(c1, "incontpayplanentry", "seq", 2, "payamount", new BigDecimal("600"), "customer", b);
        // IN-2 has checked revisions, so its items come from its latest checked revision and not
        // from its own plan row.
        DynamicObject c2 = contract("pmct_incontract", "IN-2", "C", "parta", a);
        row(c2, "incontpayplanentry", "seq", 1, "payamount", new BigDecimal("1000"));
        // IN-3 already owns the item "OLD", so no new items are made for it; the old item keeps a
        // null customer and amount 0.
        DynamicObject c3 = contract("pmct_incontract", "IN-3", "C", "parta", a);
        row(c3, "incontpayplanentry", "seq", 1, "payamount", new BigDecimal("1000"));
        // IN-4 is not checked (status "B") and gets no items, yet its entry customer is still
        // filled with party B in the partner check.
        DynamicObject c4 = contract("pmct_incontract", "IN-4", "B", "parta", b);
        row(c4, "incontpayplanentry", "seq", 1, "payamount", new BigDecimal("1000"));
        SaveServiceHelper.save(new DynamicObject[]{c1, c2, c3, c4});
        // REV-1 is checked but older than REV-2, so it is passed over.
        save("pmct_contractrevision", "contract", c2, "billno", "REV-1", "billstatus", "C", "versionnumber", 1);
        DynamicObject r2 = contract("pmct_contractrevision", "REV-2", "C", "contract", c2, "versionnumber", 2);
        // Revision plan rows carry their amount in "incomeamount", not "payamount".
        row(r2, "incontpayplanentry", "seq", 1, "incomeamount", new BigDecimal("300"), "customer", b);
        row(r2, "incontpayplanentry", "seq", 2, "incomeamount", new BigDecimal("700"), "customer", a);
        SaveServiceHelper.save(new DynamicObject[]{r2});
        // REV-3 has the highest version but is not checked, so REV-2 stays the latest checked
        // revision.
        save("pmct_contractrevision", "contract", c2, "billno", "REV-3", "billstatus", "B", "versionnumber", 3);
        // The old item refers to the contract by its primary key value, not by the record.
        save("pmbs_contractcollectitem", "contract", c3.getPkValue(), "billno", "OLD");

        service.doRepairContractIncomeItem();
        // Keys read "type#billno#seq". No item is keyed by IN-2, IN-3 or IN-4, and REV-1 and REV-3
        // add nothing.
        List<String> expected = Arrays.asList("IN_CONTRACT#IN-1#1/A/400", "IN_CONTRACT#IN-1#2/B/600",
                "IN_REVISE#REV-2#1/B/300", "IN_REVISE#REV-2#2/A/700", "OLD/null/0");
        assertEquals(expected, items("pmbs_contractcollectitem", "customer", "collectamount"));
        // Customers are filled on every contract's plan rows that lack one, including the
        // unchecked IN-4 and IN-3, which already has an item.
        assertEquals(Arrays.asList("IN-1[A, B]", "IN-2[A]", "IN-3[A]", "IN-4[B]"),
                partners("pmct_incontract", "incontpayplanentry", "customer"));
        DynamicObject revision = ORM.find("pmct_contractrevision", r2.getPkValue());
        // Revision entries link to their items through "conincomeitemid", while contract entries
        // use "conplanitemid", which `linked` checks.
        assertTrue(revision.getDynamicObjectCollection("incontpayplanentry").stream()
                .allMatch(e -> ORM.find("pmbs_contractcollectitem", e.get("conincomeitemid")) != null));
        assertTrue(linked("pmct_incontract", c1, "incontpayplanentry", "pmbs_contractcollectitem"));
        // A rerun finds every checked contract with items and adds none.
        service.doRepairContractIncomeItem();
        assertEquals(expected, items("pmbs_contractcollectitem", "customer", "collectamount"));
    }

    /** Pay items from the latest checked revision, the plan or the whole contract; contracts with items skipped. */
    @Test
    void repairContractPayItem() {
        ContractPayItemDataUpdateService service = new ContractPayItemDataUpdateService();
        service.doRepairContractPayItem();
        DynamicObject a = save("bd_supplier", "name", "A");
        DynamicObject b = save("bd_supplier", "name", "B");
        // OUT-1's plan rows carry their own suppliers, and each becomes one item with that
        // supplier.
        DynamicObject c1 = contract("pmct_outcontract", "OUT-1", "C", "partb", a);
        row(c1, "outcontpayplanentry", "seq", 1, "payamount", new BigDecimal("400"), "supplier", a);
        row(c1, "outcontpayplanentry", "seq", 2, "payamount", new BigDecimal("600"), "supplier", b);
        DynamicObject c2 = contract("pmct_outcontract", "OUT-2", "C", "partb", a);
        // OUT-2's own plan row is ignored, because its items come from the latest checked
        // revision, REV-2.
        row(c2, "outcontpayplanentry", "seq", 1, "payamount", new BigDecimal("1000"));
        // OUT-3 has no plan rows, so one item keyed with seq 0 covers the whole contract: party B
        // and the full 1000.
        DynamicObject c3 = contract("pmct_outcontract", "OUT-3", "C", "partb", b);
        // OUT-4 already has the item "OLD" and is skipped; OUT-5 is not checked and gets nothing.
        DynamicObject c4 = contract("pmct_outcontract", "OUT-4", "C", "partb", b);
        DynamicObject c5 = contract("pmct_outcontract", "OUT-5", "B", "partb", b);
        SaveServiceHelper.save(new DynamicObject[]{c1, c2, c3, c4, c5});
        // Both revisions are checked; REV-2 wins by its higher version, so REV-1's 100 appears
        // nowhere.
        DynamicObject r1 = contract("pmct_contractrevision", "REV-1", "C", "contract", c2, "versionnumber", 1);
        row(r1, "outcontpayplanentry", "seq", 1, "payamount", new BigDecimal("100"), "supplier", b);
        DynamicObject r2 = contract("pmct_contractrevision", "REV-2", "C", "contract", c2, "versionnumber", 2);
        row(r2, "outcontpayplanentry", "seq", 1, "payamount", new BigDecimal("300"), "supplier", b);
        row(r2, "outcontpayplanentry", "seq", 2, "payamount", new BigDecimal("700"), "supplier", a);
        SaveServiceHelper.save(new DynamicObject[]{r1, r2});
        save("pmbs_contractpayitem", "contract", c4.getPkValue(), "billno", "OLD");

        service.doRepairContractPayItem();
        List<String> expected = Arrays.asList("OLD/null/0", "OUT_CONTRACT#OUT-1#1/A/400", "OUT_CONTRACT#OUT-1#2/B/600",
                "OUT_CONTRACT#OUT-3#0/B/1000", "OUT_REVISE#REV-2#1/B/300", "OUT_REVISE#REV-2#2/A/700");
        assertEquals(expected, items("pmbs_contractpayitem", "supplier", "payamount"));
        // Here both contract and revision entries link to their items through "conplanitemid".
        assertTrue(linked("pmct_outcontract", c1, "outcontpayplanentry", "pmbs_contractpayitem")
                && linked("pmct_contractrevision", r2, "outcontpayplanentry", "pmbs_contractpayitem"));
        service.doRepairContractPayItem();
        assertEquals(expected, items("pmbs_contractpayitem", "supplier", "payamount"));
    }

    /** Plan entries without a supplier get party B, on single contracts only. */
    @Test
    void repairContractSupplier() {
        ContractSupplierDataUpdateService service = new ContractSupplierDataUpdateService();
        service.doRepairContractSupplier();
        DynamicObject a = save("bd_supplier", "name", "A");
        DynamicObject b = save("bd_supplier", "name", "B");
        // In OUT-1, a single contract, only the row without a supplier takes party A; row 2 keeps
        // B.
        DynamicObject c1 = contract("pmct_outcontract", "OUT-1", "C", "partb", a, "ismulticontract", false);
        row(c1, "outcontpayplanentry", "seq", 1, "payamount", new BigDecimal("400"));
        row(c1, "outcontpayplanentry", "seq", 2, "payamount", new BigDecimal("600"), "supplier", b);
        // OUT-2 is a multi contract, so its empty supplier stays null.
        DynamicObject c2 = contract("pmct_outcontract", "OUT-2", "C", "partb", b, "ismulticontract", true);
        row(c2, "outcontpayplanentry", "seq", 1, "payamount", new BigDecimal("1000"));
        DynamicObject c3 = contract("pmct_outcontract", "OUT-3", "C", "partb", b, "ismulticontract", false);
        row(c3, "outcontpayplanentry", "seq", 1, "payamount", new BigDecimal("1000"));
        // OUT-4 has no plan rows, so there is nothing to fill, and it renders "[]".
        DynamicObject c4 = contract("pmct_outcontract", "OUT-4", "C", "partb", b, "ismulticontract", false);
        SaveServiceHelper.save(new DynamicObject[]{c1, c2, c3, c4});

        service.doRepairContractSupplier();
        List<String> expected = Arrays.asList("OUT-1[A, B]", "OUT-2[null]", "OUT-3[B]", "OUT-4[]");
        assertEquals(expected, partners("pmct_outcontract", "outcontpayplanentry", "supplier"));
        service.doRepairContractSupplier();
        assertEquals(expected, partners("pmct_outcontract", "outcontpayplanentry", "supplier"));
    }

    /** Tax rates and tax amounts filled in the five contract tables; rows already filled or with id 0 are left. */
    @Test
    void contractTaxRateUpgrade() {
        // Empties the seven tables, then inserts raw rows whose column order matches the select *
        // results below.
        sql("delete from t_pmct_contract", "delete from t_pmct_contract_s", "delete from t_pmct_listentry",
                "delete from t_pmct_revisionsubentry", "delete from t_pmct_revisionsubentry_a",
                "delete from t_pmct_addlistentry", "delete from t_pmct_claimsubentry",
                "insert into t_pmct_contract values (1, 13, 13), (2, 6, 6), (3, 9, 9)",
                "insert into t_pmct_contract_s values (1, 0, 0), (2, 0, 0), (3, 1, 1), (4, 0, 0)",
                "insert into t_pmct_listentry values (11, 113, 226, 13, 0, 0), (12, 106, 0, 6, 0, 0), (0, 50, 50, 0, 0, 0)",
                "insert into t_pmct_revisionsubentry values (21, 201, 13, 226), (22, 202, 9, 109)",
                "insert into t_pmct_revisionsubentry_a values (22, 202, 5)",
                "insert into t_pmct_addlistentry values (31, 6, 106, 0), (32, 13, 113, 7)",
                "insert into t_pmct_claimsubentry values (41, 9, 109, 0), (42, 9, 0, 0)");
        ContractTaxRateHistoryDataUpgradeService service = new ContractTaxRateHistoryDataUpgradeService();
        service.contractTaxRateUpgrade();
        // The second run inserts no revision row twice (its key would refuse it) and changes nothing.
        service.contractTaxRateUpgrade();
        // Contract 3 already holds values and keeps them. Contract 4 has no row in t_pmct_contract
        // and keeps zeros. Contracts 1 and 2 get the rates of their contract rows, 13 and 6.
        assertEquals("[[1, 13, 13], [2, 6, 6], [3, 1, 1], [4, 0, 0]]", rows("select * from t_pmct_contract_s order by fid").toString());
        // The row with id 0 keeps its zeros. Row 11 gets 100 and 26 in its last two columns, and
        // row 12 gets 100 and 0.
        assertEquals("[[0, 50, 50, 0, 0, 0], [11, 113, 226, 13, 100, 26], [12, 106, 0, 6, 100, 0]]",
                rows("select * from t_pmct_listentry order by fdetailid").toString());
        // Row 21 had no extension row and gains one with 26. Row 22 already had one, and its 5 is
        // kept.
        assertEquals("[[21, 201, 26], [22, 202, 5]]", rows("select * from t_pmct_revisionsubentry_a order by fdetailid").toString());
        // Row 31 has a 0 in its last column and gets 6; row 32 keeps its 7.
        assertEquals("[[31, 6, 106, 6], [32, 13, 113, 7]]", rows("select * from t_pmct_addlistentry order by fdetailid").toString());
        // Row 41 gets 9; row 42, with 0 in its third column, keeps 0.
        assertEquals("[[41, 9, 109, 9], [42, 9, 0, 0]]", rows("select * from t_pmct_claimsubentry order by fdetailid").toString());
    }

    /** Execution status records of projects created by the date, with a checked control-and-adjust approval, turned to period balance. */
    @Test
    void updateExecStatusByDate() {
        ProjectExecStatusDataUpdateService service = new ProjectExecStatusDataUpdateService();
        DynamicObject o1 = save("bos_org", "name", "O1");
        DynamicObject o2 = save("bos_org", "name", "O2");
        // P1 and P2 are created before the 2024-01-01 cutoff used below, and P3 after it.
        DynamicObject p1 = save("bd_project", "number", "P1", "createtime", date(2023, 1, 1));
        DynamicObject p2 = save("bd_project", "number", "P2", "createtime", date(2023, 2, 1));
        DynamicObject p3 = save("bd_project", "number", "P3", "createtime", date(2025, 2, 1));
        // Only P1's approval combines checked status, split type "2", an org and a budget period,
        // and the P1 entries below take their org and period from it.
        DynamicObject approval = save("pmas_pro_approval", "pro", p1, "billstatus", "C", "splittype", "2", "org", o1,
                "budgetperiod", date(2023, 6, 1));
        // P2 is old enough, but its split type is "0", so its record is not converted.
        save("pmas_pro_approval", "pro", p2, "billstatus", "C", "splittype", "0", "org", o1);
        // P3 has split type "2" but was created after the cutoff, so its record stays unchanged.
        save("pmas_pro_approval", "pro", p3, "billstatus", "C", "splittype", "2", "org", o1);
        for (DynamicObject project : new DynamicObject[]{p1, p2, p3}) {
            DynamicObject status = BusinessDataServiceHelper.newDynamicObject("pmsc_projectexecstatus");
            set(status, "project", project, "budgetpro", project, "budgetpronumber", project.getString("number"),
                    "budgetproname", "N" + project.getString("number"));
            // Two budget rows per record show that the conversion fills every row, not only the
            // first.
            row(status, "budgetentry", "amount", BigDecimal.ONE);
            row(status, "budgetentry", "amount", BigDecimal.TEN);
            SaveServiceHelper.save(new DynamicObject[]{status});
        }
        // A null date is accepted; the final state shows that no run converted P2 or P3.
        service.updateByDate(null);
        service.updateByDate(date(2024, 1, 1));
        // Moving the approval to O2 would show up in the entries if the rerun converted P1 again.
        approval.set("org", o2);
        SaveServiceHelper.save(new DynamicObject[]{approval});
        // Records already marked are not selected again: the rerun keeps O1.
        service.updateByDate(date(2024, 1, 1));
        // Renders each record as number, split type and query type, followed by each budget row's
        // org, whether it has a period, and its project id, number and name.
        List<String> states = stored("pmsc_projectexecstatus").stream().map(s -> s.getString("budgetpronumber") + " "
                + s.getString("splittype") + " " + s.getString("budgetquerytype") + " "
                + s.getDynamicObjectCollection("budgetentry").stream().map(e -> name(e, "undertakeorg") + "/"
                + (e.getDate("undertakeperiod") != null) + "/" + e.get("entryproid") + "/" + e.get("entrypronumber")
                + "/" + e.get("entryproname")).collect(Collectors.toList())).collect(Collectors.toList());
        // Each P1 row gets org O1, a period, and the project's id, number and name copied from the
        // record header, where the name "NP1" was set.
        String p1Entry = "O1/true/" + p1.getPkValue() + "/P1/NP1";
        assertEquals(Arrays.asList("P1 2 periodBalance [" + p1Entry + ", " + p1Entry + "]",
                "P2 null null [null/false/null/null/null, null/false/null/null/null]",
                "P3 null null [null/false/null/null/null, null/false/null/null/null]"), states);
    }
}
