/* Stand-in for the host platform: the grid of a tree entry; it keeps whether its rows are collapsed. */
package kd.bos.form.control;

public class TreeEntryGrid extends Control {
    private boolean collapse = true;

    public TreeEntryGrid(String key) {
        super(key);
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
