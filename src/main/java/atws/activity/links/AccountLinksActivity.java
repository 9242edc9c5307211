/*
 * Supplies AccountLinks logic to the shared links list, with its own privacy-mode warning text and
 * warning dialog id 157.
 */
package atws.activity.links;

import atws.app.R;
import atws.shared.activity.links.AccountLinks;
import atws.shared.activity.links.LinksController;
import atws.shared.localization.AppResources;

/**
 * Holder of the account management links.
 */
public class AccountLinksActivity extends LinksListActivity {

    @Override protected LinksController createLogic() {
        return new AccountLinks();
    }

    @Override protected String privacyModeWarningText() {
        return AppResources.getString(R.string.PRIVACY_MODE_WARNING_ACCOUNT_MANAGEMENT);
    }

    @Override protected int privacyModeWarningDialogId() {
        return 157;
    }

}
