/* Stand-in for the host platform: an amount field control; it keeps the caption set on it. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class AmountEdit extends Control {
    private LocaleString caption;

    public AmountEdit(String key) {
        super(key);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
