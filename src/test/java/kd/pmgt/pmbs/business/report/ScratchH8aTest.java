package kd.pmgt.pmbs.business.report;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScratchH8aTest {
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
    static BigDecimal d(String s) { return new BigDecimal(s); }

    @Test
    void oldReport() {
        ORM.reset();
        DynamicObject cny = save("bd_currency", "name", "CNY", "amtprecision", 2);
        DynamicObject usd = save("bd_currency", "name", "USD", "amtprecision", 2);
        DynamicObject table = save("bd_exratetable", "name", "T");
        save("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", d("7"), "effectdate", new Date(0));
        DynamicObject org = save("bos_org", "name", "O", "exratetable", table);
        DynamicObject p = save("bd_project", "name", "P", "pmascreateorg", org);
        save("pmas_pro_approval", "pro", p, "currencyfield", cny);
        DynamicObject root = save("pmas_projectbudget", "name", "Root", "number", "01", "project", p, "budgetamount", d("1000"), "currency", cny);
        DynamicObject a = save("pmas_projectbudget", "name", "A", "number", "0101", "project", p, "parent", root, "budgetamount", d("600"), "occupyamt", d("100"), "performamt", d("40"), "actualamt", d("30"), "procostamt", d("5"), "currency", cny);
        DynamicObject b = save("pmas_projectbudget", "name", "B", "number", "0102", "project", p, "parent", root, "budgetamount", d("400"), "occupyamt", d("50"), "performamt", d("20"), "actualamt", d("60"), "currency", cny);
        DynamicObject cc = new DynamicObject(EntityMetadataCache.getDataEntityType("pmco_contractcost"));
        cc.set("billstatus", "C"); cc.set("project", p); cc.set("costamount", d("30")); cc.set("currency", usd);
        DynamicObject row = cc.getDynamicObjectCollection("entryentity").addNew();
        DynamicObject s = row.getDynamicObjectCollection("subentryentity").addNew();
        s.set("budgetitem", a); s.set("amount", d("10"));
        SaveServiceHelper.save(new DynamicObject[]{cc});
        Map<Object, BigDecimal> costMap = OutBudgetReportHelper.getBudgetCostAmtByPro(p);
        System.out.println("costMap " + costMap);

        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outbudgetrpt"));
        DynamicObjectCollection entries = form.getDynamicObjectCollection("budgetentry");
        entries.getDynamicObjectType().addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty("pid", Long.class).setDefaultValue(0L));
        DynamicObject total = entries.addNew(); total.set("id", 1L); total.set("name", "Total");
        Set<Long> parents = new HashSet<>(Collections.singleton((Long) root.getPkValue()));
        for (DynamicObject bud : BusinessDataServiceHelper.load("pmas_projectbudget", "", null)) {
            entries.add(OutBudgetReportHelper.buildBudgetEntry(bud, entries.getDynamicObjectType(), parents, costMap));
        }
        OutBudgetReportHelper.buildParentBudgetEntry(parents, entries);
        OutBudgetReportHelper.mergeBudgetEntryDataToRow(entries);
        for (DynamicObject e : entries) System.out.println(e);
        OutBudgetReportHelper.fillFirstEntryByNoBudget(entries, p, "CTRL_OVERALLBUDGET", false);
        System.out.println(entries.get(0));
        List<String[]> h = new ArrayList<>(); List<String[]> c = new ArrayList<>(); List<com.alibaba.fastjson.JSONArray> j = new ArrayList<>();
        OutBudgetReportHelper.exportProBudgetExcelData(entries, h, c, j, "false", null);
        for (int i = 0; i < h.size(); i++) { System.out.println(Arrays.toString(h.get(i))); System.out.println(Arrays.toString(c.get(i))); System.out.println(j.get(i)); }
    }

    static DynamicObject bill(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        return o;
    }
    @Test
    void newReport() {
        ORM.reset();
        DynamicObject cny = save("bd_currency", "name", "CNY", "amtprecision", 2);
        DynamicObject p = save("bd_project", "name", "P");
        DynamicObject root = save("pmas_projectbudget", "name", "Root", "number", "01", "project", p);
        DynamicObject a = save("pmas_projectbudget", "name", "A", "number", "0101", "project", p, "parent", root);
        DynamicObject b = save("pmas_projectbudget", "name", "B", "number", "0102", "project", p, "parent", root);
        Date now = new Date();
        save("pmas_totalbudgetctrl", "tproject", p, "tbudgettype", "OUT", "tremindrate", d("80"), "tcontrolrate", d("100"), "tbudgetamt", d("1000"), "tsumbudamt", d("800"), "toccupyamt", d("300"), "tpreoccupyamt", d("20"), "tusageamt", d("100"), "tpreoccupyusageamt", d("10"), "tcurrency", cny);
        save("pmas_ybudgetctrl", "yproject", p, "ybudgettype", "OUT", "yyear", now, "ybudgetamt", d("500"), "yremindrate", d("80"), "ycontrolrate", d("90"), "yusageamt", d("50"), "ypreoccupyusageamt", d("5"));
        for (Object[] x : new Object[][]{{root, "1000", "300"}, {a, "600", "200"}, {b, "400", "100"}}) {
            save("pmas_tbudgetctrldetail", "budget", x[0], "project", p, "budgettype", "OUT", "budgetamt", d((String) x[1]), "sumbudamt", d("500"), "occupyamt", d((String) x[2]), "preoccupyamt", d("10"), "usageamt", d("50"), "preoccupyusageamt", d("5"), "remindrate", d("80"), "controlrate", d("100"), "currency", cny);
            save("pmas_ybudgetctrldetail", "budget", x[0], "project", p, "budgettype", "OUT", "year", now, "budgetamt", d("250"), "usageamt", d("40"), "preoccupyusageamt", d("4"), "remindrate", d("70"), "controlrate", d("95"));
        }
        DynamicObject pa = bill("pmct_paymentapply", "billstatus", "C", "sumamount", d("90"));
        DynamicObject ce = pa.getDynamicObjectCollection("entryentity").addNew(); ce.set("contpro", p);
        DynamicObject sp = ce.getDynamicObjectCollection("payapplysplitentry").addNew(); sp.set("bugdetitem", a); sp.set("cursplitamt", d("60")); sp.set("curspiltpayamount", d("50"));
        sp = ce.getDynamicObjectCollection("payapplysplitentry").addNew(); sp.set("bugdetitem", b); sp.set("cursplitamt", d("30")); sp.set("curspiltpayamount", d("25")); sp.set("prepaysplit", true);
        SaveServiceHelper.save(new DynamicObject[]{pa});
        DynamicObject am = bill("pmct_applymentpay", "billstatus", "C", "project", p, "curpaytotal", d("40"));
        sp = am.getDynamicObjectCollection("splitentry").addNew(); sp.set("bugdetitem", b); sp.set("cursplitamt", d("40"));
        SaveServiceHelper.save(new DynamicObject[]{am});
        DynamicObject pc = bill("pmco_procostsplit", "billstatus", "C", "project", p, "totalcostamt", d("15"));
        sp = pc.getDynamicObjectCollection("procostsplitentry").addNew(); sp.set("budgetitem", a); sp.set("costamt", d("15"));
        SaveServiceHelper.save(new DynamicObject[]{pc});

        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outbudgetrpt"));
        DynamicObjectCollection entries = form.getDynamicObjectCollection("budgetentry");
        entries.getDynamicObjectType().addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty("pid", Long.class).setDefaultValue(0L));
        DynamicObject total = entries.addNew(); total.set("id", 1L); total.set("name", "Total");
        for (DynamicObject bud : new DynamicObject[]{root, a, b}) {
            DynamicObject r = entries.addNew(); r.set("id", bud.getPkValue()); r.set("name", bud.get("name")); r.set("projectbudget", bud); r.set("entryproject", p);
            if (bud != root) r.set("pid", root.getPkValue());
        }
        for (String t : new String[]{"CTRL_OVERALLBUDGET", "CTRL_YEARBUDGET"}) {
            OutBudgetReportHelper.buildNewBudgetEntry(entries, p, new DynamicObject[]{root, a, b}, t);
            OutBudgetReportHelper.mergeNewBudgetEntryDataToRow(entries, t);
            for (DynamicObject e : entries) System.out.println(e);
            DynamicObjectCollection e2 = new DynamicObjectCollection(entries.getDynamicObjectType(), null);
            e2.add(new DynamicObject(entries.getDynamicObjectType()));
            OutBudgetReportHelper.fillFirstEntryByNoBudget(e2, p, t, true);
            System.out.println("first " + e2.get(0));
        }
        List<String[]> h = new ArrayList<>(); List<String[]> c = new ArrayList<>(); List<com.alibaba.fastjson.JSONArray> j = new ArrayList<>();
        OutBudgetReportHelper.exportProBudgetExcelData(entries, h, c, j, "true", null);
        for (int i = 0; i < h.size(); i++) { System.out.println(Arrays.toString(h.get(i))); System.out.println(j.get(i)); }
    }

    @Test
    void drill() {
        ORM.reset();
        DynamicObject cny = save("bd_currency", "name", "CNY", "amtprecision", 2);
        DynamicObject usd = save("bd_currency", "name", "USD", "amtprecision", 2);
        DynamicObject table = save("bd_exratetable", "name", "T");
        save("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", d("7"), "effectdate", new Date(0));
        DynamicObject org = save("bos_org", "name", "O", "exratetable", table);
        DynamicObject p = save("bd_project", "name", "P", "pmascreateorg", org);
        DynamicObject q = save("bd_project", "name", "Q");
        DynamicObject a = save("pmas_projectbudget", "name", "A", "project", p);
        DynamicObject b = save("pmas_projectbudget", "name", "B", "project", p);
        DynamicObject c1 = save("pmct_contracttpl", "billno", "HT1", "billname", "C1", "billstatus", "C");
        DynamicObject c2 = save("pmct_contracttpl", "billno", "HT2", "billname", "C2", "billstatus", "B");
        save("bos_objecttype", "number", "pmco_contractcost", "name", "Contract cost");
        DynamicObject perf = bill("pmas_projectbudgetperform", "id", a.getPkValue(), "project", p, "currency", cny, "name", "A");
        Object[][] rows = {{c1, "CONTRACT", "100"}, {c1, "SETTLE", "80"}, {c2, "CONTRACT", "50"}, {null, "OTHER", "7"}};
        for (Object[] r : rows) {
            DynamicObject e = perf.getDynamicObjectCollection("performentry").addNew();
            e.set("contract", r[0]); e.set("performamttype", r[1]); e.set("billamt", d((String) r[2])); e.set("billno", "X" + r[2]); e.set("billid", r[0] == null ? 555L : ((DynamicObject) r[0]).getPkValue()); e.set("billstatus", "C");
        }
        SaveServiceHelper.save(new DynamicObject[]{perf});
        DynamicObject cc = bill("pmco_contractcost", "billstatus", "C", "project", p, "billno", "CC1", "currency", usd, "costamount", d("3"));
        DynamicObject er = cc.getDynamicObjectCollection("entryentity").addNew(); er.set("contract", c1);
        DynamicObject s1 = er.getDynamicObjectCollection("subentryentity").addNew(); s1.set("budgetitem", a); s1.set("amount", d("2"));
        s1 = er.getDynamicObjectCollection("subentryentity").addNew(); s1.set("budgetitem", a); s1.set("amount", d("1"));
        s1 = er.getDynamicObjectCollection("subentryentity").addNew(); s1.set("budgetitem", b); s1.set("amount", d("9"));
        SaveServiceHelper.save(new DynamicObject[]{cc});
        save("pmas_pro_approval", "pro", p, "currencyfield", cny);

        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("pmbs_contractperform"));
        DynamicObjectCollection grid = form.getDynamicObjectCollection("performbillentry");
        for (String col : new String[]{"occupyamount", "contractsubmitamt", "settlesubmitamt", "contcostsplitamt"}) {
            grid.clear();
            OutBudgetReportHelper.fillPerformBillEntry((Long) a.getPkValue(), c1.getPkValue().toString(), grid, col);
            System.out.println(col + " -> " + grid);
        }
        grid.clear();
        OutBudgetReportHelper.fillPerformBillEntry((Long) a.getPkValue(), "555", grid, "occupyamount");
        System.out.println("other -> " + grid);
        System.out.println("rate " + OutBudgetReportHelper.getExchangeRate(usd, cny, (Long) p.getPkValue()) + " " + OutBudgetReportHelper.getExchangeRate(usd, cny, (Long) q.getPkValue()));
    }

    @Test
    void fills() {
        ORM.reset();
        DynamicObject cny = save("bd_currency", "name", "CNY", "amtprecision", 2);
        DynamicObject p = save("bd_project", "name", "P");
        DynamicObject q = save("bd_project", "name", "Q");
        DynamicObject a = save("pmas_projectbudget", "name", "A", "project", p);
        DynamicObject b = save("pmas_projectbudget", "name", "B", "project", p);
        long t = System.currentTimeMillis();
        Object[][] recs = {{"1", "TAKE_OPERATION", "TAKEOPERATION", a, "100", t}, {"1", "TAKE_OPERATION", "TAKEOPERATION", a, "50", t + 1000},
            {"2", "TAKE_OPERATION", "EXECOPERATION", a, "30", t}, {"2", "EXEC_OPERATION", "EXECOPERATION", a, "40", t + 5},
            {"3", "EXEC_OPERATION", "EXECOPERATION", b, "9", t}, {"4", "RETURN_OPERATION", "TAKEOPERATION", b, "9", t}};
        for (Object[] r : recs) save("pmas_budgetexerecord", "project", p, "probudget", r[3], "iseffect", true, "billid", r[0], "opaction", r[1], "controltype", r[2], "amount", d((String) r[4]), "oriamount", d((String) r[4]), "optime", new Date((Long) r[5]), "billno", "B" + r[0]);
        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outbudgetperform"));
        DynamicObjectCollection grid = form.getDynamicObjectCollection("budgetperformbillentry");
        for (Object[] x : new Object[][]{{a.getPkValue(), "occupyamt"}, {a.getPkValue(), "budgetusedamt"}, {1L, "xx"}}) {
            grid.clear();
            OutBudgetReportHelper.fillOccupyOrUseBill((Long) x[0], (Long) p.getPkValue(), (String) x[1], grid);
            System.out.println(x[1] + " -> " + grid);
        }
        DynamicObject pa = bill("pmct_paymentapply", "billstatus", "C", "billno", "PA1");
        DynamicObject ce = pa.getDynamicObjectCollection("entryentity").addNew(); ce.set("contpro", p);
        DynamicObject sp = ce.getDynamicObjectCollection("payapplysplitentry").addNew(); sp.set("bugdetitem", a); sp.set("cursplitamt", d("60"));
        sp = ce.getDynamicObjectCollection("payapplysplitentry").addNew(); sp.set("bugdetitem", a); sp.set("cursplitamt", d("5"));
        sp = ce.getDynamicObjectCollection("payapplysplitentry").addNew(); sp.set("bugdetitem", b); sp.set("cursplitamt", d("30")); sp.set("prepaysplit", true);
        SaveServiceHelper.save(new DynamicObject[]{pa});
        DynamicObject am = bill("pmct_applymentpay", "billstatus", "C", "project", p, "billno", "AM1");
        sp = am.getDynamicObjectCollection("splitentry").addNew(); sp.set("bugdetitem", b); sp.set("cursplitamt", d("40"));
        sp = am.getDynamicObjectCollection("splitentry").addNew(); sp.set("bugdetitem", b); sp.set("cursplitamt", d("4"));
        SaveServiceHelper.save(new DynamicObject[]{am});
        DynamicObject pc = bill("pmco_procostsplit", "billstatus", "C", "project", q, "enablemultipro", true, "billno", "PC1");
        sp = pc.getDynamicObjectCollection("procostsplitentry").addNew(); sp.set("budgetitem", a); sp.set("costamt", d("15")); sp.set("entryproject", p);
        sp = pc.getDynamicObjectCollection("procostsplitentry").addNew(); sp.set("budgetitem", b); sp.set("costamt", d("25")); sp.set("entryproject", q);
        SaveServiceHelper.save(new DynamicObject[]{pc});
        DynamicObject pr = bill("pmct_paymentregister", "billstatus", "C", "project", p, "billno", "PR1");
        DynamicObject re = pr.getDynamicObjectCollection("entryentity").addNew();
        sp = re.getDynamicObjectCollection("subentryentity").addNew(); sp.set("budgetitem", a); sp.set("curactualpaysplitamt", d("11"));
        re = pr.getDynamicObjectCollection("entryentity").addNew();
        sp = re.getDynamicObjectCollection("subentryentity").addNew(); sp.set("budgetitem", a); sp.set("curactualpaysplitamt", d("12"));
        SaveServiceHelper.save(new DynamicObject[]{pr});
        DynamicObject ac = bill("pmco_payapplycostsplit", "billstatus", "C", "project", p, "billno", "AC1", "curreney", cny);
        re = ac.getDynamicObjectCollection("costdetails").addNew();
        sp = re.getDynamicObjectCollection("costsplitdetails").addNew(); sp.set("probudget", a); sp.set("splitamount", d("6"));
        SaveServiceHelper.save(new DynamicObject[]{ac});
        DynamicObject cc = bill("pmco_contractcost", "billstatus", "C", "project", p, "billno", "CC1");
        re = cc.getDynamicObjectCollection("entryentity").addNew();
        sp = re.getDynamicObjectCollection("subentryentity").addNew(); sp.set("budgetitem", b); sp.set("amount", d("8"));
        SaveServiceHelper.save(new DynamicObject[]{cc});
        for (String bp : new String[]{a.getPkValue().toString(), b.getPkValue().toString(), "1"}) {
            grid.clear();
            OutBudgetReportHelper.fillPaymentApply((Long) p.getPkValue(), bp, grid);
            OutBudgetReportHelper.fillProCostSplit((Long) p.getPkValue(), bp, grid);
            OutBudgetReportHelper.fillPayRegistration((Long) p.getPkValue(), bp, grid);
            OutBudgetReportHelper.fillPayApplyCostSplit((Long) p.getPkValue(), bp, grid);
            OutBudgetReportHelper.fillContractCostSplit((Long) p.getPkValue(), bp, grid);
            StringBuilder sb = new StringBuilder(bp + ":");
            for (DynamicObject g : grid) sb.append(" ").append(g.get("bizbillno")).append("/").append(g.get("bizbillmark")).append("=").append(g.get("amount"));
            System.out.println(sb);
        }
    }

    @Test
    void child() {
        ORM.reset();
        DynamicObject cny = save("bd_currency", "name", "CNY", "amtprecision", 2);
        DynamicObject p = save("bd_project", "name", "P");
        DynamicObject q = save("bd_project", "name", "Q", "parent", p);
        DynamicObject a = save("pmas_projectbudget", "name", "A", "project", p);
        DynamicObject qa = save("pmas_projectbudget", "name", "QA", "project", q);
        DynamicObject qb = save("pmas_projectbudget", "name", "QB", "project", q);
        DynamicObject t1 = save("pmas_tbudgetctrldetail", "budget", qa, "project", q, "budgetamt", d("500"), "sumbudamt", d("400"), "occupyamt", d("100"), "preoccupyamt", d("7"), "usageamt", d("60"), "remindrate", d("80"), "controlrate", d("100"), "currency", cny);
        DynamicObject t2 = save("pmas_tbudgetctrldetail", "budget", qb, "project", q, "budgetamt", d("0"), "occupyamt", d("0"));
        DynamicObject y1 = save("pmas_ybudgetctrldetail", "budget", qa, "project", q, "budgetamt", d("300"), "remindrate", d("70"), "controlrate", d("90"));
        DynamicObject pa = bill("pmct_paymentapply", "billstatus", "C", "sumamount", d("90"));
        DynamicObject ce = pa.getDynamicObjectCollection("entryentity").addNew(); ce.set("contpro", q);
        DynamicObject sp = ce.getDynamicObjectCollection("payapplysplitentry").addNew(); sp.set("bugdetitem", qa); sp.set("cursplitamt", d("60")); sp.set("curspiltpayamount", d("50"));
        SaveServiceHelper.save(new DynamicObject[]{pa});
        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outbudgetrpt"));
        DynamicObjectCollection entries = form.getDynamicObjectCollection("budgetentry");
        DynamicObject total = entries.addNew(); total.set("id", 1L);
        for (DynamicObject[] x : new DynamicObject[][]{{a, p}, {qa, q}, {qb, q}}) {
            DynamicObject r = entries.addNew(); r.set("id", x[0].getPkValue()); r.set("projectbudget", x[0]); r.set("entryproject", x[1]); r.set("budgetsumamount", d("999"));
        }
        for (kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums t : new kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums[]{kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums.CTRL_OVERALLBUDGET, kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums.CTRL_YEARBUDGET}) {
            OutBudgetReportHelper.fullChildBudgetAmtData(p, entries, t, new DynamicObject[]{t1, t2}, new DynamicObject[]{y1});
            for (DynamicObject e : entries) System.out.println(e.getValues().keySet().contains("projectbudget") ? e.getString("projectbudget.name") + " " + e.get("budgetsumamount") + " occ=" + e.get("occupyamt") + " rr=" + e.get("remindrate") + " ba=" + e.get("budgetamount") + " pf=" + e.get("performamt") + " ap=" + e.get("actualpayamount") + " rem=" + e.get("remainamt") + "/" + e.get("remainrate") : "total");
        }
        kd.pmgt.pmbs.common.tree.Tree tree = OutBudgetReportHelper.buildTree(entries);
        System.out.println(tree.getList().size());
    }

    @Test
    void export() {
        ORM.reset();
        DynamicObject cny = save("bd_currency", "name", "CNY", "amtprecision", 2);
        DynamicObject p = save("bd_project", "name", "P");
        DynamicObject user = save("bos_user", "name", "Ann");
        DynamicObject bt = save("bos_objecttype", "number", "pmct_outcontract", "name", "Out contract");
        DynamicObject c1 = save("pmct_contracttpl", "billno", "HT1", "billname", "C1", "billstatus", "C");
        DynamicObject c2 = save("pmct_contracttpl", "billno", "HT2", "billname", "C2", "billstatus", "Z");
        DynamicObject root = save("pmas_projectbudget", "name", "Root", "project", p, "budgetamount", d("1000"), "currency", cny);
        DynamicObject a = bill("pmas_projectbudget", "name", "A", "project", p, "parent", root, "budgetamount", d("600"), "occupyamt", d("100"), "currency", cny);
        DynamicObject pe = a.getDynamicObjectCollection("performentry").addNew(); pe.set("performamttype", "OTHER"); pe.set("billno", "OT1"); pe.set("billname", "Other"); pe.set("billstatus", "C"); pe.set("billamtoncont", d("3.456"));
        pe = a.getDynamicObjectCollection("performentry").addNew(); pe.set("performamttype", "SETTLE"); pe.set("billno", "ST1"); pe.set("billstatus", "C"); pe.set("billamt", d("70"));
        SaveServiceHelper.save(new DynamicObject[]{a});
        DynamicObject perf = bill("pmas_projectbudgetperform", "id", a.getPkValue(), "name", "A", "currency", cny);
        pe = perf.getDynamicObjectCollection("performentry").addNew(); pe.set("contract", c1); pe.set("billtype", bt); pe.set("billno", "X1"); pe.set("billname", "Settle"); pe.set("billamt", d("70.123")); pe.set("billstatus", "C"); pe.set("billcreator", user); pe.set("billcreatedate", new Date(0));
        SaveServiceHelper.save(new DynamicObject[]{perf});
        save("pmbs_contractbudget", "budgetitem", a, "contract", c1, "occupyamt", d("100"), "contractsubmitamt", d("90"), "settlesubmitamt", d("70"), "payapplysubmitamt", d("50"), "actualsubmitamt", d("40"));
        save("pmbs_contractbudget", "budgetitem", a, "contract", c2, "occupyamt", d("5"));
        DynamicObject form = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outbudgetrpt"));
        DynamicObjectCollection entries = form.getDynamicObjectCollection("budgetentry");
        DynamicObject total = entries.addNew(); total.set("id", 1L);
        Set<Long> parents = new HashSet<>(Collections.singleton((Long) root.getPkValue()));
        for (DynamicObject bud : BusinessDataServiceHelper.load("pmas_projectbudget", "", null)) entries.add(OutBudgetReportHelper.buildBudgetEntry(bud, entries.getDynamicObjectType(), parents, new HashMap<>()));
        List<String[]> h = new ArrayList<>(); List<String[]> c = new ArrayList<>(); List<com.alibaba.fastjson.JSONArray> j = new ArrayList<>();
        OutBudgetReportHelper.exportProBudgetExcelData(entries, h, c, j, "false", "{\"" + c1.getPkValue() + "\": 12.5}");
        for (int i = 0; i < h.size(); i++) System.out.println(j.get(i));
        h.clear(); c.clear(); j.clear();
        kd.pmgt.pmbs.business.helper.OutBudgetPerformHelper.initProBudgetExcelData(h, c, j, entries,
            new String[]{"name", "budgetamount", "remindamt", "controlamt", "occupyamt", "performamt", "actualpayamount", "remainamt", "remainrate"}, new String[9],
            new String[]{"name", "contbillno", "contbillname", "contbillstatus", "occupyamount", "contractsubmitamt", "settlesubmitamt", "applysubmitamt", "paysubmitamt"}, new String[9],
            new String[]{"name", "contbillno", "contbillname", "billtype", "billno", "billname", "billamt", "billstatus", "billcreator", "billcreatedate", "billauditor", "billauditdate"}, new String[12]);
        for (int i = 0; i < h.size(); i++) System.out.println(j.get(i));
    }
}
