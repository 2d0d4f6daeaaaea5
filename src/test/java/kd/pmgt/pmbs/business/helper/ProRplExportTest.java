/*
 * Builds entity metadata for a form with a tree entry, fills four rows at different levels,
 * exports them through ProRplExportHelper.exportExcel and reads the downloaded workbook back from
 * the temporary file cache. The checks cover the download name and the header taken from the
 * caption array. They also cover indentation by tree level, amount scale taken from each row's
 * currency, combo captions, and the permission record keyed by the download URL.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.amt;
import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.row;
import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormView;
import kd.bos.orm.ORM;

/** ProRplExportHelper.exportExcel, the form's tree entry downloaded as an .xls workbook. */
class ProRplExportTest {

    @Test
    void treeEntryIsDownloadedAsAWorkbookWithHeaderAndRows() throws Exception {
        ORM.reset();
        // Only tamount, tprocurrency and tstatus are declared as properties; the name, level and
        // note are set on the rows without declared properties.
        MainEntityType type = new MainEntityType("pmas_prorplexport");
        EntryType rowType = new EntryType("treeentryentity");
        rowType.addProperty(new AmountProp("tamount"));
        rowType.addProperty(new BasedataProp("tprocurrency", "bd_currency"));
        rowType.addProperty(new ComboProp("tstatus").addItem("C", "Audited").addItem("A", "Saved"));
        type.addProperty(new EntryProp("treeentryentity", rowType));
        EntityMetadataCache.register(type);
        // Precision 2 makes Root's 12.345 export as 12.35 and Child's missing amount as 0.00.
        DynamicObject currency = save("bd_currency", "name", "CNY", "amtprecision", 2);
        DynamicObject form = new DynamicObject(type);
        // tlevel drives indentation at four spaces per level, so Child gets four and Leaf eight,
        // while Bare at level 0 gets none.
        row(form, "treeentryentity", "tbillnametxt", "Root", "tlevel", 0, "tamount", amt("12.345"), "tprocurrency", currency, "tstatus", "C", "tnote", 5);
        // a missing amount is written as zero; a row without currency keeps ten decimals
        row(form, "treeentryentity", "tbillnametxt", "Child", "tlevel", 1, "tprocurrency", currency, "tstatus", "A");
        row(form, "treeentryentity", "tbillnametxt", "Leaf", "tlevel", 2, "tamount", amt("7"), "tstatus", "C");
        row(form, "treeentryentity", "tbillnametxt", "Bare", "tlevel", 0, "tstatus", "A");
        FormView view = BudgetPerformViewSeed.view(form);
        // The app id set here is what the permission record checked at the end reports.
        view.getFormShowParameter().setAppId("pmas");

        ProRplExportHelper.exportExcel(view, "Budget", new String[]{"tbillnametxt", "tamount", "tprocurrency", "tstatus", "tnote"},
                new String[]{"名称", "金额", "币别", "状态", "备注"});

        String url = view.getDownloads().get(0);
        Calendar today = Calendar.getInstance();
        // The month gets one added because Calendar months count from zero; the day part of the
        // name is not checked.
        assertTrue(url.contains("Budget-" + today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-"), url);
        List<String> lines = new ArrayList<>();
        // The download URL doubles as the temp-file cache key, so the workbook is read straight
        // from that cache.
        try (HSSFWorkbook workbook = new HSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sheet = workbook.getSheet("Budget");
            for (Row row : sheet) {
                StringBuilder line = new StringBuilder();
                for (Cell cell : row) {
                    // POI's getStringCellValue fails on numeric cells, so this loop also checks
                    // that every cell, amounts and the note 5 included, is written as text.
                    line.append('|').append(cell.getStringCellValue());
                }
                lines.add(line.toString());
            }
        }
        assertEquals("|名称|金额|币别|状态|备注", lines.get(0));
        assertEquals("|Root|12.35|CNY|Audited|5", lines.get(1));
        assertEquals("|    Child|0.00|CNY|Saved|", lines.get(2));
        assertEquals("|        Leaf|7.0000000000||Audited|", lines.get(3));
        assertEquals("|Bare|0.0000000000||Saved|", lines.get(4));
        assertEquals(5, lines.size());
        // The export records the URL in a distributed cache together with the form's entity id and
        // app id.
        JSONObject perm = JSON.parseObject(CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("pmgt-pmbs-fileurlpermcheck").get(url));
        assertEquals("pmas_prorplexport/pmas", perm.getString("entityId") + "/" + perm.getString("appId"));
    }
}
