/*
 * Opens a scanner's results as a quote list. createStartIntent turns the scanner's contracts into
 * parcelable quotes and packs them into extras together with the scanner label, code and flags.
 * The activity then passes those extras unchanged to a QuotesFromScannerFragment, and pressing
 * back reports RESULT_OK to the caller.
 */
package atws.activity.quotes;

import alerts.ScannerDescription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.prompt.ContractSpec;
import app.core.AppLog;
import data.quote.Quote;

import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.shared.activity.contracts.ContractSelectedParcelable;

import java.util.List;

public class QuotesFromScannerActivity extends QuotesSearchActivity {

    /**
     * Returns null when the context is null or the scanner has no contracts, so callers must check
     * the result before starting it.
     */
    public static Intent createStartIntent(Context context, ScannerDescription scanner, boolean collapseActivityStack) {
        final List<ContractSpec> contracts = scanner.getItems();
        if (context != null && contracts != null && contracts.size() > 0) {

            final Intent intent = new Intent(context, QuotesFromScannerActivity.class);
            final ContractSelectedParcelable[] contracts1 = new ContractSelectedParcelable[contracts.size()];
            for (int i = 0; i < contracts1.length; i++) {
                ContractSpec contractSpec = contracts.get(i);
                contracts1[i] = new ContractSelectedParcelable(new Quote(contractSpec));
            }

            intent.putExtra("atws.quotes.contracts", contracts1);
            // The page name extra is added only when the label passes AppLog.isNotNull; the
            // fragment reads it back as the scanner name.
            if (AppLog.isNotNull(scanner.getLabel())) {
                intent.putExtra("atws.quotes.pageName", scanner.getLabel());
            }

            intent.putExtra("atws.activity.QuotesFromScannerActivity.scannerId", scanner.getCode());
            // The read-only extra carries scanner.isEnabled(); QuotesFromScannerFragment reads it
            // back under the same key when opening quotes.
            intent.putExtra("atws.activity.QuotesFromScannerActivity.scannerReadOnly", scanner.isEnabled());

            intent.putExtra("atws.activity.transparent", true);

            // The collapse flag is written only when requested, so its absence reads as false.
            if (collapseActivityStack) {
                intent.putExtra("atws.intent.collapse.stack.on.done", true);
            }
            return intent;
        } else {
            return null;
        }
    }

    @Override
    protected ActivityHost createFragment() {
        final QuotesFromScannerFragment fragment = new QuotesFromScannerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // The result is set before delegating, so it is already in place when the base back
        // handling runs.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_privacy_back;
    }
}
