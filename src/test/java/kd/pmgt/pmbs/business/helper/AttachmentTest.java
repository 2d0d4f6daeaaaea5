/*
 * Tests FileAttachmentHelper against the file service, the attachment panel store and the temp
 * file cache. It covers uploading files to paths, recording them on a bill's attachment panel, and
 * copying panel rows from a source bill to a target bill, either by rows or through the overload
 * with a trailing argument. It also covers mapping a file record to an attachment map, publishing
 * URLs as temp files and converting files to PDF. Each test resets the store and sets the current
 * user, and the copy tests first call seedSourceFiles, which records two files on bill 11 of the
 * source entity.
 */
package kd.pmgt.pmbs.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Attachments uploaded, recorded, copied between bills, mapped, published and converted. */
class AttachmentTest {

    /**
     * The source and target bill entities of every copy.
     */
    private static final String SOURCE = "pmct_outcontract";
    private static final String TARGET = "pmct_payapply";

    @BeforeEach
    void seed() {
        ORM.reset();
        // Sets current user 7 before each test; the first copy test switches to user 8 before it
        // copies.
        RequestContext.get().setCurrUserId(7L);
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * try-with-resources closes the given stream once it has been read.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(readAll(stream), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, so input of any length is collected.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Uploads two files and records them on the source bill's panel. */
    private static void seedSourceFiles() {
        // The returned value is the stored path, which the panel rows and later reads use.
        String plan = FileAttachmentHelper.uploadFile(stream("plan v1"), "plan.v2.pdf", "pmbs/jobs/plan.v2.pdf");
        // the file service replaces a file at the same path
        assertEquals(plan, FileAttachmentHelper.uploadFile(stream("plan v2"), "plan.v2.pdf", "pmbs/jobs/plan.v2.pdf"));
        // This path has a leading slash; the plan path has none, yet its row later reports
        // "/pmbs/jobs/plan.v2.pdf", so both end up in the same form.
        String sheet = FileAttachmentHelper.uploadFile(stream("sheet"), "cost sheet.xlsx", "/pmbs/jobs/cost sheet.xlsx");
        DynamicObject row = FileAttachmentHelper.setFileInAttachmentPanel(11L, SOURCE, "plan.v2.pdf", "plan", plan, 7, "attachmentpanel");
        // The extension is taken after the last dot, so "plan.v2.pdf" gives "pdf", not "v2.pdf".
        assertEquals("pdf", row.getString("FExtName"));
        assertEquals("7", row.getString("FCREATEMEN"));
        // The generated number has the form "rc-upload-" followed by digits, a dash and one or two
        // digits.
        assertTrue(row.getString("FNUMBER").matches("rc-upload-\\d+-\\d{1,2}"));
        FileAttachmentHelper.setFileInAttachmentPanel(11L, SOURCE, "cost sheet.xlsx", "sheet", sheet, 5, "attachmentpanel");
    }

    @Test
    void copyByRowsThenUpdateTheSameRows() throws IOException {
        seedSourceFiles();
        // The copied plan row still reports "7" under the current user 8, so a copy keeps the
        // creator of the source row.
        RequestContext.get().setCurrUserId(8L);
        FileAttachmentHelper.copyFileFromAToB(SOURCE, 11L, "attachmentpanel", TARGET, 22L, "attachpanel2");
        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments(TARGET, 22L, "attachpanel2");
        assertEquals(2, copied.size());
        Map<String, Object> plan = copied.get(0);
        assertEquals("plan.v2.pdf", plan.get("name"));
        assertEquals("pdf", plan.get("type"));
        assertEquals("/pmbs/jobs/plan.v2.pdf", plan.get("relativeUrl"));
        assertEquals("7", String.valueOf(plan.get("FCREATEMEN")));
        // Reading the copied row's url returns the second upload's content, so the copy points at
        // the replaced file.
        assertEquals("plan v2", read(FileServiceFactory.getAttachmentFileService().getInputStream(String.valueOf(plan.get("url")))));

        // copying again updates the rows of the same uid instead of adding rows, and adds a new uid
        plan.put("name", "plan final.pdf");
        // A copy of row 2 under a new uid must be added as a third row rather than merged.
        Map<String, Object> extra = new HashMap<>(copied.get(1));
        extra.put("uid", "rc-upload-9-9");
        copied.add(extra);
        FileAttachmentHelper.copyFileToBillByPk(TARGET, 22L, "attachpanel2", copied);
        List<Map<String, Object>> again = AttachmentServiceHelper.getAttachments(TARGET, 22L, "attachpanel2");
        assertEquals(3, again.size());
        assertEquals("plan final.pdf", again.get(0).get("name"));
        // Row 0 keeps its uid and takes the changed name, so matching is done by uid.
        assertEquals(plan.get("uid"), again.get(0).get("uid"));
    }

    @Test
    void copyByUploadAndPublishAsTempFiles() throws IOException {
        seedSourceFiles();
        String spec = FileAttachmentHelper.uploadFile(stream("spec"), "spec sheet+v2.pdf", "/pmbs/jobs/spec sheet+v2.pdf");
        FileAttachmentHelper.setFileInAttachmentPanel(11L, SOURCE, "spec sheet+v2.pdf", "spec", spec, 4, "attachmentpanel");
        // The overload with a trailing null argument also copies all three rows, in source order.
        FileAttachmentHelper.copyFileFromAToB(SOURCE, 11L, "attachmentpanel", TARGET, 33L, "attachpanel2", null);
        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments(TARGET, 33L, "attachpanel2");
        assertEquals(3, copied.size());
        // The name with a space and a plus sign still resolves to its content through the stored
        // relativeUrl.
        assertEquals("spec", read(FileServiceFactory.getAttachmentFileService().getInputStream(String.valueOf(copied.get(2).get("relativeUrl")))));
        assertEquals("/pmbs/jobs/cost sheet.xlsx", copied.get(1).get("relativeUrl"));
        // The path query parameter is URL-decoded: "%2F" becomes "/" and "%20" becomes a space.
        assertEquals("/pmbs/jobs/cost sheet.xlsx",
            FileAttachmentHelper.getPathFromDownloadUrl("http://127.0.0.1/ierp/attachment/download.do?path=%2Fpmbs%2Fjobs%2Fcost%20sheet.xlsx"));

        // Rewrites each row's url under the client context path, served from the temp file cache.
        FileAttachmentHelper.setAttachmentUrl(copied);
        String url = String.valueOf(copied.get(1).get("url"));
        assertTrue(url.startsWith(RequestContext.get().getClientFullContextPath()));
        assertEquals("sheet", read(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)));
    }

    @Test
    void fileRecordToMapAndConversionToPdf() throws IOException {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("pmbs_docfile");
        file.set("name", new OrmLocaleValue("plan.pdf"));
        file.set("uid", "rc-upload-1-1");
        file.set("size", 12);
        file.set("url", "/pmbs/plan.pdf");
        file.set("type", "pdf");
        // A Timestamp of 1000 ms comes back as createdate 1000L, its epoch milliseconds.
        file.set("createtime", new Timestamp(1_000L));
        file.set("creator", 7L);
        Map<String, Object> map = FileAttachmentHelper.fileDynamicObjectTransFormToMap(file, "44", TARGET);
        assertEquals("plan.pdf", map.get("name"));
        assertEquals(1_000L, map.get("createdate"));
        // The uid fills both uid and fnumber, the url becomes ffileid, the given "44" becomes
        // finterid, the entity becomes fbilltype and the creator id becomes fcreatemen.
        assertEquals("rc-upload-1-1|rc-upload-1-1|/pmbs/plan.pdf|44|" + TARGET + "|7",
            map.get("uid") + "|" + map.get("fnumber") + "|" + map.get("ffileid") + "|" + map.get("finterid") + "|" + map.get("fbilltype") + "|" + map.get("fcreatemen"));

        String pdf = FileAttachmentHelper.uploadFile(stream("%PDF-1.4"), "a.pdf", "/pmbs/jobs/a.pdf");
        // Content that is already a PDF comes back unchanged.
        assertEquals("%PDF-1.4", read(FileAttachmentHelper.wordToPdf(pdf, "a.pdf")));
        // what the preview does not give as a PDF comes back as null
        String sheet = FileAttachmentHelper.uploadFile(stream("x"), "b.xlsx", "/pmbs/jobs/b.xlsx");
        assertNull(FileAttachmentHelper.wordToPdf(sheet, "b.xlsx"));
        assertNull(FileAttachmentHelper.wordToPdf("/pmbs/jobs/missing.docx", "missing.docx"));
    }
}
