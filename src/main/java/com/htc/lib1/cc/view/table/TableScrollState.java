package com.htc.lib1.cc.view.table;

/**
 * The TableScrollState class is used for storing the scrolling state of a {@link TableView}.<br>
 *
 */
public class TableScrollState {

    /** Current scroll position offset
    */
    private int position = 0;
    /** Current state for table view expanded or not.
    */
    private boolean expanded = true;
    /** Current refresh state for table view enabled or not.
    */
    private boolean enabled = true;

    /**
     * Defaults to position 0, expanded and enabled.
     */
    public TableScrollState() {}

    /** Returns current scroll position offset
    */
    public int getPosition() { return position; }
    /** Sets current scroll position offset
    */
    public void setPosition(int offset) { position = offset; }
    /** Sets current scroll state
    */
    public void setExpanded(boolean isExpand) { expanded = isExpand; }
    /** Returns current scroll state
    */
    public boolean getExpanded() { return expanded; }
    /** Sets true if refreshable view.
    */
    public void setEnabled(boolean enable) { enabled = enable; }
    /** Returns true if refreshable view.
    */
    public boolean getEnabled() { return enabled; }
}
