/*
 * Contract of the order entry screen, combining view lookup and host access. It covers applying
 * outside data (quote, preset, template, alert update), building the order, the form lifecycle of
 * reset, refresh, validate and submit, quote listeners, preview, edit mode and locking.
 */
package atws.shared.activity.orderparam;

import messages.InvalidDataException;

import account.Account;
import alerts2.AlertInfo;
import atws.shared.recordupdate.RecordListener;
import app.control.ContractRecord;
import app.order.ContractDetails;
import app.order.OrderChangeType;
import app.order.OrderRulesResponse;
import atws.shared.activity.orderparam.OrderEntryDataHolder.TifConflictHolder;
import af.preview.OrderPreviewRequest;

/**
 * Order entry view
 */
public interface OrderEntryView extends ViewHost, ViewFinder {
    void applyQuote(OrderChangeType change);

    void applyPreset(OrderPreviewRequest.Response preset);

    void applyTemplate(TifConflictHolder template);

    void applyUpdate(AlertInfo update);

    /**
     * Builds the order details from the form; building can fail with InvalidDataException.
     */
    ContractDetails buildOrder(boolean validate) throws InvalidDataException;

    void reset();

    void setPrice(Double price);

    void setPageIndex(int position);

    void setOrderId(Long orderId);

    /**
     * Redeclared from ViewHost, so one implementation serves both interfaces.
     */
    @Override
    void setListener(Account orderParams);

    void setSymbol(String symbol);

    RecordListener getBidQuote();

    void addListener(Account orderParams);

    void setAccount(String id);

    void setReadOnly(boolean active);

    RecordListener getAskQuote();

    RecordListener getLastQuote();

    void refreshForm();

    void submitOrder();

    void resetForm();

    void validateForm();

    char getSide();

    String getSymbol();

    ContractRecord getOrderData();

    ContractRecord getOrigOrderData();

    void clearErrors();

    OrderRulesResponse getOrderRecord();

    Account getDialogTarget();

    void startEdit();

    void stopEdit();

    void showPreview();

    void hidePreview();

    boolean isEditable();

    void toggleAdvanced();

    boolean isValid();

    void lock();

    void unlock();

    void setPriceAndSide(OrderRulesResponse bookData, char sideByPrice);
}
