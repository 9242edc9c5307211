/*
 * Runs a scanner for the current scanner page and feeds the resulting contracts into its
 * QuotesSubscription. The constructor requests the stored scanner settings. When they are loaded,
 * the instruments JSON in the page label is parsed into a profile, any previous scanner request is
 * cancelled and a new one is started. Results, and empty lists on failure, go through
 * publishQuotes on the app thread. That method syncs rows only while the current page still has
 * this scanner's id. unsubscribe cancels the request and clears the cached JSON, so a later load
 * starts the scanner again.
 */
package atws.activity.quotes;

import alerts.ScannerItemsListener;
import alerts.ScannerProfile;
import alerts.SettingsStore;

import app.control.Control;
import app.prompt.ContractSpec;

import app.core.AppLog;

import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.activity.scanner.ScannerManager;
import atws.shared.util.UiUtils;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs the scanner of the current scanner page and publishes its result to the quotes page.
 */
public class QuotesScannerModel {

    private final String scannerId;
    private String scannerRequestId;
    /**
     * The last JSON used to start a scanner; an identical JSON on the next load starts nothing.
     */
    private String lastInstrumentsJson;
    private final QuotesSubscription quotesPage;

    /**
     * Creates the scanner request from the instruments of the current page once they are available.
     */
    private final SettingsStore.Callback instrumentsListener = new SettingsStore.Callback() {
        @Override
        public void onFailed(String errorMsg) {
            AppLog.logAlert("QuotesScannerModel.error:" + errorMsg);
            UiUtils.runOnAppThread(new Runnable() {
                @Override
                public void run() {
                    // A failed load clears the page's scanner rows through an empty result.
                    publishQuotes(Collections.<ContractSpec>emptyList());
                }
            });
        }

        @Override
        public void onDone() {
            QuotesPageTracker pageTracker = quotesPage.getSubscriptionRequest();
            final QuotePage page = pageTracker.getCurrentPage();
            // Ignores a load that completes after the user switched to another page.
            if (!AppLog.isSameValue(page.getQuoteId(), scannerId)) {
                AppLog.logAlert("QuotesScannerModel.onScannerInstruments: current page has been already changed");
                return;
            }
            String scannerInstrumentsJson = page.getLabel();
            if (AppLog.isSameValue(scannerInstrumentsJson, lastInstrumentsJson)) {
                return;
            }
            lastInstrumentsJson = scannerInstrumentsJson;
            ScannerProfile scannerProfile = null;
            // Parse failures are logged and leave the profile null, so no scanner starts; the JSON
            // is still cached, and the same text will not be retried.
            try {
                scannerProfile = ScannerProfile.fromJson(page.getName(), new JSONObject(lastInstrumentsJson));
            } catch (Exception e) {
                AppLog.logError("QuotesScannerModel.onScannerInstruments", e);
            }
            if (scannerProfile != null) {
                quotesPage.reloadIfPending();
                // cancel the previous scanner request before starting a new one
                Control.getInstance().sendFixMessageRequest(scannerRequestId);
                // The id is kept so the next load or unsubscribe can cancel this request.
                scannerRequestId = Control.getInstance().startScanner(scannerProfile, quotesListener);
            }
        }
    };

    /**
     *  Publishes the scanner results to the UI.
     */
    private final ScannerItemsListener quotesListener = new ScannerItemsListener() {

        @Override
        public void onSymbols(String[] symbols) {
            // Symbol-only results carry no contracts, so the page is cleared.
            publishQuotes(Collections.<ContractSpec>emptyList());
        }

        @Override
        public void onItems(List<ContractSpec> contracts) {
            publishQuotes(contracts);
        }
    };

    public QuotesScannerModel(QuotesSubscription quotesPage) {
        QuotePage curPage = quotesPage.getSubscriptionRequest().getCurrentPage();
        // For non-scanner pages both fields stay null and nothing is subscribed.
        if (curPage.isScanner()) {
            this.quotesPage = quotesPage;
            scannerId = quotesPage.getSubscriptionRequest().getCurrentPage().getQuoteId();
            subscribe();
        } else {
            scannerId = null;
            this.quotesPage = null;
            AppLog.logAlert("QuotesScannerModel: incorrect page type=" + curPage.getType());
        }
    }

    public String getScannerId() {
        return scannerId;
    }

    void subscribe() {
        ScannerManager.getInstance().requestLoad(instrumentsListener);
    }

    void unsubscribe() {
        Control.getInstance().sendFixMessageRequest(scannerRequestId);
        // Clearing the cache lets the next load restart the scanner even when the instruments JSON
        // is unchanged.
        clearInstrumentsCache();
    }

    void clearInstrumentsCache() {
        lastInstrumentsJson = null;
    }

    public void publishQuotes(List<ContractSpec> contracts) {
        UiUtils.runOnAppThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the app thread at delivery time, because the page may change between
                // the request and its result.
                String pageId = quotesPage.getSubscriptionRequest().getCurrentPage().getQuoteId();
                if (AppLog.isSameValue(pageId, scannerId)) {
                    quotesPage.syncScannerRows(contracts);
                } else {
                    AppLog.debug(String.format("QuotesScannerModel.onScannerQuotesInUI: skipped update since Scanner was requested for ID=%s, current ID=%s",
                            scannerId, pageId));
                }
            }
        });
    }
}
