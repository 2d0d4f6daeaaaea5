/* Stand-in for the host platform: a list's filter container and the controls in it. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final List<Control> items = new ArrayList<>();

    public FilterContainer(String key) {
        super(key);
    }

    /** The controls in the container; a caller that seeds a run adds to it. */
    public List<Control> getItems() {
        return items;
    }
}
