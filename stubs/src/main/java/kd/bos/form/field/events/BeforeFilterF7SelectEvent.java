/* Stand-in for the host platform: the event before a filter column's lookup opens; it keeps what a plug-in sets. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    private String refEntityId;
    private String refPropKey;
    private final List<QFilter> qfilters = new ArrayList<>();

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefPropKey() {
        return refPropKey;
    }

    public void setRefPropKey(String refPropKey) {
        this.refPropKey = refPropKey;
    }

    /** The lookup's filters; callers add to this list. */
    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
