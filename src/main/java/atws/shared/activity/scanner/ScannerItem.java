/*
 * A list row that wraps either a titled scanner item (type 0) or a heading or status row marked by
 * a nonzero type. ScannerListBuilder creates these rows, and the controller's label column
 * displays getLabel. Every row with a nonzero type is constructed as selected, and the click and
 * remove handlers use that flag to skip heading and status rows.
 */
package atws.shared.activity.scanner;

import alerts.TitledItem;

import atws.shared.localization.AppResources;

import app.table.RowBase;

public class ScannerItem extends RowBase {

    private final TitledItem scanner;

    public TitledItem getScanner() {
        return scanner;
    }

    private final int type;

    public int getType() {
        return type;
    }

    public ScannerItem(TitledItem scanner, int type) {
        this.scanner = scanner;
        this.type = type;
        if (type != 0)
            setSelected(true);
    }

    /**
     * Types 1 to 4 map to localized heading, loading and no-data strings. Type 0 reads the wrapped
     * item's title, so it needs a non-null scanner, and any other type gives an empty label.
     */
    public String getLabel() {
        switch (type) {
            case 0:
                return scanner.getTitle();
            case 1:
                return AppResources.getString(AppResources.StringIds.DEVICE_SCANNERS);
            case 2:
                return AppResources.getString(AppResources.StringIds.CLOUD_SCANNERS);
            case 3:
                return AppResources.getString(AppResources.StringIds.LOADING);
            case 4:
                return AppResources.getString(AppResources.StringIds.NO_DATA);
            default:
                return "";
        }
    }

    public boolean isScanner() {
        if (scanner != null) {
            return scanner.isSelectable();
        }
        return false;
    }
}
