package atws.shared.activity.optionchain;

import android.app.Activity;
import android.content.Intent;

import app.prompt.SecType;
import atws.shared.connection.Providers;

/**
 * The contract search that an option chain screen opens: it looks for underlyings, leaves out the
 * types that have no options, and comes back to the chain screen with the contract picked.
 */
public class OptionChainSearch {

    public static Intent createIntent(Activity activity) {
        Intent intent = new Intent(activity, Providers.getNavigation().getQueryContractActivityClass());
        intent.putExtra("atws.form.selectcontract.secTypeFilter", new String[]{SecType.BAG.toString(), SecType.BOND.toString(), SecType.BILL.toString(), SecType.FIXED.toString(), SecType.FUND.toString()});
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.joinCodes(SecType.getBasicTypes()));
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        intent.putExtra("atws.selectcontract.redirect_to", activity.getClass().getName());
        return intent;
    }
}
