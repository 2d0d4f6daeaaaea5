/* Stand-in for the host platform: the keys and statuses of a file preview's result. */
package kd.bos.fileservice.enums;

public enum PreviewParams {
    STATUS("status"),
    RESULT("result"),
    ERROR("error"),
    PDF_SUCCESS("pdfSuccess"),
    XLSX_SUCCESS("xlsxSuccess"),
    NOT_NEED_CHANGE("notNeedChange");

    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
