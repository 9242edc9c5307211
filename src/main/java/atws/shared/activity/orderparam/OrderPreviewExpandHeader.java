/*
 * Expandable preview panel that shows a looping "loading" ellipsis while a preview is pending,
 * then fills amount, commission, total, equity, initial margin and maintenance rows plus an
 * allocation table from the response. Expanding starts the animation, locks the panel and clears
 * form errors. updateOrderPreview unlocks and stops the animation, then handles the response in
 * one of three ways. It drops a response that arrives after collapse, collapses on an error
 * response, and otherwise renders the values. Collapsing blanks every row through
 * updateOrderPreview(null) and hides the root view. The animation keeps itself going: each cycle
 * ends in animationListener, which advances the dots while expanded and stops them otherwise.
 */
package atws.shared.activity.orderparam;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import account.Account;
import account.AllocationDataHolder;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.OrderEntryHeaderPanel;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.Resettable;
import app.prompt.ContractDetails;
import app.control.Control;
import app.core.AppLog;
import af.preview.OrderPreviewRequest;

import java.util.List;

/**
 * Expandable panel letting the user preview the order's amounts, margins and allocations.
 */
public class OrderPreviewExpandHeader extends OrderEntryHeaderPanel implements Resettable {

    private final OrderEntryView activity;
    /**
     * True only when the last response seen was non-null, ok and free of errors; a null update
     * resets it to false.
     */
    private boolean previewEmpty = false;

    private final TextView amountValue;
    private final TextView commissionLabel;
    private final TextView commissionValue;
    private final TextView totalValue;
    private final TextView equityPostTrade;
    private final TextView initMarginPostTrade;
    private final TextView maintenancePostTrade;
    private final TextView equityChange;
    private final TextView initMarginChange;
    private final TextView maintenanceChange;
    private final TextView equityCurrent;
    private final TextView initMarginCurrent;
    private final TextView maintenanceCurrent;
    
    private final View allocationContainer; 
    private final ViewGroup allocationIdPanel;
    private final ViewGroup allocationDesiredPanel;
    private final ViewGroup allocationActualPanel;

    private final View allocationFocusRequester;
    private final TextView headerLabel2;
    private final View previewPanelContainer;
    private final View placeholder;
    /**
     * Kept so the placeholder can be tinted with it while expanded; stays 0 until
     * setPreviewBackgroundColor is called.
     */
    private int backgroundColor;
    private final View loadingContainer;
    private final TextView loadingLabel;
    private final TextView loadingEllipsis;
    /**
     * Number of dots shown in the ellipsis, cycling 1, 2, 3, 1.
     */
    public int dotCount;
    /**
     * Non-null only while the loading animation runs; stopLoadingAnimation treats null as "not
     * running".
     */
    private AlphaAnimation fadeAnimation;
    private final View messagesPanel;


    TextView getAmountValue() {
        return amountValue;
    }

    boolean isPreviewEmpty() {
        return previewEmpty;
    }

    final private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Each finished cycle either starts the next one or, once the panel has collapsed,
            // tears the animation down.
            if (isExpanded()) {
                advanceLoadingDots();
            } else {
                stopLoadingAnimation();
            }
        }
    };
    
    public OrderPreviewExpandHeader(OrderEntryView activity) {
        super(activity.findViewById(R.id.preview_panel_full_container),
                R.id.preview_panel_content, R.id.hidden_focus_requester, AppResources.getString(R.string.PREVIEW), false);
        
        this.activity = activity;
        View view = getRootView();

        amountValue = (TextView) view.findViewById(R.id.amount_value_id);
        commissionLabel = (TextView) view.findViewById(R.id.commission_label_id);
        commissionValue = (TextView) view.findViewById(R.id.commission_value_id);
        totalValue = (TextView) view.findViewById(R.id.total_value_id);
        equityPostTrade = (TextView) view.findViewById(R.id.equity_post_trade_id);
        initMarginPostTrade = (TextView) view.findViewById(R.id.init_margin_post_trade_id);
        maintenancePostTrade = (TextView) view.findViewById(R.id.maintenance_post_trade_id);

        equityChange = (TextView) view.findViewById(R.id.equity_change_id);
        initMarginChange = (TextView) view.findViewById(R.id.init_margin_change_id);
        maintenanceChange = (TextView) view.findViewById(R.id.maintenance_change_id);

        equityCurrent = (TextView) view.findViewById(R.id.equity_current_id);
        initMarginCurrent = (TextView) view.findViewById(R.id.init_margin_current_id);
        maintenanceCurrent = (TextView) view.findViewById(R.id.maintenance_current_id);
        
        allocationContainer = view.findViewById(R.id.allocation_container);
        allocationIdPanel = (ViewGroup) view.findViewById(R.id.allocation_id_panel);
        allocationDesiredPanel = (ViewGroup) view.findViewById(R.id.allocation_desired_panel);
        allocationActualPanel = (ViewGroup) view.findViewById(R.id.allocation_actual_panel);
        
        allocationFocusRequester = view.findViewById(R.id.allocation_focus_requester);

        loadingLabel = (TextView) view.findViewById(R.id.loading_label_id);
        loadingEllipsis = (TextView) view.findViewById(R.id.loading_label_elipsis_id);
        loadingContainer = view.findViewById(R.id.loading_container_id);
        messagesPanel = view.findViewById(R.id.messages_panel_container_id);

        messagesPanel.setVisibility(View.GONE);
        allocationContainer.setVisibility(View.GONE);
        // Blanks every value row; it must come after the lookups above, because it writes to those
        // views and reads the order data through activity.
        updateOrderPreview(null);
        headerLabel2 = (TextView) view.findViewById(R.id.header_label);

        previewPanelContainer = view.findViewById(R.id.preview_panel_container);

        placeholder = activity.findViewById(R.id.placeholder);
        // The panel starts hidden; setExpanded is what shows and hides it.
        getRootView().setVisibility(View.GONE);
    }

    /**
     * Updates expanded panel visibility.
     *
     * @param expand if true then panel will be displayed.
     */
    @Override
    public void setExpanded(boolean expand) {
        if (Control.isAuthenticating()) {
            AppLog.logWithFlag(String.format("OrderPreviewExpandHeader %s Preview sub-panel.", expand ? "expanding" : "collapsing"), true);
        }
        super.setExpanded(expand);
        if (expand) {
            startLoadingAnimation();
            // The panel stays locked while a preview is pending; updateOrderPreview and
            // stopLoadingAnimation unlock it.
            setLocked(true);
            activity.clearErrors();
        } else {
            setLocked(false);
            stopLoadingAnimation();

            // Collapsing wipes the old preview so a later expand never shows stale figures.
            if (amountValue != null) {
                updateOrderPreview(null);
                messagesPanel.setVisibility(View.GONE);
            }
        }
        
        if (placeholder != null) {
            // While expanded the placeholder takes the colour stored by setPreviewBackgroundColor;
            // otherwise it goes back to transparent black.
            placeholder.setBackgroundColor(expand ? backgroundColor : AppResources.getColor(R.color.transparent_black));
        }

        getRootView().setVisibility(expand ? View.VISIBLE : View.GONE);
    }
    
    public void setPreviewBackgroundColor(int color) {
        backgroundColor = color;
        previewPanelContainer.setBackgroundColor(color);
    }

    public void setHeaderTextColor(int color) {
        headerLabel2.setTextColor(color);
    }

    public void updateOrderPreview(final OrderPreviewRequest.Response data) {
        setLocked(false);
        stopLoadingAnimation();
        // This is computed before the collapsed check, so even a response that is then ignored
        // updates the flag.
        previewEmpty = data != null && data.isOk() && data.getErrors().isEmpty();
        
        // A late response for an already collapsed panel is dropped, but a null update still runs
        // through to blank the rows.
        if (data != null && !isExpanded()) {
            if (Control.isAuthenticating()) {
                AppLog.logWithFlag(String.format("OrderPreviewExpandHeader ignored %s since already collapsed.", data), true);
            }
            return;
        }

        if (Control.isAuthenticating()) {
            AppLog.logWithFlag("OrderPreviewExpandHeader received response " + data, true);
        }

        // Only collapse when error
        if (data != null && (!data.isOk() || !data.getErrors().isEmpty())) {
            setExpanded(false);
            activity.refreshForm();
            return;
        }

        if (data != null) {
            activity.refreshForm();
        }

        // The lists are positional: amounts holds amount, commission and total, while equities,
        // margins and maintenances each hold current, change and post-trade. Any missing position
        // shows as "", so an amounts list of size 2 leaves total blank.
        List<String> amounts = data != null ? data.getAmounts() : null;
        String amount = (amounts != null && amounts.size() > 0) ? amounts.get(0) : "";
        amountValue.setText(amount);

        String commission = (amounts != null && amounts.size() > 1) ? amounts.get(1) : "";
        ContractDetails aContractDetails = activity.getOrderData().getContractDetails();
        // The label reads as an estimated regulatory fee when the contract details report one, and
        // as an estimated commission otherwise.
        commissionLabel.setText(aContractDetails != null && aContractDetails.hasRegulatoryFee() ? R.string.REGULATORY_FEE_ESTIMATED : R.string.COMMISSION_ESTIMATED);
        commissionValue.setText(commission);

        String total = (amounts != null && amounts.size() > 2) ? amounts.get(2) : "";
        totalValue.setText(total);

        List<String> equities = data != null ? data.getEquities() : null;
        String equCurr = (equities != null && equities.size() > 0) ? equities.get(0) : "";
        String equChange = (equities != null && equities.size() > 1) ? equities.get(1) : "";
        String equPost = (equities != null && equities.size() > 2) ? equities.get(2) : "";
        
        equityCurrent.setText(equCurr);
        equityChange.setText(equChange);
        equityPostTrade.setText(equPost);
        
        List<String> margins = data != null ? data.getMargins() : null; 
        String initCurr = (margins != null && margins.size() > 0) ? margins.get(0) : "";
        String initChange = (margins != null && margins.size() > 1) ? margins.get(1) : "";
        String initPost = (margins != null && margins.size() > 2) ? margins.get(2) : "";
        
        initMarginCurrent.setText(initCurr);
        initMarginChange.setText(initChange);
        initMarginPostTrade.setText(initPost);

        List<String> maintenances = data != null ? data.getMaintenances() : null; 
        String maintCurr = (maintenances != null && maintenances.size() > 0) ? maintenances.get(0) : "";
        String maintChange = (maintenances != null && maintenances.size() > 1) ? maintenances.get(1) : "";
        String maintPost = (maintenances != null && maintenances.size() > 2) ? maintenances.get(2) : "";
        
        maintenanceCurrent.setText(maintCurr);
        maintenanceChange.setText(maintChange);
        maintenancePostTrade.setText(maintPost);
        
        List<String> legIds = data != null ? data.getLegIds() : null;
        
        // A non-empty legIds implies data is non-null, so the getLegNames and getLegDetails calls
        // below are reached only with a response.
        if (AppLog.isEmptyList(legIds)) {
            allocationContainer.setVisibility(View.GONE);
        } else {
            allocationContainer.setVisibility(View.VISIBLE);
            
            // Old rows are removed first so repeated responses do not stack rows.
            allocationIdPanel.removeAllViews();
            allocationDesiredPanel.removeAllViews();
            allocationActualPanel.removeAllViews();
            
            LayoutInflater li = LayoutInflater.from(activity.getActivity());
            
            for (String tagValue : legIds) {
                View accountIdRow = li.inflate(R.layout.order_entry_preview_value_first_column_text, null);
                final TextView accountId = (TextView) accountIdRow.findViewById(R.id.text); 
                allocationIdPanel.addView(accountIdRow);
                
                // The tag is matched to an allocation by key or name; if nothing matches, the raw
                // tag is shown and an alert is logged.
                Account account = AllocationDataHolder.findAllocationByKeyOrName(tagValue);
                if (account != null) {
                    accountId.setText(account.getDisplayLabel());
                    if (accountId instanceof PrivacyModeTextView) {
                        PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) accountId, account);
                    }
                } else {
                    AppLog.logAlert("OrderPreviewExpandHeader.updateOderPreviewData: failed to find allocation by ID=" + tagValue);
                    accountId.setText(tagValue);
                }
            }
            
            // The three columns are filled independently, so rows line up only when the id, name
            // and detail lists have the same length.
            for (String tagValue : data.getLegNames()) {
                View nameRow = li.inflate(R.layout.order_entry_preview_value_text, null);
                final TextView accountName = (TextView) nameRow.findViewById(R.id.text);  
                allocationDesiredPanel.addView(nameRow);
                accountName.setText(tagValue);
            }

            for (String tagValue : data.getLegDetails()) {
                View valueRow = li.inflate(R.layout.order_entry_preview_value_text, null);
                final TextView accountValue = (TextView) valueRow.findViewById(R.id.text); 
                allocationActualPanel.addView(valueRow);
                accountValue.setText(tagValue);
            }
            
            // Posting defers form validation until after the newly added rows have been processed
            // on the UI queue.
            allocationFocusRequester.post(new Runnable() {
                @Override
                public void run() {
                    activity.validateForm();
                }
            });                    
        }
    }

    private void stopLoadingAnimation() {
        if (fadeAnimation == null) {
            return;
        }
        // The listener is detached before cancelling so the end callback cannot advance the dots
        // and restart the loop.
        fadeAnimation.setAnimationListener(null);
        loadingContainer.setVisibility(View.GONE);
        fadeAnimation.cancel();
        loadingLabel.clearAnimation();
        fadeAnimation = null;
        setLocked(false);
    }

    private void startLoadingAnimation() {
        // The overlay is sized to the preview container's height after the next layout pass, and
        // only when it was not already showing.
        if (loadingContainer.getVisibility() != View.VISIBLE) {
            previewPanelContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadingContainer.getLayoutParams().height = previewPanelContainer.getHeight();
                }
            });
        }
        loadingContainer.setVisibility(View.VISIBLE);
        // Alpha goes from 1 to 1, so nothing visibly fades; the 200 ms animation only serves as a
        // timer that triggers the next dot step.
        fadeAnimation = new AlphaAnimation(1, 1);
        fadeAnimation.setDuration(200);
        fadeAnimation.setAnimationListener(animationListener);
        advanceLoadingDots();
    }

    private void advanceLoadingDots() {
        // Wraps after three, e.g. 3 becomes 4 and is reset to 1, giving "." next.
        dotCount++;
        if (dotCount > 3) {
            dotCount = 1;
        }
        String text = "";
        for (int i = 0; i < dotCount; i++) {
            text += ".";
        }
        loadingEllipsis.setText(text);
        loadingLabel.startAnimation(fadeAnimation);
    }

    @Override
    public void unsubscribe() {
        // Unsubscribing only stops the loading animation; the shown values are left as they are.
        stopLoadingAnimation();
    }
}
