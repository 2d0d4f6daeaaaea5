/*
 * Stand-in for the host platform: the attachments of a bill's attachment panel, kept as
 * bos_attachment records in the in-memory store (the fields FileAttachmentHelper writes: FNUMBER,
 * FBillType, FInterID, fattachmentpanel, FaliasFileName, FAttachmentName, FExtName, FATTACHMENTSIZE,
 * FFileId, fcreatetime, FModifyTime, FCREATEMEN, fdescription). An attachment reads as a map:
 * uid, name, size, type, relativeUrl (the stored file path), url (a download URL whose last
 * parameter is path=<encoded file path>), lastModified, createdate (epoch ms), description and
 * FCREATEMEN.
 */
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter[] filters = {new QFilter("FBillType", "=", formId), new QFilter("FInterID", "=", String.valueOf(pkId)),
            new QFilter("fattachmentpanel", "=", attachKey)};
        String address = RequestContext.get().getClientFullContextPath();
        address = address.endsWith("/") ? address : address + "/";
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : ORM.select(ENTITY, filters)) {
            Map<String, Object> attachment = new HashMap<>();
            String path = row.getString("FFileId");
            attachment.put("uid", row.getString("FNUMBER"));
            attachment.put("name", row.getString("FaliasFileName"));
            attachment.put("size", row.get("FATTACHMENTSIZE"));
            attachment.put("type", row.getString("FExtName"));
            attachment.put("relativeUrl", path);
            attachment.put("url", address + "attachment/download.do?path=" + encode(path));
            Date modified = row.getDate("FModifyTime");
            attachment.put("lastModified", modified == null ? null : new Timestamp(modified.getTime()));
            Date created = row.getDate("fcreatetime");
            attachment.put("createdate", created == null ? null : created.getTime());
            attachment.put("description", row.get("fdescription"));
            attachment.put("FCREATEMEN", row.get("FCREATEMEN"));
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * Adds the attachments to the bill's panel. Each map gives uid, name, size, url (the stored file
     * path), and optionally lastModified (a Timestamp; now when null), createdate (epoch ms; now when
     * null), description and FCREATEMEN (the current user when null).
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        Date now = new Date();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
            String name = attachment.get("name") == null ? null : attachment.get("name").toString();
            Object lastModified = attachment.get("lastModified");
            Object created = attachment.get("createdate");
            Object creator = attachment.get("FCREATEMEN");
            row.set("FNUMBER", attachment.get("uid"));
            row.set("FBillType", formId);
            row.set("FInterID", pkId);
            row.set("fattachmentpanel", attachKey);
            row.set("FaliasFileName", name);
            row.set("FAttachmentName", name);
            row.set("FExtName", name == null ? "" : name.substring(name.lastIndexOf('.') + 1));
            row.set("FATTACHMENTSIZE", attachment.get("size"));
            row.set("FFileId", attachment.get("url") == null ? null : attachment.get("url").toString());
            row.set("FModifyTime", lastModified == null ? now : new Date(((Timestamp) lastModified).getTime()));
            row.set("fcreatetime", created == null ? now : new Date(((Number) created).longValue()));
            row.set("FCREATEMEN", creator == null ? RequestContext.get().getCurrUserId() : creator);
            row.set("fdescription", attachment.get("description"));
            rows.add(row);
        }
        ORM.create().insert(rows);
    }

    private static String encode(String path) {
        try {
            return URLEncoder.encode(path == null ? "" : path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
