/*
 * Base for list rows: a title that only subclasses may set, and a selectable flag fixed at
 * construction.
 */
package alerts;

public abstract class TitledItem {

    private String title;
    private boolean selectable;

    public String getTitle() { return title; }

    public boolean isSelectable() { return selectable; }

    protected void setTitle(String title) { this.title = title; }

    public TitledItem(boolean selectable) { this.selectable = selectable; }
}
