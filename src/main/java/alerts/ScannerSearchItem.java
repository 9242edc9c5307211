/*
 * Non-selectable row pairing a profile with its category. Its title is the profile name, or the
 * type when the name is empty, followed by " - " and the category value, for example "Top -
 * Stocks"; both objects must be non-null at construction.
 */
package alerts;

import app.core.AppLog;

public class ScannerSearchItem extends TitledItem {

    public ScannerProfile getProfile() { return profile; }

    public ScannerCategory getGroup() { return group; }

    private final ScannerProfile profile;
    private final ScannerCategory group;

    public ScannerSearchItem(ScannerProfile profile, ScannerCategory group) {
        super(false);
        this.profile = profile;
        this.group = group;
        refreshTitle();
    }

    public void refreshTitle() {
        setTitle((AppLog.isEmpty(profile.getName()) ? profile.getType() : profile.getName()) +
                " - " + group.getValue());
    }

}
