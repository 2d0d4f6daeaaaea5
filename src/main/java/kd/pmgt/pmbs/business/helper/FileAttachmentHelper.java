/*
 * Reads, copies, creates and converts attachments, using the platform attachment services and the
 * bos_attachment entity. Copying between bills works in one of two ways. copyFileToBillByPk writes
 * bos_attachment rows directly: it updates the rows whose uid already exists for the target bill
 * and otherwise inserts new rows that point at the same stored file paths. The seven-argument
 * copyFileFromAToB instead turns each source download url back into a storage path and re-uploads
 * through AttachmentServiceHelper. The remaining methods map attachment objects to upload-style
 * maps, create and save a single attachment row with a generated number, stage files in the
 * temporary file cache, convert documents to PDF through the preview service, and upload streams.
 * The column-name constants are shared by all the row-building code.
 */
package kd.pmgt.pmbs.business.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 文件助手
 */
public class FileAttachmentHelper {
    private static final Log LOG = LogFactory.getLog(FileAttachmentHelper.class);

    /**
     * Shared static services: saveAsTempFile reads stored files through fileService and
     * republishes them through tempFileCache.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Property names of the bos_attachment entity, used whenever rows are built or updated.
     */
    private static final String ID = "ID";
    private static final String FNUMBER = "FNUMBER";
    private static final String FATTACHMENTNAME = "FAttachmentName";
    private static final String FINTERID = "FInterID";
    private static final String BOS_ATTACHMENT = "bos_attachment";
    private static final String FMODIFYTIME = "FModifyTime";
    private static final String FCREATETIME = "fcreatetime";
    private static final String FALIASFILENAME = "FaliasFileName";
    private static final String FEXTNAME = "FExtName";
    private static final String FATTACHMENTSIZE = "FATTACHMENTSIZE";
    private static final String FCREATEMEN = "FCREATEMEN";
    private static final String FATTACHMENTPANEL = "fattachmentpanel";
    private static final String FDESCRIPTION = "fdescription";
    private static final String FFILEID = "FFileId";
    private static final String FBILLTYPE = "FBillType";


    /**
     * Passes the source's attachment maps straight to copyFileToBillByPk. No file content is
     * copied; the target rows reuse each source relativeUrl as their file id.
     */
    public static void copyFileFromAToB(String sourceBillFormId, Object sourceBillId, String sourceAttachKey,
                                        String destinationBillFormId, Object destinationBillId, String destinationAttachKey) {
        LOG.info("copyFileFromAToB:sourceBillFormId：{}", sourceBillFormId);
        LOG.info("copyFileFromAToB:sourceBillId：{}", sourceBillId);
        LOG.info("copyFileFromAToB:sourceAttachKey：{}", sourceAttachKey);
        List<Map<String, Object>> sourceFileList = AttachmentServiceHelper.getAttachments(sourceBillFormId, sourceBillId, sourceAttachKey);
        copyFileToBillByPk(destinationBillFormId, destinationBillId, destinationAttachKey, sourceFileList);
    }

    /**
     * 将A单据中的文件复制到B单据中
     *
     * @param sourceBillFormId   A单据标识
     * @param sourceBillId       A单据的Primary key
     * @param sourceAttachKey    源附件容器
     * @param destinationBillFormId    B单据标识
     * @param destinationBillId        B单据主键Primary key
     * @param destinationAttachKey     目标附件容器
     * @param destinationView          目标附件容器所在的表单
     */
    public static void copyFileFromAToB(String sourceBillFormId, Object sourceBillId, String sourceAttachKey,
                                        String destinationBillFormId, Object destinationBillId, String destinationAttachKey, IFormView destinationView) {
        // Each source entry is adjusted in place before upload: lastModified is cleared and url is
        // replaced by a storage path.
        List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments(sourceBillFormId, sourceBillId, sourceAttachKey);
        attachmentData.forEach(attach -> {
            try {
                attach.put("lastModified", null);
                // getPathFromDownloadUrl decodes the url's path part once. On an IOException the
                // error is only logged and that entry keeps its original url.
                attach.put("url", getPathFromDownloadUrl(String.valueOf(attach.get("url"))));
            } catch (IOException e) {
                LOG.error(e);
            }
        });
        AttachmentServiceHelper.upload(destinationBillFormId, destinationBillId, destinationAttachKey, attachmentData);
    }


    /**
     * 通过直接复制附件到目标界面
     *
     * @param destinationBillFormId 目标界面标识
     * @param destinationBillId     目标界面primaryKey
     * @param destinationAttachKey  目标界面附件控件标识
     * @param attachments           需要复制的附件内容
     */
    public static void copyFileToBillByPk(String destinationBillFormId, Object destinationBillId, String destinationAttachKey
            , List<Map<String, Object>> attachments) {
        LOG.info("copyFileToBillByPk:destinationBillFormId：{}", destinationBillFormId);
        LOG.info("copyFileToBillByPk:destinationBillId：{}", destinationBillId);
        LOG.info("copyFileToBillByPk:destinationAttachKey：{}", destinationAttachKey);
        LOG.info("copyFileToBillByPk:attachments：{}", attachments);
        ORM orm = ORM.create();
        // Indexes the maps by uid. A duplicate uid keeps the last map for updates but still
        // produces one insert per map.
        Set<String> uidSet = Sets.newHashSetWithExpectedSize(attachments.size());
        Map<String, Map<String, Object>> attachMap = Maps.newHashMapWithExpectedSize(attachments.size());
        for (Map<String, Object> attach : attachments) {
            String uid = attach.get("uid").toString();
            uidSet.add(uid);
            attachMap.put(uid, attach);
        }
        //如果附件存在则直接修改，否则需要新增附件数据。
        QFilter[] filters = {new QFilter(FNUMBER, "in", uidSet), new QFilter(FINTERID, "=", destinationBillId.toString()), new QFilter(FBILLTYPE, "=", destinationBillFormId)};
        DynamicObjectCollection dynColl = orm.getByFilter(BOS_ATTACHMENT, filters);
        // Maps whose uid has no row yet are inserted; the rows that already exist are updated.
        Set<String> existUidSet = dynColl == null ? Sets.newHashSet() : dynColl.stream().map(dyn -> dyn.getString("fnumber")).collect(Collectors.toSet());
        List<Map<String, Object>> newAttachments = attachments.stream().filter(attach -> !existUidSet.contains(attach.get("uid").toString())).collect(Collectors.toList());
        if (!newAttachments.isEmpty()) {
            // Ids are generated in one batch and consumed in iteration order, one per attachment
            // map.
            long[] ids = orm.genLongIds(BOS_ATTACHMENT, newAttachments.size());
            int idIndex = 0;
            List<DynamicObject> newAttachObjList = new ArrayList<>(newAttachments.size());
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(BOS_ATTACHMENT);
            for (Iterator<Map<String, Object>> iter = newAttachments.iterator(); iter.hasNext();) {
                DynamicObject dynamicObject = new DynamicObject(dt);
                Map<String, Object> attach = iter.next();
                dynamicObject.set("id", ids[idIndex++]);
                dynamicObject.set(FNUMBER, attach.get("uid"));
                dynamicObject.set(FBILLTYPE, destinationBillFormId);
                dynamicObject.set(FINTERID, destinationBillId);
                Date today = new Date();
                // lastModified must be a Timestamp or null, with null meaning "now". createdate
                // must be present as a Long holding epoch milliseconds.
                Timestamp lastModified = (Timestamp)attach.get("lastModified");
                if (lastModified != null) {
                    dynamicObject.set(FMODIFYTIME, new Date(lastModified.getTime()));
                } else {
                    dynamicObject.set(FMODIFYTIME, today);
                }
                dynamicObject.set(FCREATETIME, new Date((Long) attach.get("createdate")));
                String name = (String)attach.get("name");
                dynamicObject.set(FALIASFILENAME, name);
                dynamicObject.set(FATTACHMENTNAME, name);
                // The extension is the text after the last '.'. When the name has no '.',
                // lastIndexOf gives -1 and the whole name is kept; a null
                // name gives "".
                dynamicObject.set(FEXTNAME,name!=null? name.substring(name.lastIndexOf('.') + 1):"");
                dynamicObject.set(FATTACHMENTSIZE, attach.get("size"));
                // String.valueOf stores the text "null" when relativeUrl is missing.
                String url = String.valueOf(attach.get("relativeUrl"));
                dynamicObject.set(FFILEID, url);
                dynamicObject.set(FCREATEMEN, attach.get(FCREATEMEN));
                dynamicObject.set(FDESCRIPTION, attach.get("description"));
                dynamicObject.set(FATTACHMENTPANEL, destinationAttachKey);
                newAttachObjList.add(dynamicObject);
            }
            orm.insert(newAttachObjList);
        }
        if (!existUidSet.isEmpty()) {
            // Updates refresh only the time, names, size, file id and panel. The bill id, creation
            // time, creator and description stay as stored.
            for (DynamicObject dyn : dynColl) {
                Map<String, Object> attach = attachMap.get(dyn.getString("fnumber"));
                Timestamp lastModified = (Timestamp)attach.get("lastModified");
                if (lastModified != null) {
                    dyn.set(FMODIFYTIME, new Date(lastModified.getTime()));
                } else {
                    dyn.set(FMODIFYTIME, new Date());
                }
                String name = (String)attach.get("name");
                dyn.set(FALIASFILENAME, name);
                dyn.set(FATTACHMENTNAME, name);
                dyn.set(FEXTNAME,name!=null? name.substring(name.lastIndexOf('.') + 1):"");
                dyn.set(FATTACHMENTSIZE, attach.get("size"));
                String url = String.valueOf(attach.get("relativeUrl"));
                dyn.set(FFILEID, url);
                dyn.set(FATTACHMENTPANEL, destinationAttachKey);
            }
            orm.update(dynColl);
        }
    }

    /**
     * * bos_attachment 动态属性transform 为map 动态属性
     *
     * @param file     附件
     * @param finterid 附件所属单据主键
     * @param formId   附件所属单据标识
     * @return Map<String, Object>
     */
    public static Map<String, Object> fileDynamicObjectTransFormToMap(DynamicObject file, String finterid, String formId) {
        // Puts every value under both the bos_attachment column key and the upload-style key
        // (size, name, uid, url, createdate), so one map can serve either use. A new id is
        // generated on every call. "name" receives the plain text of the current language, while
        // the column keys get the raw name value. createtime must be a non-null Timestamp.
        Map<String, Object> map = new HashMap<>(16);
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("bos_attachment");
        map.put("id", ORM.create().genLongId(dynamicObjectType));
        //附件所属单据主键
        map.put("finterid", finterid);
        map.put("fbilltype", formId);
        //附件大小
        map.put("fattachmentsize", file.get("size"));
        map.put("size", file.get("size"));
        //文件名称
        map.put("fattachmentname", file.get("name"));
        map.put("faliasfilename", file.get("name"));
        map.put("name", ((OrmLocaleValue) file.get("name")).getLocaleValue());
        //文件id
        map.put("fnumber", file.get("uid"));
        map.put("uid", file.get("uid"));
        // 附件链接
        map.put("ffileid", file.get("url"));
        map.put("url", file.get("url"));
        //文件类型
        map.put("fextname", file.get("type"));
        map.put("fcreatetime", file.get("createtime"));
        map.put("createdate", ((Timestamp) file.get("createtime")).getTime());
        map.put("fcreatemen", file.get("creator"));
        map.put("fmodifytime", file.get("modifytime"));
        return map;
    }

    @Deprecated
    private static String getUrlPath(String url) {
        String[] urlArr = url.split("path=/");
        try {
            if (urlArr.length > 1) {
                String[] desUrlArr = urlArr[1].split("&kdedcba");
                return URLDecoder.decode(desUrlArr[0], "UTF-8");
            } else {
                String[] desUrlArr = urlArr[0].split("&kdedcba");
                return URLDecoder.decode(desUrlArr[0], "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @SdkDeprecated
    public static void setAttachmentUrl(List<Map<String, Object>> attachments) {
        // Changes each map in place, replacing url with a temporary download url built from its
        // relativeUrl.
        attachments.forEach(attachment -> {
            String url = (String) attachment.get("relativeUrl");
            String name = (String) attachment.get("name");
            String tempUrl = saveAsTempFile(url, name);
            attachment.put("url", tempUrl);
        });
    }

    private static String saveAsTempFile(String url, String name) {
        InputStream inputStream = fileService.getInputStream(url);
        String tempUrl = tempFileCache.saveAsUrl(name, inputStream, 7200);
        String address = RequestContext.get().getClientFullContextPath();
        // Ensures exactly one "/" joins the client context path and the relative temp url.
        if (!address.endsWith("/")) {
            address += "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    /**
     * Takes the text after "path=", URL-decodes it, and normalizes it with FilePathUtil for the
     * "attach" category.
     */
    public static String getPathFromDownloadUrl(String url) throws IOException {
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, "UTF-8");
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * 在上传面板处：生成表bos_attachment的一条记录
     *
     * @param pkId            主键
     * @param billType        表单id
     * @param aliasFileName   附件别名，即文件名称
     * @param attachmentName  文件标记
     * @param url             附件链接，包含文件路径和文件名称
     * @param fileSize        文件大小
     * @param attachmentpanel 上传控件组件key
     * @return DynamicObject attachment 返回新生成的附件
     */
    public static DynamicObject setFileInAttachmentPanel(Object pkId, String billType, String aliasFileName, String attachmentName, String url, int fileSize, String attachmentpanel) {
        // Creates and immediately saves one bos_attachment row. The row gets a fresh id, a number
        // from getFileNumberString, the current user as creator, and identical create and modify
        // times.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_ATTACHMENT);

        //更新附件bos_attachment
        long id = ORM.create().genLongId(BOS_ATTACHMENT);
        dynamicObject.set(ID, id);
        dynamicObject.set(FNUMBER, getFileNumberString());
        dynamicObject.set(FBILLTYPE, billType);
        dynamicObject.set(FATTACHMENTPANEL, attachmentpanel);
        dynamicObject.set(FINTERID, pkId);
        Date now = new Date();
        dynamicObject.set(FMODIFYTIME, now);
        dynamicObject.set(FCREATETIME, now);
        dynamicObject.set(FALIASFILENAME, aliasFileName);
        dynamicObject.set(FATTACHMENTNAME, attachmentName);
        // "plan.v2.pdf" yields "pdf"; a name without '.' is kept whole, and a null name gives "".
        dynamicObject.set(FEXTNAME,aliasFileName!=null?aliasFileName.substring(aliasFileName.lastIndexOf('.') + 1):"");
        dynamicObject.set(FATTACHMENTSIZE, fileSize);
        dynamicObject.set(FCREATEMEN, RequestContext.get().getUserId());
        dynamicObject.set(FFILEID, url);

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        return dynamicObject;
    }


    /**
     * Produces "rc-upload-<current millis>-<n>", where nextInt(99) + 1 keeps n in 1..99.
     */
    public static String getFileNumberString() {
        StringBuilder prefixStr = new StringBuilder("rc-upload-");
        long currentTimeMillis = System.currentTimeMillis();
        Random random = new SecureRandom();
        int suffix = random.nextInt(99) + 1;
        return prefixStr.append(currentTimeMillis).append('-').append(suffix).toString();
    }


    /**
     * Returns the converted stream only when the preview service reports PDF_SUCCESS or
     * NOT_NEED_CHANGE. Every other status, and any exception (which is only logged), gives null.
     */
    public static InputStream wordToPdf(String path, String filename) {
        InputStream in = null;
        try {
            LOG.info("wordToPdf,path:{},filename:{}", path, filename);
            filename.substring(filename.lastIndexOf('.') + 1, filename.length());
            FileService service = FileServiceFactory.getAttachmentFileService();
            service.getInputStream(path).close();
            Map<String, Object> preview = service.preview(filename, path, RequestContext.get().getUserAgent());
            LOG.info("wordToPdf,preview:{}", preview);
            String status = (String) preview.get(PreviewParams.STATUS.getEnumName());
            //仅在转换为PDF成功或无需转换时取结果流
            if (!PreviewParams.ERROR.getEnumName().equals(status)
                    && !PreviewParams.XLSX_SUCCESS.getEnumName().equals(status)
                    && (PreviewParams.PDF_SUCCESS.getEnumName().equals(status) ||
                    PreviewParams.NOT_NEED_CHANGE.getEnumName().equals(status))) {
                in = (InputStream) preview.get(PreviewParams.RESULT.getEnumName());
            }
            return in;
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return null;
    }


    /**
     * Asks the attachment file service not to create a new file when one already exists at the
     * path. The service's upload result is returned unchanged.
     */
    public static String uploadFile(InputStream in, String fileName, String path) {
        FileItem fileItem = new FileItem(fileName, path, in);
        fileItem.setCreateNewFileWhenExists(false);
        FileService service = FileServiceFactory.getAttachmentFileService();
        return service.upload(fileItem);
    }

}
