/*
 * Binds a contract record and an ItemAttributes value into the shared position row views, used by
 * PositionSection for the collapsed row.
 */
package atws.activity.contractdetails2;

import android.view.View;

import app.control.Control;
import app.control.ContractRecord;
import app.fix.ItemAttributes;
import atws.activity.contractdetails.PositionRowHolder;
import atws.app.ClientManager;
import atws.shared.persistent.ApplicationSettings;

public class PositionRow extends PositionRowHolder {
    public PositionRow(View rootView) {
        super(rootView);
    }

    /**
     * Left empty so that the base two-argument bind draws nothing. Callers must use the
     * three-argument bind.
     */
    @Override
    public void bind(ContractRecord record, int pnlColor) {
    }

    public void bind(ContractRecord record, ItemAttributes position, int pnlColor) {
        setPosition(record);
        setPositionText(position.getFreePageUrl(), record.isPinned());

        // Without a login, the PnL text is empty. Otherwise pickDayPlotUrl chooses by the
        // include-open-positions setting. The subtitle flag holds only when the record has a
        // subtitle and the build is not a demo build.
        applyPnl(
                ClientManager.initAlertService().isLoggedIn() ? position.pickDayPlotUrl(ApplicationSettings.instance.isPnlIncludeOpenPosition()) : "",
                record.hasSubtitle() && !Control.getInstance().stopAuth().isDemoBuild(),
                pnlColor,
                record.isSnapshot()
        );
    }
}
