/* Stand-in for the host platform: string helpers of the early-warning kit. */
package kd.bos.entity.earlywarn.kit;

import kd.bos.dataentity.entity.ILocaleString;

public class StringUtil {
    /** The value as text: "" for null, the current language's text for a multi-language value. */
    public static String toSafeString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        return value.toString();
    }
}
