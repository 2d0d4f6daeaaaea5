/*
 * Saves a business cloud, two apps in it, app menu entries and form metadata, then runs
 * InRecognitionService.dealOuterBill on a form view over a new pmbs_inrecognition bill. It reads
 * back the rows of the inrevfetchentry entry and checks that each given form number with metadata
 * adds one row, in the order given, holding the number, the form name and the metadata's primary
 * key. It also checks that the view marks the entry as updated and that a repeated number is not
 * added a second time.
 */
package kd.pmgt.pmbs.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Outer bills turned into rows of the recognition form's fetch entry. */
class RecognitionTest {

    @BeforeEach
    void seed() {
        // Every test starts from an empty store, so the apps, menus and metadata saved below are
        // the only ones there.
        ORM.reset();
    }

    /**
     * Takes field names and values in pairs; an odd count throws ArrayIndexOutOfBoundsException,
     * and a name that is not a String throws ClassCastException.
     */
    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    @Test
    void dealOuterBillAddsOneRowPerKnownForm() {
        DynamicObject cloud = save("bos_devportal_bizcloud", "number", "pmgt-cloud", "name", new LocaleString("Project cloud"));
        save("bos_devportal_bizapp", "number", "rcg-pmct", "name", new LocaleString("Contracts"), "bizcloud", cloud);
        DynamicObject ownApp = save("bos_devportal_bizapp", "number", "rcg-pmas", "name", new LocaleString("Projects"), "bizcloud", cloud);
        // Two menu entries are registered under the rcg-pmct app: one with a null form and one
        // naming rcg_outcontract.
        AppMetadataCache.addAppMenu("rcg-pmct", new AppMenuInfo(null));
        AppMetadataCache.addAppMenu("rcg-pmct", new AppMenuInfo("rcg_outcontract"));
        // The bizappid "none" matches no saved app, but a row for this form is still expected.
        DynamicObject contractMeta = save("bos_formmeta", "number", "rcg_outcontract", "name", new LocaleString("Out contract"), "bizappid", "none");
        // The project form's metadata points at ownApp through that app's id.
        DynamicObject projectMeta = save("bos_formmeta", "number", "rcg_project", "name", new LocaleString("Project"), "bizappid", ownApp.getString("id"));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmbs_inrecognition");
        FormView view = new FormView("pmbs_inrecognition", new DataModel(bill));
        // a number without form metadata gives no row
        new InRecognitionService().dealOuterBill(view, Arrays.asList("rcg_outcontract", "rcg_project", "rcg_missing"), "0");

        List<String> rows = new ArrayList<>();
        // Each row becomes "number:name:metadata key", in the order of the entry, so the assertion
        // below checks both the content and the order.
        for (DynamicObject row : view.getModel().getEntryEntity("inrevfetchentry")) {
            rows.add(row.getString("structnumber") + ":" + row.getString("structname") + ":" + row.getDynamicObject("formmeta").getPkValue());
        }
        assertEquals(Arrays.asList("rcg_outcontract:Out contract:" + contractMeta.getPkValue(),
            "rcg_project:Project:" + projectMeta.getPkValue()), rows);
        assertTrue(view.getUpdatedKeys().contains("inrevfetchentry"));
        // a bill already in the grid is not added again
        new InRecognitionService().dealOuterBill(view, Arrays.asList("rcg_project"), "0");
        assertEquals(2, view.getModel().getEntryEntity("inrevfetchentry").size());
    }
}
