/*
 * Builds a linked set of test records for the budget report jobs and keeps the main ones in static
 * fields, so seed() must run before any test reads them. save, bill, row and set act as a small
 * builder. bill creates an unsaved record of a registered entity type, and row appends a new row
 * to an owner's entry collection. set fills either one from alternating name/value arguments, and
 * save persists the result. reportEntry works on its own: it registers a minimal report form type
 * and hands back one entry of a new view's model.
 */
package kd.pmgt.pmbs.business.report;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds for the budget report jobs. Project P (created by an org whose rate table turns USD into
 * CNY at 7, approved in CNY) has the budgets Root 1000 with the children A 600 and B 0. A's
 * perform rows: contract C1 CONTRACT 100 and SETTLE 80, contract C2 CONTRACT 50 and an unaudited
 * SETTLE 999, and an OTHER bill (billid 555) of 7; its perform record shares its id.
 */
final class ReportSeeds {
    static DynamicObject cny;
    static DynamicObject usd;
    static DynamicObject project;
    static DynamicObject root;
    static DynamicObject budgetA;
    static DynamicObject budgetB;
    static DynamicObject contract1;
    static DynamicObject contract2;

    private ReportSeeds() {
    }

    static void seed() {
        ORM.reset();
        cny = save("bd_currency", "name", "CNY", "amtprecision", 2);
        usd = save("bd_currency", "name", "USD", "amtprecision", 2);
        DynamicObject table = save("bd_exratetable", "name", "Rates");
        // The rate runs from USD (orgcur) to CNY (cur) at 7. Its effect date is the epoch, so any
        // later lookup date falls after it.
        save("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", d("7"), "effectdate", new Date(0));
        DynamicObject org = save("bos_org", "name", "Org", "exratetable", table);
        project = save("bd_project", "name", "P", "pmascreateorg", org);
        save("pmas_pro_approval", "pro", project, "currencyfield", cny);
        contract1 = save("pmct_contracttpl", "billno", "HT1", "billname", "C1", "billstatus", "C");
        contract2 = save("pmct_contracttpl", "billno", "HT2", "billname", "C2", "billstatus", "Z");
        root = save("pmas_projectbudget", "name", "Root", "number", "01", "project", project,
                "budgetamount", d("1000"), "currency", cny);
        // Built with bill instead of save because its perform rows go into performentry first; the
        // record is only saved once they are all added.
        budgetA = bill("pmas_projectbudget", "name", "A", "number", "0101", "project", project, "parent", root,
                "budgetamount", d("600"), "occupyamt", d("100"), "performamt", d("40"), "actualamt", d("30"),
                "procostamt", d("5"), "currency", cny);
        perform(contract1, "CONTRACT", "100", "C");
        perform(contract1, "SETTLE", "80", "C");
        perform(contract2, "CONTRACT", "50", "C");
        perform(contract2, "SETTLE", "999", "B");
        // Unlike the contract rows, this row has no contract, and its billid is the literal 555
        // instead of a contract key.
        row(budgetA, "performentry", "performamttype", "OTHER", "billid", 555L, "billno", "OT1", "billname", "Other",
                "billamt", d("7"), "billamtoncont", d("3.456"), "billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{budgetA});
        DynamicObject budgetPerform = bill("pmas_projectbudgetperform", "project", project);
        // Copies every value of budgetA after its save, entry rows included, so both records hold
        // the same data.
        budgetPerform.getValues().putAll(budgetA.getValues());
        SaveServiceHelper.save(new DynamicObject[]{budgetPerform});
        // No budgetamount is set for B.
        budgetB = save("pmas_projectbudget", "name", "B", "number", "0102", "project", project, "parent", root,
                "occupyamt", d("50"), "performamt", d("20"), "actualamt", d("60"), "currency", cny);
    }

    private static void perform(DynamicObject contract, String type, String amount, String status) {
        // billid is the contract's primary key, and billno joins the contract number with the
        // type, so HT1 with CONTRACT gives "HT1CONTRACT".
        row(budgetA, "performentry", "contract", contract, "billid", contract.getPkValue(), "performamttype", type,
                "billno", contract.get("billno") + type, "billamt", d(amount), "billstatus", status);
    }

    /** The rows of an entry of the report form, as its plug-in gets them from the view's model. */
    static DynamicObjectCollection reportEntry(String entryName) {
        MainEntityType formType = EntityMetadataCache.register(new MainEntityType("pmas_outbudgetrpt"));
        EntryType rowType = new EntryType(entryName);
        // New rows of this entry start with pid 0.
        rowType.addProperty(new DynamicProperty("pid", Long.class).setDefaultValue(0L));
        formType.addProperty(new EntryProp(entryName, rowType));
        FormView view = new FormView("pmas_outbudgetrpt", new DataModel(new DynamicObject(formType)));
        return view.getModel().getEntryEntity(entryName);
    }

    static DynamicObject save(String entity, Object... values) {
        DynamicObject record = bill(entity, values);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    static DynamicObject bill(String entity, Object... values) {
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), values);
    }

    static DynamicObject row(DynamicObject owner, String entry, Object... values) {
        return set(owner.getDynamicObjectCollection(entry).addNew(), values);
    }

    private static DynamicObject set(DynamicObject record, Object... values) {
        // Arguments are read in pairs. ("name", "CNY", "amtprecision", 2) sets two fields. An odd
        // count fails at values[i + 1], and a name that is not a String fails the cast.
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }

    static BigDecimal d(String value) {
        // The String constructor keeps the written scale, so "3.456" stays exactly 3.456 with
        // scale 3.
        return new BigDecimal(value);
    }
}
