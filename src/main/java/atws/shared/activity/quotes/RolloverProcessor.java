/*
 * Applies contract rollover messages to the watchlist quote pages. onRollover posts processing to
 * the top activity's view when that activity is a QuotesProvider, and otherwise to the platform
 * without a provider. processRollover takes the page tracker from the cached controller, or loads
 * a new one from settings, and then, by subtype, inserts the new contract's quote after the old
 * one, removes the old one and updates quantities. After a change it refreshes the shown page and
 * marks the controller subscribed, and in all cases it ends with saveIfChanged. showPrompt and
 * process show the pending prompt, dismissing any that are permanently suppressed.
 */
package atws.shared.activity.quotes;

import android.app.Activity;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.DialogFactory;
import atws.shared.connection.Providers;
import atws.shared.dialogs.AbstractSuppressibleDialog;
import atws.shared.ui.table.RowMatcher;
import app.core.AppLog;
import app.control.Control;
import app.control.ContractRecord;
import dispatch.PromptDispatcher;
import dispatch.RolloverHandler;
import app.prompt.ContractSpec;
import app.prompt.PromptRequest;
import message.RolloverMessage;
import data.quote.Quote;

public class RolloverProcessor implements RolloverHandler {

    /**
     * Shared by all instances and flipped by toggleFlag; here it only chooses the processing
     * delay.
     */
    private static boolean toggleState = false;

    public static boolean toggleFlag() {
        toggleState = !toggleState;
        return toggleState;
    }
    
    @Override
    public void onRollover(final RolloverMessage message) {
        AppLog.info("Got Roll message: " + message);
        final Activity topActivity = DialogFactory.getCurrentActivity();
        AppLog.info(" topMostActivity: " + topActivity);
        // when the top activity is not a QuotesProvider the rollover is processed without one
        if (topActivity != null && topActivity instanceof QuotesProvider) {
            // postDelayed takes milliseconds: 10000 when the flag is set, and 0 otherwise, which
            // still defers the work to the view's UI queue.
            int delay = toggleState ? 10000 : 0;
            topActivity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    processRollover(message, (QuotesProvider) topActivity);
                }
            }, delay);
        } else {
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    // Without a provider, processRollover skips refreshing the page and requesting
                    // the account summary.
                    processRollover(message, (QuotesProvider) null);
                }
            });
        }
    }

    protected static void processRollover(RolloverMessage message, QuotesProvider provider) {
        String subType = message.getSubType();
        AppLog.logWithFlag(" RolloverProcessor.processInt() subType=" + subType + ", activity=" + provider, true);

        QuotesController quotesController = Providers.getActivityProvider().getCacheProvider();
        AppLog.info("  subscription=" + quotesController);
        // A tracker created here reaches storage only through the saveIfChanged call at the end.
        QuotesPageTracker subscription = quotesController != null ? quotesController.getSubscriptionRequest() : new QuotesPageTracker();

        boolean changed = false;
        if (AppLog.areEqual(subType, "R")) {
            // The non-short-circuit | makes the removal run even when adding already reported a
            // change.
            changed = addRolloverQuotes(message, subscription, quotesController) |
                      removeQuote2(message.getOldConIdEx(), subscription, quotesController);
        } else if (AppLog.areEqual(subType, "A")) {
            // Quantity updates mark pages changed for saving but do not set changed; only the
            // insertion decides that.
            applyRolloverUpdates(message, provider, subscription);
            changed = addRolloverQuotes(message, subscription, quotesController);

        } else if (AppLog.areEqual(subType, "D")) {
            // Any other subtype changes nothing, though saving still runs below.
            changed = removeQuote2(message.getOldConIdEx(), subscription, quotesController);
        }
        // The account summary is requested only when a provider exists and the controller reports
        // itself subscribed after being marked.
        if (changed) {
            if (changed && provider != null) {
                reloadCurrentPage(provider, subscription);
            }
            if (quotesController != null) {
                quotesController.setSubscribed2(true);
                if (provider != null && quotesController.isSubscribed()) {
                    Control.instance().requestAccountSummary();
                }
            }
        }
        // Writes pages only if something is dirty or pending, but the current index is stored on
        // every call.
        subscription.saveIfChanged();
    }

    /**
     * The old contract's quote gets the new quantity on every watchlist page. The live record gets
     * it too: it is taken from the provider's matching row, or else from Control.requestContract.
     * A null quantity leaves everything unchanged, and the tracker passed in is returned.
     */
    protected static QuotesPageTracker applyRolloverUpdates(RolloverMessage message, QuotesProvider activity, QuotesPageTracker subscription) {
        String oldConIdEx = message.getOldConIdEx();
        Integer newQuantity = message.getQuantity();
        for (QuotePage quotePage : subscription.getPages()) {
            if (quotePage.isWatchlist()) {
                Quote quote = findQuoteByConId(quotePage, oldConIdEx);
                if (quote != null && newQuantity != null) {
                    quote.setQuantity(newQuantity);
                    quotePage.markChanged();
                }
            }
        }
        if (newQuantity != null) {
            ContractRecord record = null;
            QuotesController quotesController = activity != null ? activity.quotesSubscription() : null;
            if (quotesController != null) {
                QuotesTableRow quotesTableRow = findRowByConId(quotesController, oldConIdEx);
                if (quotesTableRow != null) {
                    record = (ContractRecord) quotesTableRow.getQuote();
                }
            }
            if (record == null) {
                record = Control.instance().requestContract(oldConIdEx);
            }
            record.setQuantity(newQuantity);
        }
        return subscription;
    }

    private static boolean addRolloverQuotes(RolloverMessage message, QuotesPageTracker subscription, QuotesController quotesController) {
        return addQuotesToPages2(message, subscription, quotesController);
    }

    protected static void reloadCurrentPage(QuotesProvider activity, QuotesPageTracker subscription) {
        QuotePage currentPage = subscription.getCurrentPage();
        for (QuotePageHolder pageHolder: activity.getIQuotesAdapters()) {
            if (pageHolder.getQuotePage().equals(currentPage)) {
                QuotesTableRow.logError("RolloverProcessor.reloadCurrentUiPage->reloadCurrentPage:" + currentPage);
                pageHolder.refresh();
                break;
            }
        }
    }

    /**
     * |= makes every watchlist page get the insertion, not only the first that changes.
     */
    private static boolean addQuotesToPages2(RolloverMessage message, QuotesPageTracker subscription, QuotesController quotesController) {
        AppLog.info("  addQuotesToPages() currPage=" + subscription.getCurrentPage());
        boolean changed = false;
        for (QuotePage quotePage : subscription.getPages()) {
            if (quotePage.isWatchlist()) {
                changed |= addRollQuoteToPage2(message, quotePage);
            }
        }
        return changed;
    }

    /**
     * Inserts only when the page holds the old contract and not yet the new one, so a repeated
     * message adds nothing. With the old quote at index 2, the new one goes to index 3.
     */
    protected static boolean addRollQuoteToPage2(RolloverMessage message, QuotePage page) {
        String oldConId = message.getOldConIdEx();
        String newConId = message.getNewConIdEx();
        AppLog.info("  addRollQuoteToPage(" + newConId);
        boolean rc;
        int oldIndex = findQuoteIndexByConId(page, oldConId);
        if (oldIndex != -1 && findQuoteIndexByConId(page, newConId) == -1) { // check for existing conId
            Quote q = buildQuote(message);
            AppLog.info("   insertQuote to page " + page);
            page.addRowAt(q, oldIndex + 1);
            rc = true;
        } else {
            rc = false;
        }
        return rc;
    }

    /**
     * The contract is built from the new conidex alone. Rank and currency come from the message,
     * and the quantity is set only when the message carries a new one.
     */
    protected static Quote buildQuote(RolloverMessage message) {
        String replaceWithConId = message.getNewConIdEx();
        Quote q = new Quote(new ContractSpec(replaceWithConId));
        q.setRank(message.getRank());
        q.setCurrency(message.getCurrency());
        Integer quantity = message.getNewQuantity();
        if (quantity != null) {
            q.setQuantity(quantity);
        }
        return q;
    }

    /**
     * An empty conidex is reported and yields false. Otherwise the quote is removed from all
     * watchlist pages, and the result tells whether any row was removed.
     */
    private static boolean removeQuote2(String conIdEx, QuotesPageTracker subscription, QuotesController controller) {
        if (AppLog.isEmpty(conIdEx)) {
            AppLog.logAlert("Attempt to remove null ConIdEx");
            return false;
        }
        AppLog.info("  removeQuote(" + conIdEx + ")");
        boolean found = removeQuoteFromPages2(conIdEx, subscription, controller);
        if (!found) {
            AppLog.debug("not found conidex (" + conIdEx + ") to remove on current page: " + subscription.getCurrentPage());
        }
        return found;
    }

    /**
     * On each watchlist page only the first quote with that conidex is removed, and changed is set
     * only when removeRow reports success.
     */
    private static boolean removeQuoteFromPages2(String conidexOld, QuotesPageTracker subscription, QuotesController controller) {
        if (AppLog.isEmpty(conidexOld)) {
            AppLog.logAlert("Remove conIdEx is Null");
            return false;
        }
        AppLog.info("   removeQuoteFromPages(conidexOld=" + conidexOld + ") currPage=" + subscription.getCurrentPage());
        boolean changed = false;
        for (QuotePage quotePage : subscription.getPages()) {
            if (quotePage.isWatchlist()) {
                Quote oldQuote = findQuoteByConId(quotePage, conidexOld);
                if (oldQuote != null && quotePage.removeRow(oldQuote)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Matches a conidex against the spec string of each row's contract and returns the first
     * match.
     */
    private static Quote findQuoteByConId(QuotePage page, final String conidexOld) {
        for (final Quote quote : page.getRows()) {
            if (conidexOld.equals(quote.getContract().getSpecString())) {
                return quote;
            }
        }
        return null;
    }

    /**
     * Same match as findQuoteByConId, but returns the position used for insertion, or -1.
     */
    private static int findQuoteIndexByConId(QuotePage page, final String conidexOld) {
        return page.indexOfRowMatching(new RowMatcher<Quote>() {
            @Override
            public boolean matches(Quote item) {
                return conidexOld.equals(item.getContract().getSpecString());
            }
        });
    }

    /**
     * Rows with no source, such as the placeholder row, are skipped.
     */
    private static QuotesTableRow findRowByConId(QuotesController quotesController, String conidexOld) {
        for (QuotesTableRow item : quotesController.getQuoteRows()) {
            Quote quote = item.getSource();
            if (quote != null && conidexOld.equals(quote.getContract().getSpecString())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Nothing happens without a current activity; otherwise the prompt is shown through
     * runOnUiThread, because showDialog is an Activity UI call.
     */
    @Override
    public void showPrompt() {
        final Activity activity = DialogFactory.getCurrentActivity();
        AppLog.info("RolloverProcessor.showPrompt() activity=" + activity);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRolloverPrompt(activity);
                }
            });
        }
    }

    /**
     * Shows the roll prompt that waits, if any, on the activity that was just bound.
     */
    public static void process(Activity activity) {
        showRolloverPrompt(activity);
    }

    /**
     * A prompt whose message id is permanently suppressed is dismissed, and the method recurses to
     * the next prompt. A run of suppressed prompts is cleared this way until one can be shown or
     * none is left. A shown prompt goes through the activity's managed dialog with the fixed id.
     */
    public static void showRolloverPrompt(Activity activity) {
        PromptRequest prompt = PromptDispatcher.getInstance().getCurrentPrompt(); 
        AppLog.info("RolloverProcessor.showIfMore() prompt=" + prompt);
        if (prompt != null) {
            String messageId = prompt.getMessageId();
            if (AppLog.isNotEmpty(messageId) && AbstractSuppressibleDialog.isPermanentlySuppressedKey(messageId)) {
                AppLog.info(" already suppressed (messageId=" + messageId + ") -> don't show");
                PromptDispatcher.getInstance().dismissCurrentPrompt();
                showRolloverPrompt(activity);
            } else {
                activity.showDialog(60);
            }
        }
    }
}
