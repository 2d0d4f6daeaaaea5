/* Stand-in for the host platform: bill status values as they are stored in "billstatus" ("B" submitted, "C" audited). */
package kd.bos.org.model;

public enum StatusEnum {
    UnChecked("B"),
    Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
