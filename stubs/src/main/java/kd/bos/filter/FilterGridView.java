/* Stand-in for the host platform: the grid of filter columns inside a filter container. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterGridView extends Control {
    private final List<Control> items = new ArrayList<>();

    public FilterGridView(String key) {
        super(key);
    }

    /** The filter columns of the grid; a caller that seeds a run adds to it. */
    public List<Control> getItems() {
        return items;
    }
}
