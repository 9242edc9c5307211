/*
 * Holds a named entry with a title and an optional detail used for display. A non-detailed entry
 * has its detail set to its name and shows only its title. A detailed entry with a non-empty
 * detail shows "title: detail".
 */
package atws.shared.persistent;

import app.core.AppLog;

public class PersistentEntry {

    private String name;
    private String title;
    private boolean detailed;
    private String detail;

    public String getName() {
        return name;
    }

    public String getDisplayText() {
        return detailed && AppLog.isNotEmpty(detail) ? (title + ": " + detail) : title;
    }

    public String getDetail() {
        return detail;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public PersistentEntry(String name, String title, boolean detail) {
        this.name = name;
        this.title = title;
        detailed = detail;
        if (!detailed)
            this.detail = this.name;
    }
}
