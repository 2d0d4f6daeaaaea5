/*
 * Exports the current form's tree entry rows to a single-sheet .xls workbook and sends it to the
 * user as a download. exportExcel drives the whole flow: setWorkbook writes a styled header from
 * title and then one data row per entry, buildFileName appends today's date to the sheet name, and
 * writeAndDownLoad stores the workbook bytes in the temporary file cache and asks the view to
 * download the returned URL. columnKeys and title are read as parallel arrays, the i-th key
 * filling the i-th column. Each entry's tree level shows as leading spaces in the name column.
 */
package kd.pmgt.pmbs.business.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmbs.common.param.PermCheckParam;
import kd.pmgt.pmbs.common.utils.CheckPermissionHelper;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.jetbrains.annotations.NotNull;

/**
 * 树形分录数据导出Excel辅助类。
 *
 */
public class ProRplExportHelper {
    private static final Log logger = LogFactory.getLog(ProRplExportHelper.class);

    public static void exportExcel(IFormView formView, String sheetName, String[] columnKeys, String[] title) {
        HSSFWorkbook wb = setWorkbook(formView, sheetName, columnKeys, title);

        String fileName = buildFileName(sheetName);
        writeAndDownLoad(formView, wb, fileName);
    }

    private static HSSFWorkbook setWorkbook(IFormView formView, String sheetName, String[] columnKeys, String[] title) {
        // 创建一个Excel文件
        HSSFWorkbook wb = new HSSFWorkbook();
        // 创建一个表单
        HSSFSheet sheet = wb.createSheet(sheetName);

        // 创建行
        HSSFRow row = sheet.createRow(0);

        CellStyle titleCellStyle = wb.createCellStyle();
        titleCellStyle.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        titleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);// 上下居中

        // 设置边框
        titleCellStyle.setBorderTop(BorderStyle.THIN); // 上细线
        titleCellStyle.setBorderLeft(BorderStyle.THIN); // 左细线
        titleCellStyle.setBorderRight(BorderStyle.THIN); // 右细线
        titleCellStyle.setBorderBottom(BorderStyle.THIN); // 下细线
        titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        titleCellStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());

        // Each column is sized from its title as UTF-8 byte count times 2 characters, in POI's
        // 1/256-character units, so a two-character Chinese title (6 bytes) gets 12 characters of
        // width. POI rejects widths above 255 characters, so a title longer than 127 UTF-8 bytes
        // fails here.
        Cell valueCell = null;
        // 添加表头数据
        for (int i = 0; i < title.length; i++) {
            // 给excel定义宽度
            sheet.setColumnWidth(i, title[i].getBytes(StandardCharsets.UTF_8).length * 2 * 256);

            valueCell = row.createCell(i);
            // 设置单元格内容
            valueCell.setCellValue(title[i]);
            // 应用表头单元格样式
            valueCell.setCellStyle(titleCellStyle);
        }

        // Rows come straight from the model's treeentryentity collection, in its stored order.
        DynamicObjectCollection collection = formView.getModel().getEntryEntity("treeentryentity");
        handleExportData(formView, collection, sheet, columnKeys, title);
        return wb;
    }

    private static void handleExportData(IFormView formView, DynamicObjectCollection treeEntry, HSSFSheet sheet,
                                         String[] columnKeys, String[] title) {
        // Data rows start at sheet row 1 because row 0 holds the header.
        int index = 1;
        for (DynamicObject row : treeEntry) {
            setExportRowData(formView, row, sheet, index++, columnKeys, title);
        }
    }

    private static void setExportRowData(IFormView formView, DynamicObject row, HSSFSheet sheet, int index,
                                         String[] columnKeys, String[] title) {
        // Values are collected as strings first. The array has one spare slot, but only the first
        // title.length values reach cells, so columnKeys must not have more than title.length + 1
        // entries or the fill loop overruns the array.
        String[] rowData = new String[title.length + 1];
        // 创建行
        Row cur = sheet.createRow(index);
        //获取层级，根据层级添加单元格名称前面的空格
        StringBuilder blank = new StringBuilder();
        // Four spaces per tree level, so a level-2 node's name is indented by eight spaces and
        // level 0 gets none.
        for (int level = row.getInt("tlevel"); level > 0; level--) {
            blank.append("    ");
        }
        // 添加数据
        int count = 0;
        IDataModel model = formView.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        DynamicObject currency = row.getDynamicObject("tprocurrency");
        // Amounts are rounded to the row currency's amount precision, or to 10 decimal places when
        // the row has no currency.
        int amtPrecision = currency == null ? 10 : currency.getInt("amtprecision");
        for (String columnKey : columnKeys) {
            if (StringUtils.equals(columnKey, "tbillnametxt")) {
                // 名称
                rowData[count++] = blank + row.getString(columnKey);
            } else {
                // Columns other than the name are formatted by the metadata type of the field with
                // that key; a null property matches none of the instanceof checks and falls
                // through to the raw value branch.
                IDataEntityProperty property = dataEntityType.findProperty(columnKey);
                if (property instanceof AmountProp) {
                    BigDecimal amount = row.getBigDecimal(columnKey);

                    if (amount != null) {
                        // Rounding is HALF_UP, e.g. 12.345 at precision 2 becomes 12.35.
                        String value = amount.setScale(amtPrecision, RoundingMode.HALF_UP).toPlainString();
                        if ("0E-10".equals(value)) {
                            value = BigDecimal.ZERO.setScale(amtPrecision).toPlainString();
                        }
                        rowData[count++] = value;
                    } else {
                        // A missing amount is written as zero at the same precision, e.g. 0.00 for
                        // precision 2, rather than as a blank.
                        rowData[count++] = BigDecimal.ZERO.setScale(amtPrecision).toPlainString();
                    }
                } else if (property instanceof BasedataProp) {
                    // Basedata columns show the referenced record's name, or an empty string when
                    // nothing is referenced.
                    rowData[count++] = String.valueOf(row.getDynamicObject(columnKey) == null ? "" : row.getDynamicObject(columnKey).getString("name"));
                } else if (property instanceof ComboProp) {
                    String value = row.getString(columnKey);
                    // The combo property is fetched from the model so the stored value can be
                    // translated into the text written to the cell.
                    ComboProp comboProp = (ComboProp) model.getProperty(columnKey);
                    String displayName = comboProp.getItemByName(value);
                    rowData[count++] = displayName;
                } else {
                    rowData[count++] = row.get(columnKey) != null ? row.get(columnKey).toString() : null;
                }
            }
        }

        //当前单元格数据格式
        DataFormat format = sheet.getWorkbook().createDataFormat();
        // 给单元格赋值
        for (int j = 0; j < title.length; j++) {
            // Every cell is written as a string, so amounts arrive in Excel as text with the fixed
            // number of decimals chosen above.
            Cell cell = cur.createCell(j);
            cell.getCellStyle().setDataFormat(format.getFormat("TEXT"));
            cell.setCellValue(rowData[j]);
        }
    }

    @NotNull
    private static String buildFileName(String sheetName) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);

        // Month and day are not zero-padded, and Calendar.MONTH counts from 0, hence the +1 above.
        return sheetName + "-" + year + "-" + month + "-" + day + ".xls";
    }

    private static void writeAndDownLoad(IFormView formView, HSSFWorkbook wb, String fileName) {
        // 将Excel写入输出流
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // A write failure is only logged; the stream contents, possibly empty, are still
            // cached and offered for download.
            wb.write(os);
        } catch (IOException e) {
            logger.error(e);
        }
        byte[] content = os.toByteArray();
        InputStream in = new ByteArrayInputStream(content);

        // 保存到临时文件缓存并获取下载地址
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                in, 5000);

        // 设置文件下载权限校验参数后，通知前端下载文件
        PermCheckParam permCheckParam = new PermCheckParam(url, formView.getEntityId(),
                formView.getFormShowParameter().getAppId(), "47150e89000000ac");
        // The permission-check parameters for the URL are registered before download is called,
        // tying the file to this form's entity and app.
        CheckPermissionHelper.setFileUrlPermCheckParam(permCheckParam);
        formView.download(url);
        try {
            // The workbook is closed only after its bytes have been cached; a close failure is
            // logged and does not affect the download.
            wb.close();
        } catch (IOException e) {
            logger.error(e);
        }
    }

}
