/*
 * Holds a page id, a page title and the page's rectangle, all fixed at construction.
 */
package atws.activity.pdf;

import android.graphics.Rect;

public class PdfPageBounds {
    private final String pageId;
    private final String pageTitle;
    private final Rect bounds;

    public String getPageId() {
        return pageId;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * Returns the stored Rect itself, so changes made through it are seen by this object.
     */
    public Rect getBounds() {
        return bounds;
    }

    public PdfPageBounds(String pageId, String pageTitle, Rect bounds) {
        this.pageId = pageId;
        this.pageTitle = pageTitle;
        this.bounds = bounds;
    }
}
