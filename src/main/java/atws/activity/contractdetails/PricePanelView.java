/*
 * Binds a market-data contract record onto a price panel, writing the last price, change,
 * high/low, bid/ask with sizes and exchanges, yields, snapshot controls and bond-report links into
 * paired S and T views. The superclass hands records to bindRecord, which stores the record and
 * delegates. The overridden bindPrimary and bindState hooks then fill the price and state areas,
 * and the set*Text overrides mirror each text into both view variants. A global layout listener
 * rechecks overlaps after every layout pass, hiding labels and retagging prices. A nested
 * animation fades the bid/ask colours while a snapshot refresh runs, and its callback re-enables
 * the snapshot controls.
 */
package atws.activity.contractdetails;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.support.design.widget.AppBarLayout;
import android.support.v4.graphics.ColorUtils;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppLog;
import app.core.NumberFormats;
import app.core.PrefixedLogger;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.R;
import atws.shared.activity.options.BboExchangesDialog;
import atws.shared.connection.Providers;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.localization.AppResources;
import atws.shared.ui.RecordBinder;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.SnapshotProgressAnimation;
import atws.shared.ui.table.TableText;
import atws.shared.util.UiUtils;

import java.util.Arrays;

import app.control.Control;
import app.control.ContractRecord;
import app.control.MktDataAvailability;
import app.control.SessionManager;

import app.prompt.ContractInfo;
import app.prompt.SecType;
import fields.FieldIds;

public class PricePanelView extends RecordBinder {

    /**
     * The prefix includes this instance's toString so log lines from several panels can be told
     * apart.
     */
    private final PrefixedLogger log = new PrefixedLogger("PricePanelViewModel " + this + ":");

    private final Activity activity;
    private final View view;
    private final TextView priceS;
    private final TextView priceT;
    private final TextView priceTypeS;
    private final TextView priceTypeForBondS;
    private final TextView changeS;
    private final TextView changeT;
    private final TextView changePercentS;
    private final TextView changePercentT;
    private final View highLowPanel;
    private final TextView highPriceS;
    private final TextView lowPriceS;
    private final TextView bidPriceS;
    private final TextView bidPriceT;
    private final TextView bidVolumeS;
    private final TextView bidVolumeT;
    private final View bidXS;
    private final View bidXT;
    private final View bidLabelS;
    private final TextView askPriceS;
    private final TextView askPriceT;
    private final TextView askVolumeS;
    private final TextView askVolumeT;
    private final View askXS;
    private final View askXT;
    private final View askLabelS;
    private final ViewGroup lastYieldContainer;
    private final TextView lastYieldValue;
    private final ViewGroup askYieldContainer;
    private final TextView askYieldValue;
    private final View askYieldLabel;
    private final ViewGroup bidYieldContainer;
    private final TextView bidYieldValue;
    private final View bidYieldLabel;
    /**
     * Groups every bid/ask-related view, including the background views and yield containers, so
     * that setBidAskVisibility can show or hide them all together.
     */
    private View[] bidAskViews;
    private final ViewGroup lastExchangeContainer;
    private final TextView lastExchange;
    private final TextView lastX;
    private final TextView lastSize;
    private final ViewGroup bidExchangeContainer;
    private final TextView bidExchange;
    private final ViewGroup askExchangeContainer;
    private final TextView askExchange;
    private final TextView descriptionS;
    private final View infoIconS;
    private final View snapshotExchangesContainer;
    private final TextView exchangeText;
    private final TextView timeText;
    private final TextView snapshotLabelS;
    private final View snapshotIconS;
    private final View snapshotIconT;
    private final View detailsIconS;
    private final View detailsIconT;
    private final View[] snapshotViews;
    private final View snapshotRefreshText;
    private final View snapshotRefreshIconS;
    private final TextView bondReportLabelS;
    private final View bondReportIconS;
    private final View bondReportIconT;
    private final View iconPlaceholderT;
    private final View searchIcon;
    /**
     * Fallback source for the description and title until a record has been bound.
     */
    private final ContractInfo baseContract;
    /**
     * Read once from the base contract; when true, getContractTitle always returns an empty title.
     */
    private final boolean contractFlag;

    /**
     * Mirrors whether updateScrollFlags last added or removed SCROLL_FLAG_EXIT_UNTIL_COLLAPSED. It
     * starts true, so a record that has prices causes no layout change.
     */
    private boolean collapsible = true;
    /**
     * Last record passed through the data branch of bindRecord; it stays null until such a record
     * arrives, and the no-data types leave it unchanged.
     */
    private ContractRecord contract;

    /**
     * Type of the most recent bindRecord call, including the early-return types; it stays -1 until
     * the first bind.
     */
    private int lastType = -1;
    /**
     * Set by updateHighLow and read by LayoutAligner, so an overlap check never reveals an empty
     * high/low panel.
     */
    private boolean hasHighLow = false;
    private String contractKey;
    private boolean snapshotMode;
    /**
     * Computed by setSnapshotMode. The exchange click listeners are attached only if it is true
     * during construction, so a later change does not add or remove them.
     */
    private boolean showLastExchange;
    private boolean showSnapshotExchanges;

    /**
     * Cache of the last description text, so updateDescription skips setting an unchanged string.
     */
    private String lastDescription;
    /**
     * Taken from the record's gamma field in bindRecord and passed to every exchange dialog.
     */
    private String exchangeCode;
    /**
     * Written by updateSnapshotIcons and applied by setBondReportVisibility to whichever
     * price-type view is active; it starts GONE.
     */
    private int exchangeVisibility = GONE;
    /**
     * Copies of askLabelS's ALIGN_BOTTOM and BELOW rules, saved when the price is hidden and
     * restored when it reappears.
     */
    private int savedAlignBottom;
    private int savedAlignTop;

    private SnapshotProgressAnimation animator;

    /**
     * Looks up and labels all child views, then applies the snapshot mode. It hides the snapshot
     * and bond-report extras, writes the initial description and installs the layout listener. It
     * also logs the view tree if any bid/ask view is missing. The order of these steps matters;
     * see the notes below.
     */
    public PricePanelView(final Activity activity,
                          View view,
                          ContractInfo baseContract,
                          boolean snapshotMode) {
        super(view);

        this.activity = activity;
        this.view = view;

        priceS = (TextView) view.findViewById(R.id.priceS);
        UiUtils.setContentDescriptionPair(priceS, null, "PRICE_S");
        priceT = (TextView) view.findViewById(R.id.priceT);
        UiUtils.setContentDescriptionPair(priceT, null, "PRICE_T");
        priceTypeS = (TextView) view.findViewById(R.id.priceTypeS);
        UiUtils.setContentDescriptionPair(priceTypeS, null, "PRICE_TYPE_S");

        // This view is optional in the layout, so it is null-checked here and at every later use.
        priceTypeForBondS = (TextView) this.view.findViewById(R.id.priceTypeForBondS);
        if (priceTypeForBondS != null) {
            UiUtils.setContentDescriptionPair(priceTypeForBondS, null, "PRICE_TYPE_S");
        }

        changeS = (TextView) view.findViewById(R.id.changeS);
        UiUtils.setContentDescriptionPair(changeS, null, "CHANGE_S");
        changeT = (TextView) view.findViewById(R.id.changeT);
        UiUtils.setContentDescriptionPair(changeT, null, "CHANGE_T");
        changePercentS = (TextView) view.findViewById(R.id.changePercentS);
        UiUtils.setContentDescriptionPair(changePercentS, null, "CHANGE_PERCENT_S");
        changePercentT = (TextView) view.findViewById(R.id.changePercentT);
        UiUtils.setContentDescriptionPair(changePercentT, null, "CHANGE_PERCENT_T");
        highLowPanel = view.findViewById(R.id.highLowPanelS);
        UiUtils.setContentDescriptionPair(highLowPanel, null, "HIGH_LOW_PANEL_S");
        highPriceS = (TextView) view.findViewById(R.id.highPriceS);
        UiUtils.setContentDescriptionPair(highPriceS, null, "HIGH_PRICE_S");
        lowPriceS = (TextView) view.findViewById(R.id.lowPriceS);
        UiUtils.setContentDescriptionPair(lowPriceS, null, "LOW_PRICE_S");
        bidPriceS = (TextView) view.findViewById(R.id.bidPriceS);
        UiUtils.setContentDescriptionPair(bidPriceS, null, "BID_PRICE_S");

        bidPriceT = (TextView) view.findViewById(R.id.bidPriceT);
        UiUtils.setContentDescriptionPair(bidPriceT, null, "BID_PRICE_T");
        bidVolumeS = (TextView) view.findViewById(R.id.bidVolumeS);
        UiUtils.setContentDescriptionPair(bidVolumeS, null, "BID_VOLUME_S");

        bidVolumeT = (TextView) view.findViewById(R.id.bidVolumeT);
        UiUtils.setContentDescriptionPair(bidVolumeT, null, "BID_VOLUME_T");
        bidXS = view.findViewById(R.id.bidXS);
        bidXT = view.findViewById(R.id.bidXT);
        bidLabelS = this.view.findViewById(R.id.bidLabelS);
        askPriceS = (TextView) view.findViewById(R.id.askPriceS);
        UiUtils.setContentDescriptionPair(askPriceS, null, "ASK_PRICE_S");
        askPriceT = (TextView) view.findViewById(R.id.askPriceT);
        UiUtils.setContentDescriptionPair(askPriceT, null, "ASK_PRICE_T");
        askVolumeS = (TextView) view.findViewById(R.id.askVolumeS);
        UiUtils.setContentDescriptionPair(askVolumeS, null, "ASK_VOLUME_S");
        askVolumeT = (TextView) view.findViewById(R.id.askVolumeT);
        UiUtils.setContentDescriptionPair(askVolumeT, null, "ASK_VOLUME_T");
        UiUtils.setContentDescriptionPair(bidXS, null, "BID_X_S");
        UiUtils.setContentDescriptionPair(bidXT, null, "BID_X_T");
        askXS = view.findViewById(R.id.askXS);
        UiUtils.setContentDescriptionPair(askXS, null, "ASK_X_S");
        askXT = view.findViewById(R.id.askXT);
        askLabelS = this.view.findViewById(R.id.askLabelS);

        lastYieldContainer = (ViewGroup) view.findViewById(R.id.lastYieldContainer);
        lastYieldValue = (TextView) view.findViewById(R.id.lastYieldValue);
        UiUtils.setContentDescriptionPair(lastYieldValue, null, "LAST_YIELD");

        askYieldContainer = (ViewGroup) view.findViewById(R.id.askYieldContainer);
        askYieldValue = (TextView) view.findViewById(R.id.askYieldValue);
        askYieldLabel = view.findViewById(R.id.askYieldLabel);
        UiUtils.setContentDescriptionPair(askYieldValue, null, "ASK_YIELD");

        bidYieldContainer = (ViewGroup) view.findViewById(R.id.bidYieldContainer);
        bidYieldValue = (TextView) view.findViewById(R.id.bidYieldValue);
        bidYieldLabel = view.findViewById(R.id.bidYieldLabel);
        UiUtils.setContentDescriptionPair(bidYieldValue, null, "BID_YIELD");

        // The background views are only toggled through bidAskViews; ColorTransitionAnimation
        // finds them again by id to recolour them.
        View bidBackgroundView = this.view.findViewById(R.id.bidBackgroundS);
        View askBackgroundView = this.view.findViewById(R.id.askBackgroundS);
        bidAskViews = new View[] {bidPriceS, bidPriceT, bidLabelS, bidVolumeS, bidVolumeT, bidXS, bidXT, bidBackgroundView,
                askPriceS, askPriceT, askLabelS, askVolumeS, askVolumeT, askXS, askXT, askBackgroundView,
                lastYieldContainer, askYieldContainer, bidYieldContainer};

        UiUtils.setContentDescriptionPair(askXT, null, "ASK_X_T");

        lastExchangeContainer = (ViewGroup) view.findViewById(R.id.lastExchangeContainer);
        UiUtils.setContentDescriptionPair(lastExchangeContainer, null, "LAST_EXCHANGE_CONTAINER");
        lastExchange = (TextView) lastExchangeContainer.findViewById(R.id.exchange);
        UiUtils.setContentDescriptionPair(lastExchange, null, "LAST_EXCHANGE");
        lastX = (TextView) lastExchangeContainer.findViewById(R.id.lastX);
        UiUtils.setContentDescriptionPair(lastX, null, "LAST_X");
        lastSize = (TextView) lastExchangeContainer.findViewById(R.id.lastSize);
        UiUtils.setContentDescriptionPair(lastSize, null, "LAST_SIZE");

        bidExchangeContainer = (ViewGroup) view.findViewById(R.id.bidExchangeContainer);
        UiUtils.setContentDescriptionPair(bidExchangeContainer, null, "BID_EXCHANGE_CONTAINER");
        bidExchange = (TextView) bidExchangeContainer.findViewById(R.id.exchange);
        UiUtils.setContentDescriptionPair(bidExchange, null, "BID_EXCHANGE");

        askExchangeContainer = (ViewGroup) view.findViewById(R.id.askExchangeContainer);
        UiUtils.setContentDescriptionPair(askExchangeContainer, null, "ASK_EXCHANGE_CONTAINER");
        askExchange = (TextView) askExchangeContainer.findViewById(R.id.exchange);
        UiUtils.setContentDescriptionPair(askExchange, null, "ASK_EXCHANGE");

        descriptionS = (TextView) view.findViewById(R.id.descriptionS);

        // Uses the constructor parameter because the baseContract field is not assigned until
        // later.
        contractFlag = baseContract.isContractFlag();

        infoIconS = view.findViewById(R.id.infoIconS);
        snapshotExchangesContainer = view.findViewById(R.id.snapshotExchangesContainerS);
        exchangeText = (TextView) view.findViewById(R.id.exchange_text);
        timeText = (TextView) view.findViewById(R.id.time_text);

        // Must run before the listener block below, because that block reads showLastExchange,
        // which this call computes.
        setSnapshotMode(snapshotMode);

        // Each container opens the exchange dialog with the same record field that updateBidAsk or
        // setPrimaryField shows in it: delta for last, implied vol for bid and open interest for
        // ask.
        if (showLastExchange) {
            lastExchangeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BboExchangesDialog.show(activity,
                            exchangeCode,
                            contract != null ? contract.getDelta() : null);
                }
            });
            bidExchangeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BboExchangesDialog.show(activity,
                            exchangeCode,
                            contract != null ? contract.getImpliedVol() : null);
                }
            });
            askExchangeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BboExchangesDialog.show(activity,
                            exchangeCode,
                            contract != null ? contract.getOpenInterest() : null);
                }
            });
        }

        snapshotLabelS = (TextView) view.findViewById(R.id.snapshotLabelS);
        snapshotIconS = view.findViewById(R.id.snapshotIconS);
        snapshotIconT = view.findViewById(R.id.snapshotIconT);
        detailsIconS = view.findViewById(R.id.detailsIconS);
        detailsIconT = view.findViewById(R.id.detailsIconT);
        ProgressBar progressBarView = (ProgressBar) view.findViewById(R.id.snapshot_progress);
        snapshotRefreshText = view.findViewById(R.id.snapshot_refresh_text);
        snapshotRefreshIconS = view.findViewById(R.id.snapshot_refresh_iconS);
        // These views are shown or hidden as one group by setSnapshotViews.
        snapshotViews = new View[] {
                view.findViewById(R.id.snapshot_progress_separator),
                snapshotRefreshIconS,
                snapshotRefreshText,
                progressBarView,
                timeText
        };

        bondReportLabelS = (TextView) view.findViewById(R.id.bondReportLabelS);
        bondReportIconS = view.findViewById(R.id.bondReportIconS);
        bondReportIconT = view.findViewById(R.id.bondReportIconT);
        iconPlaceholderT = view.findViewById(R.id.iconPlaceholderT);

        // The animator is created only at the end of the constructor. Passing visible and
        // labelClickable as false keeps this call away from animator.isRunning and
        // isContractReady.
        setSnapshotViews(false, false, false);
        setBondReportVisibility(View.GONE);

        // Must be assigned before updateDescription, which falls back to baseContract because no
        // record has been bound yet.
        this.baseContract = baseContract;

        updateDescription();

        // The listener stays registered, so the overlap checks in LayoutAligner run after every
        // global layout pass, not just the first.
        priceS.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutAligner());

        // Diagnostic only: on the first null it logs the array and the whole view tree once, then
        // stops scanning.
        for (View v : bidAskViews) {
            if (v == null) {
                log.error("Some view not found! Views:" + Arrays.toString(bidAskViews));
                logViewTree(this.view);
                break;
            }
        }

        searchIcon = view.findViewById(R.id.search_icon);
        searchIcon.setVisibility(GONE);

        // Built from the root view; ColorTransitionAnimation looks up its own references to the
        // bid/ask views by id.
        animator = new ColorTransitionAnimation(view);
    }

    @Override
    protected TextView primaryView() {
        return priceS;
    }

    @Override
    protected TextView secondaryView() {
        return changeS;
    }

    @Override
    protected TextView tertiaryView() {
        return changePercentS;
    }

    /**
     * Returns an empty title when the contract flag is set. Otherwise it uses the bound record's
     * description override, or the base contract's symbol name before any record arrives.
     */
    protected String getContractTitle() {
        return contractFlag ?
                "" :
                contract != null ?
                        contract.getOverrideValue(FieldIds.CONTRACT_DESCRIPTION) :
                        baseContract.getSymbolName();
    }

    /**
     * Returns true only when the mode actually changed. The exchange row needs both non-snapshot
     * mode and the stored consolidated-exchange preference, and a null store counts as off.
     */
    public boolean setSnapshotMode(boolean snapshotMode) {
        boolean snapshotModeChanged = snapshotMode != this.snapshotMode;
        this.snapshotMode = snapshotMode;
        PersistentStore ps = UserPersistentStorage.getStore();
        showLastExchange = !this.snapshotMode && ps != null && ps.isShowConsolidatedExchange();
        showSnapshotExchanges = this.snapshotMode;
        return snapshotModeChanged;
    }

    /**
     * Builds the description as ticker text plus a space plus the title. For example, text "SYM"
     * and title "TITLE" give "SYM TITLE", with "SYM" passed as the part for styleSecondaryText.
     * With an empty title the result is "SYM " and is set as plain text.
     */
    private void updateDescription() {
        String text = contract != null ? UiUtils.formatTickerForDisplay(ContractInfo.describe(contract), contract.getSymbol()) : null;
        if (AppLog.isNullOrEmpty(text)) {
            text = baseContract != null ? UiUtils.getSymbolDisplay(baseContract) : "";
            // The CFD branch runs only when the bound record gave no description text.
            if (AppLog.matchesCode(SecType.CFD.getCode(), baseContract.getSecTypeCode())) {
                // for CFD- display both ticker and symbol name
                if (AppLog.isNotEmpty(baseContract.getTicker())) {
                    text = baseContract.getTicker() + " " + text;
                }
            }
        }
        String contractTitle = getContractTitle();
        final String fullSymbolName = AppLog.nullToEmpty(text) + " " + AppLog.nullToEmpty(contractTitle);
        // Nothing is set when the combined string equals the cached one, so repeated binds of the
        // same contract do not reset the text or content description.
        if (!fullSymbolName.equals(this.lastDescription)) {
            this.lastDescription = fullSymbolName;
            if (contractTitle != null && contractTitle.length() > 0) {
                SpannableString s = UiUtils.styleSecondaryText(fullSymbolName, text, view.getContext());
                descriptionS.setText(s);
                UiUtils.setContentDescriptionPair(descriptionS, s.toString(), "CONTRACT_DESC");
            }
            else {
                descriptionS.setText(fullSymbolName);
                UiUtils.setContentDescriptionPair(descriptionS, fullSymbolName, "CONTRACT_DESC");
            }
        }
    }

    /**
     * Recursive depth-first dump of child counts and children, used only for error diagnostics.
     */
    private void logViewTree(View view) {
        if (!(view instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) view;
        log.error(view + "getChildCount() == " + vg.getChildCount());
        for (int i = 0; i < vg.getChildCount(); i++) {
            View childAt = vg.getChildAt(i);
            log.error("childAt[" + i + "] == " + childAt);
            logViewTree(childAt);
        }
    }

    /**
     * Loaded once when the class initialises; each exchange label formats one exchange string into
     * it, and null becomes empty.
     */
    private static final String exchangesFormat = AppResources.getString(R.string.EXCHANGES_SHORT);

    /**
     * Decides whether anything changed by looking only at bidPriceS. It returns whether the group
     * was toggled, and a call with the current visibility does nothing.
     */
    private boolean setBidAskVisibility(int visibility) {
        boolean visibilityChanged = bidPriceS.getVisibility() != visibility;
        if (visibilityChanged) {
            for (int i = 0; i < bidAskViews.length; i++) {
                if (bidAskViews[i] == null) {
                    log.error("bidAskViews[" + i + "] is null");
                    logViewTree(view);
                }
                bidAskViews[i].setVisibility(visibility);
            }
        }
        return visibilityChanged;
    }

    /**
     * Shows both exchange containers only when the exchange preference is on and bid/ask data
     * exists. When data exists, updateBidAsk then narrows this to records that carry an exchange.
     */
    private void setExchangeVisibility(boolean visible) {
        int exchangeContainerVisibility = showLastExchange && visible ? View.VISIBLE : View.GONE;
        bidExchangeContainer.setVisibility(exchangeContainerVisibility);
        askExchangeContainer.setVisibility(exchangeContainerVisibility);
    }

    /**
     * Fills high/low, then bid/ask, then snapshot icons. updateSnapshotIcons sets the
     * exchangeVisibility that setBondReportVisibility applies during bindState.
     */
    @Override
    protected void bindPrimary(ContractRecord record, int type) {
        super.bindPrimary(record, type);
        updateHighLow(record);
        updateBidAsk(record);
        updateSnapshotIcons(record);
    }

    /**
     * Refreshes the snapshot label and controls, the bond-report link and the app-bar scroll
     * behaviour.
     */
    @Override
    protected void bindState(ContractRecord record, int type) {
        super.bindState(record, type);
        updateSnapshotState(record);
        updateBondReport(record);
        updateScrollFlags(record);
    }

    /**
     * Each of these text setters writes the same text to the S and T variant of its view.
     */
    @Override
    protected void setPrimaryText(CharSequence text) {
        priceS.setText(text);
        priceT.setText(text);
    }

    /**
     * When the record has neither primary text nor title, the price is hidden and askLabelS is
     * moved under lastYieldContainer. Otherwise the superclass sets the price, the label's old
     * rules are restored, and the last-exchange and snapshot-exchange rows are filled.
     */
    @Override
    protected void setPrimaryField(ContractRecord record, int type) {
        // The visibility guards below make the save and restore happen only on a transition. A
        // second hide would otherwise save the already modified rules and lose the originals.
        if (record.getPrimaryText() == null && record.getTitle() == null) {
            if (priceS.getVisibility() != GONE) {
                priceS.setVisibility(GONE);
                priceT.setVisibility(GONE);

                if (askLabelS == null) {
                    // log the view tree to diagnose the missing label
                    View alternativeAltS = view.findViewById(R.id.askLabelS);
                    log.error("askLabelS is null, additional search:" + alternativeAltS);
                    logViewTree(view);
                }

                // Saves the current rules before overwriting them. A rule value of 0 from addRule
                // means the rule is cleared.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) askLabelS.getLayoutParams();
                savedAlignBottom = params.getRules()[RelativeLayout.ALIGN_BOTTOM];
                savedAlignTop = params.getRules()[RelativeLayout.BELOW];
                params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                params.addRule(RelativeLayout.BELOW, R.id.lastYieldContainer);

                // The last-exchange row is hidden together with the price it belongs to.
                lastExchangeContainer.setVisibility(GONE);
            }
        } else {
            super.setPrimaryField(record, type);

            if (priceS.getVisibility() != VISIBLE) {
                priceS.setVisibility(VISIBLE);
                priceT.setVisibility(VISIBLE);

                // Puts back the anchors saved when the price was hidden.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) askLabelS.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_BOTTOM, savedAlignBottom);
                params.addRule(RelativeLayout.BELOW, savedAlignTop);
            }

            // The exchange count comes from the record's delta field and the last size from
            // label6. The "x" separator and the size are shown or hidden together, so the
            // separator never stands alone.
            if (showLastExchange) {
                lastExchangeContainer.setVisibility(VISIBLE);
                String ex = record.getDelta();
                lastExchange.setText(String.format(exchangesFormat, AppLog.nullToEmpty(ex)));
                String size = record.getLabel6();
                if (AppLog.isNotEmpty(size)) {
                    lastSize.setText(size);
                    lastSize.setVisibility(VISIBLE);
                    lastX.setVisibility(VISIBLE);
                } else {
                    lastSize.setVisibility(GONE);
                    lastX.setVisibility(GONE);
                }
            } else {
                lastExchangeContainer.setVisibility(GONE);
            }
            // In snapshot mode the exchange and time links replace the consolidated last-exchange
            // row.
            if (showSnapshotExchanges) {
                snapshotExchangesContainer.setVisibility(VISIBLE);
                UiUtils.setupExchangeLinks(activity, exchangeText, timeText, record);
            } else {
                snapshotExchangesContainer.setVisibility(GONE);
            }
        }
    }

    /**
     * Outside snapshot mode it derives a quote status code from the record. That code decides the
     * price-type label, whether the price-type view may show, and the info icon, which appears
     * only for code 8. Snapshot mode hides both the price-type view and the icon.
     */
    private void updateSnapshotIcons(ContractRecord record) {
        if (!snapshotMode) {
            int quoteStatusCode = UiUtils.getQuoteStatusCode(record, record.getMktDataAvailability(), false);
            final boolean isSupportedTypeCode = UiUtils.isSupportedTypeCode(quoteStatusCode);
            exchangeVisibility = isSupportedTypeCode ? VISIBLE : GONE;

            final String text = UiUtils.getMarketDataLabel(quoteStatusCode, false);
            priceTypeS.setText(text);
            final boolean show = quoteStatusCode == 8;
            setInfoIconVisible(show);
            if (priceTypeForBondS != null) {
                priceTypeForBondS.setText(text);
            }
        } else {
            exchangeVisibility = View.GONE;
            setInfoIconVisible(false);
        }
    }

    /**
     * Attaches the dialog listener to both the icon and the price-type label when shown, and
     * clears both when hidden, so a hidden icon leaves no live tap target.
     */
    private void setInfoIconVisible(boolean show) {
        UiUtils.setVisibleOrGone(infoIconS, show);
        infoIconS.setOnClickListener(show ? iconClickListener : null);
        priceTypeS.setOnClickListener(show ? iconClickListener : null);
    }

    /**
     * Traced through updateSnapshotState. (true,true,true) shows the progress group, keeps the
     * label invisible in snapshot mode, and hides the snapshot icons and details icons.
     * (true,true,false) shows the label and snapshot icons. (true,false,false) shows the label
     * with both details icons at full width. (false,false,false) leaves only GONE views.
     */
    private void setSnapshotViews(boolean showSnapshotLabel, boolean labelClickable, boolean visible) {
        UiUtils.setVisibilityForAll(visible, snapshotViews);
        // While a refresh animation runs, the refresh icon and text stay hidden even though the
        // rest of the group is shown.
        if (visible && animator.isRunning()) {
            UiUtils.setVisibleOrGone(snapshotRefreshIconS, false);
            UiUtils.setVisibleOrGone(snapshotRefreshText, false);
        }
        if (showSnapshotLabel) {
            UiUtils.setVisibleOrInvisible(snapshotLabelS, !snapshotMode);
        } else {
            snapshotLabelS.setVisibility(GONE);
        }
        // The snapshot icons show only when the label is clickable and the progress group is
        // hidden.
        UiUtils.setVisibleOrGone(snapshotIconS, labelClickable && !visible);
        UiUtils.setVisibleOrGone(snapshotIconT, labelClickable && !visible);
        updateIconPlaceholder();
        if (labelClickable && visible) {
            // ensure we update button state immediately
            isContractReady(getCurrentContract());
        }
        if (showSnapshotLabel) {
            UiUtils.setVisibleOrInvisible(detailsIconS, !labelClickable);
        } else {
            detailsIconS.setVisibility(GONE);
        }
        // The width collapses to 0 whenever the details icon is not meant to show, so its
        // INVISIBLE state takes no horizontal space.
        detailsIconS.getLayoutParams().width = showSnapshotLabel && !labelClickable
                ? AppResources.getDimensionPixels(R.dimen.price_panel_middle_icon_size)
                : 0;
        UiUtils.setVisibleOrGone(detailsIconT, showSnapshotLabel && !labelClickable);
    }

    /**
     * Looks up the live record by the bound contract's key, so it must only be called after a
     * record has been bound.
     */
    private ContractRecord getCurrentContract() {
        return Control.getInstance().findContract(contract.getContractKey());
    }

    /**
     * The search icon is hidden in the constructor; this is the only method here that shows it
     * again.
     */
    public void setIconVisibility(int visibility) {
        searchIcon.setVisibility(visibility);
    }

    /**
     * Snapshot mode always shows the progress controls. Otherwise the label appears only when the
     * ping config is on and a contract key is known, and it depends on the availability string. A
     * primary value gives a clickable label, a secondary value a label with a details icon, and
     * anything else hides everything.
     */
    private void updateSnapshotState(ContractRecord record) {
        if (snapshotMode) {
            snapshotLabelS.setText("");
            setSnapshotViews(true, true, true);
        } else if (Control.getInstance().stopAuth().getPingConfig() && AppLog.isNotEmpty(contractKey)) {
            String text;
            final String availability = record.getDataAvailability();
            // Availability strings shorter than two characters hide the snapshot controls before
            // any classification is tried.
            if (availability != null && availability.length() < 2) {
                setSnapshotViews(false, false, false);
            } else if (MktDataAvailability.isIndicative(availability)) {
                setSnapshotViews(false, false, false);
            } else if (MktDataAvailability.isPrimary(availability)) {
                text = TableText.PRIMARY_LABEL;
                snapshotLabelS.setText(text);
                setSnapshotViews(true, true, false);
            } else if (MktDataAvailability.isSecondary(availability)) {
                text = TableText.SECONDARY_LABEL;
                snapshotLabelS.setText(text);
                setSnapshotViews(true, false, false);
            } else {
                setSnapshotViews(false, false, false);
            }
        } else {
            setSnapshotViews(false, false, false);
        }
    }

    /**
     * When the bond report shows and the layout has the bond-specific price-type view, the
     * price-type text moves there and priceTypeS is hidden. Otherwise priceTypeS carries it.
     * Either way the active view gets exchangeVisibility.
     */
    private void setBondReportVisibility(int visibility) {
        bondReportLabelS.setVisibility(visibility);
        bondReportIconS.setVisibility(visibility);
        bondReportIconT.setVisibility(visibility);
        if (visibility == VISIBLE && priceTypeForBondS != null) {
            priceTypeForBondS.setVisibility(exchangeVisibility);
            priceTypeS.setVisibility(GONE);
        } else {
            priceTypeS.setVisibility(exchangeVisibility);
            if (priceTypeForBondS != null) {
                priceTypeForBondS.setVisibility(GONE);
            }
        }
        updateIconPlaceholder();
    }

    /**
     * Shows the bond-report link only when the record's sector value starts with "http". Any other
     * non-null value is logged as an invalid link and hidden.
     */
    private void updateBondReport(ContractRecord record) {
        if (record.getSector() != null) {
            if (record.getSector().startsWith("http")) {
                setBondReportVisibility(VISIBLE);
            } else {
                AppLog.logAlert("bond report link is invalid");
                setBondReportVisibility(GONE);
            }
        } else {
            setBondReportVisibility(GONE);
        }
    }

    /**
     * Called after every change to the snapshot or bond-report T icons, so the placeholder stays
     * visible whenever at least one of them is.
     */
    private void updateIconPlaceholder() {
        boolean show = snapshotIconT.getVisibility() == VISIBLE || bondReportIconT.getVisibility() == VISIBLE;
        UiUtils.setVisibleOrGone(iconPlaceholderT, show);
    }

    @Override
    protected void setSecondaryText(CharSequence text) {
        changeS.setText(text);
        changeT.setText(text);
    }

    @Override
    protected void setTertiaryText(CharSequence text) {
        changePercentS.setText(text);
        changePercentT.setText(text);
    }

    /**
     * Both the high and low values must be non-empty. Otherwise the panel becomes INVISIBLE rather
     * than GONE, so it keeps its space, and hasHighLow stops LayoutAligner from showing it again.
     */
    private void updateHighLow(ContractRecord record) {
        hasHighLow = AppLog.isNotEmpty(record.getExtra2()) && AppLog.isNotEmpty(record.getTag());
        if (!hasHighLow) {
            highLowPanel.setVisibility(View.INVISIBLE);
        } else {
            highLowPanel.setVisibility(View.VISIBLE);
            CharSequence text = UiUtils.shrinkTrailingCharsFor(record.getExtra2(), record.getDataCount());
            highPriceS.setText(text);
            text = UiUtils.shrinkTrailingCharsFor(record.getTag(), record.getDataCount());
            lowPriceS.setText(text);
        }
    }

    /**
     * Bid data comes from footer2 (price), header2 (size) and impliedVol (exchange); ask data from
     * caption, footnote and openInterest. A record counts as having bid/ask if either price is
     * non-null. Without it the whole group is hidden and nothing else is written.
     */
    private void updateBidAsk(ContractRecord r) {
        boolean hasBidAsk = r.getFooter2() != null || r.getCaption() != null;
        setExchangeVisibility(hasBidAsk);
        if (hasBidAsk) {
            setBidAskVisibility(View.VISIBLE);
            CharSequence text = UiUtils.shrinkTrailingChars(r.getFooter2(), r.getDataCount());
            String numberText = NumberFormats.normalizeNumber(r.getHeader2());
            bidPriceS.setText(text);
            bidPriceT.setText(text);
            bidVolumeS.setText(numberText);
            bidVolumeT.setText(numberText);
            String bidEx = r.getImpliedVol();
            bidExchange.setText(String.format(exchangesFormat, AppLog.nullToEmpty(bidEx)));
            // Each side's "x" separator stays INVISIBLE rather than GONE when both its price and
            // size are empty, which keeps the row layout stable.
            boolean bidNotEmpty = AppLog.isNotEmpty(text) || AppLog.isNotEmpty(numberText);
            UiUtils.setVisibleOrInvisible(bidXS, bidNotEmpty);
            UiUtils.setVisibleOrInvisible(bidXT, bidNotEmpty);

            text = UiUtils.shrinkTrailingChars(r.getCaption(), r.getDataCount());
            numberText = NumberFormats.normalizeNumber(r.getFootnote());
            askPriceS.setText(text);
            askPriceT.setText(text);
            askVolumeS.setText(numberText);
            askVolumeT.setText(numberText);
            String askEx = r.getOpenInterest();
            askExchange.setText(String.format(exchangesFormat, AppLog.nullToEmpty(askEx)));
            // This overrides the earlier setExchangeVisibility result: the containers show only if
            // at least one side actually has an exchange string.
            int exchangeContainerVisibility = showLastExchange && (AppLog.isNotEmpty(bidEx) || AppLog.isNotEmpty(askEx)) ? VISIBLE : GONE;
            int askNotEmptyVisibility = AppLog.isNotEmpty(text) || AppLog.isNotEmpty(numberText) ? VISIBLE : INVISIBLE;
            bidExchangeContainer.setVisibility(exchangeContainerVisibility);
            askExchangeContainer.setVisibility(exchangeContainerVisibility);
            askXS.setVisibility(askNotEmptyVisibility);
            askXT.setVisibility(askNotEmptyVisibility);

            // Reads the contract field, which bindRecord assigns before delegating to the
            // superclass. The yield values are written only when bond data is allowed for the
            // symbol.
            final boolean isBondAllowed = ContractDetailsActivity2.isBondDataAllowed(contract.getSymbol());
            UiUtils.setVisibleOrGone(lastYieldContainer, isBondAllowed);
            UiUtils.setVisibleOrGone(bidYieldContainer, isBondAllowed);
            UiUtils.setVisibleOrGone(askYieldContainer, isBondAllowed);
            if (isBondAllowed) {
                lastYieldValue.setText(r.getAsk2());
                bidYieldValue.setText(r.getLocalizedHeader());
                askYieldValue.setText(r.getLocalizedFooter());
            }
        } else {
            setBidAskVisibility(View.GONE);
        }
    }

    /**
     * With no price, bid or ask at all, the exit-until-collapsed flag is removed from the app bar
     * layout params, and it is added back once any of them appears. The collapsible field limits
     * flag changes and relayouts to real transitions, and the cast requires the panel to sit
     * inside an AppBarLayout.
     */
    private void updateScrollFlags(ContractRecord r) {
        if (r.getPrimaryText() == null && r.getFooter2() == null && r.getCaption() == null) {
            if (collapsible) {
                collapsible = false;
                AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams)view.getLayoutParams();
                layoutParams.setScrollFlags(layoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
                view.requestLayout();
            }
        } else {
            if (!collapsible) {
                collapsible = true;
                AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams)view.getLayoutParams();
                layoutParams.setScrollFlags(layoutParams.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
                view.requestLayout();
            }
        }
    }

    /**
     * One listener serves the refresh text, the snapshot label and the details icon, so the caller
     * decides what each snapshot state triggers.
     */
    public void setSnapshotClickListener(View.OnClickListener listener) {
        snapshotRefreshText.setOnClickListener(listener);
        snapshotLabelS.setOnClickListener(listener);
        detailsIconS.setOnClickListener(listener);
    }

    public void setBondReportClickListener(View.OnClickListener listener) {
        bondReportLabelS.setOnClickListener(listener);
    }

    public void setSearchClickListener(View.OnClickListener listener) {
        searchIcon.setOnClickListener(listener);
    }

    /**
     * Runs on the UI thread. With no bound contract the controls stay enabled; otherwise the
     * result of isContractReady for the live record decides.
     */
    public void refreshEnabledState() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                boolean ready = true;
                if (PricePanelView.this.contract != null) {
                    ready = isContractReady(getCurrentContract());
                }
                snapshotIconS.setEnabled(ready);
                snapshotLabelS.setEnabled(ready);
            }
        });
    }

    /**
     * Callback handed to the animator calls in showLoading and isContractReady; running it
     * re-evaluates the enabled state.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshEnabledState();
        }
    };

    /**
     * In snapshot mode the label is cleared and the progress animation starts from 0. Otherwise
     * the label reads LOADING. In both cases the price-type label is emptied until the next bind
     * fills it.
     */
    public void showLoading() {
        if (snapshotMode) {
            snapshotLabelS.setText("");
            animator.animateProgress(0, refreshRunnable);
        } else {
            snapshotLabelS.setText(R.string.LOADING);
        }
        priceTypeS.setText("");
    }

    @Override
    public void bindRecord(ContractRecord record, int type) {
        // Types 4 and 2 only replace the price text and record lastType. They return before the
        // contract, key, exchange code or description are touched, so the last real record stays
        // bound.
        if (type == 4) {
            final String noDataMsg = AppResources.getString(UserPersistentStorage.getStore() != null && UserPersistentStorage.getStore().isAllowAutoDelayed() ? R.string.NO_DELAYED_DATA : R.string.NO_DATA);
            setPrimaryTextIfChanged(noDataMsg, false);
            lastType = type;
            return;
        }
        if (type == 2) {
            final String noDataMsg = "???";
            setPrimaryTextIfChanged(noDataMsg, false);
            lastType = type;
            return;
        }
        // Must be stored before super.bindRecord, because the bind hooks read this.contract, for
        // example for the bond-yield check in updateBidAsk.
        this.contract = record;

        // For a quick-session record in snapshot mode, the snapshot controls are re-enabled or
        // animated right away.
        if (snapshotMode && SessionManager.isQuickSession(record)) {
            refreshEnabledState();
        }

        this.contractKey = record.getContractKey();
        // Kept for the exchange dialogs opened from the click listeners.
        this.exchangeCode = record.getGamma();

        super.bindRecord(record, type);
        lastType = type;

        // Runs after the record is stored, so the title now comes from the record's description
        // override instead of the base contract.
        updateDescription();
    }

    /**
     * Outside snapshot mode it always returns true. In snapshot mode the answer comes from the
     * animator, which may start its animation for the given record.
     */
    private boolean isContractReady(ContractRecord contract) {
        if (snapshotMode) {
            return animator.animateIfNeeded(contract, refreshRunnable);
        } else {
            return true;
        }
    }

    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.showDialog(162);
        }
    };

    /**
     * Casts the root view, so the panel's root must be a TwsCollapsingLayout.
     */
    public void setCollapsed(boolean collapsed, boolean animate) {
        ((TwsCollapsingLayout) view).setCollapsed(collapsed, animate);
    }

    /**
     * Runs after every global layout pass and resolves overlaps using the measured edges from that
     * pass.
     */
    private class LayoutAligner implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            alignLabels();
            alignTags();
        }

        /**
         * Example: a high/low left edge of 300 px and a change right edge of 320 px hide the
         * panel. Once the edges separate, it reappears only if hasHighLow is true.
         */
        private void alignLabels() {
            // hide the high/low panel when it overlaps the change values
            int highLowLeft = highLowPanel.getLeft();
            int changeRight = Math.max(changeS.getRight(), changePercentS.getRight());
            if (highLowLeft < changeRight) {
                highLowPanel.setVisibility(View.INVISIBLE);
            } else if (hasHighLow) {
                highLowPanel.setVisibility(View.VISIBLE);
            }

            // hide the bid/ask labels when they overlap the volume values
            if (askLabelS.getVisibility() != GONE) {
                // The bid and ask labels are checked only while askLabelS is not GONE. Each yield
                // label follows the visibility of its side's bid or ask label.
                boolean tooCloseToRight = askVolumeS.getRight() > askLabelS.getLeft();
                askLabelS.setVisibility(tooCloseToRight ? View.INVISIBLE : View.VISIBLE);
                askYieldLabel.setVisibility(tooCloseToRight ? View.INVISIBLE : View.VISIBLE);

                boolean tooCloseToLeft = bidVolumeS.getLeft() < bidLabelS.getRight();
                bidLabelS.setVisibility(tooCloseToLeft ? View.INVISIBLE : View.VISIBLE);
                bidYieldLabel.setVisibility(tooCloseToLeft ? View.INVISIBLE : View.VISIBLE);
            }
        }

        /**
         * When the bid price's T view overlaps the change percent's T view, both S prices are
         * tagged "transparent"; otherwise their tags are copied back from the T views. Checking
         * tag equality first means layout is requested only when a tag actually changes, so the
         * listener does not keep triggering new layouts.
         */
        private void alignTags() {
            if (bidPriceT.getLeft() < changePercentT.getRight()) {
                if (bidPriceS.getTag().equals(bidPriceT.getTag())) {
                    bidPriceS.setTag("transparent");
                    askPriceS.setTag("transparent");
                    bidPriceS.requestLayout();
                    askPriceS.requestLayout();
                }
            } else if (!bidPriceS.getTag().equals(bidPriceT.getTag())) {
                bidPriceS.setTag(bidPriceT.getTag());
                askPriceS.setTag(askPriceT.getTag());
                bidPriceS.requestLayout();
                askPriceS.requestLayout();
            }
        }
    }

    /**
     * Fades the bid and ask areas from their blue or red tints to the neutral progress and text
     * colours as the snapshot progress advances; all theme colours are resolved once when it is
     * created.
     */
    private static class ColorTransitionAnimation extends SnapshotProgressAnimation {
        private final View bidBackground;
        private final View askBackground;
        private final TextView bidPrice;
        private final TextView bidVolume;
        private final TextView bidX;
        private final TextView bidLabel;
        private final TextView bidPriceT;
        private final TextView askPrice;
        private final TextView askVolume;
        private final TextView askX;
        private final TextView askLabel;
        private final TextView askPriceT;

        /**
         * Starting tints for the bid and ask backgrounds; they blend into progressBackground.
         */
        private final int buyBlue5;
        private final int commonRed5;
        private final int progressBackground;

        /**
         * Starting text tints; primary views blend into primaryText and the labels into
         * secondaryText.
         */
        private final int buyBlue100;
        private final int commonRed100;
        private final int primaryText;
        private final int secondaryText;

        ColorTransitionAnimation(View snapshotRefreshProgress) {
            super(snapshotRefreshProgress);
            bidBackground = snapshotRefreshProgress.findViewById(R.id.bidBackgroundS);
            askBackground = snapshotRefreshProgress.findViewById(R.id.askBackgroundS);
            bidPrice = (TextView) snapshotRefreshProgress.findViewById(R.id.bidPriceS);
            bidVolume = (TextView) snapshotRefreshProgress.findViewById(R.id.bidVolumeS);
            bidX = (TextView) snapshotRefreshProgress.findViewById(R.id.bidXS);
            bidLabel = (TextView) snapshotRefreshProgress.findViewById(R.id.bidLabelS);
            bidPriceT = (TextView) snapshotRefreshProgress.findViewById(R.id.bidPriceT);
            askPrice = (TextView) snapshotRefreshProgress.findViewById(R.id.askPriceS);
            askVolume = (TextView) snapshotRefreshProgress.findViewById(R.id.askVolumeS);
            askX = (TextView) snapshotRefreshProgress.findViewById(R.id.askXS);
            askLabel = (TextView) snapshotRefreshProgress.findViewById(R.id.askLabelS);
            askPriceT = (TextView) snapshotRefreshProgress.findViewById(R.id.askPriceT);

            buyBlue5 = UiUtils.getThemeColorForView(snapshotRefreshProgress, R.attr.buy_blue_5);
            commonRed5 = UiUtils.getThemeColorForView(snapshotRefreshProgress, R.attr.common_red_5);
            progressBackground = UiUtils.getThemeColorForView(snapshotRefreshProgress, R.attr.request_snapshot_progress_bg);
            buyBlue100 = UiUtils.getThemeColorForView(snapshotRefreshProgress, R.attr.buy_blue_100);
            commonRed100 = UiUtils.getThemeColorForView(snapshotRefreshProgress, R.attr.common_red_100);
            primaryText = UiUtils.getThemeColorForView(snapshotRefreshProgress, R.attr.primary_text);
            secondaryText = UiUtils.getThemeColorForView(snapshotRefreshProgress, R.attr.secondary_text);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // blendARGB mixes each ARGB channel linearly. At 0 the starting tints show, at 1 the
            // neutral colours, and at 0.5 each channel lies halfway, for example 0x20 and 0x60
            // give 0x40.
            int bidBack = ColorUtils.blendARGB(buyBlue5, progressBackground, interpolatedTime);
            int askBack = ColorUtils.blendARGB(commonRed5, progressBackground, interpolatedTime);
            bidBackground.setBackgroundColor(bidBack);
            askBackground.setBackgroundColor(askBack);

            int bidPrimary = ColorUtils.blendARGB(buyBlue100, primaryText, interpolatedTime);
            int askPrimary = ColorUtils.blendARGB(commonRed100, primaryText, interpolatedTime);
            int bidSecondary = ColorUtils.blendARGB(buyBlue100, secondaryText, interpolatedTime);
            int askSecondary = ColorUtils.blendARGB(commonRed100, secondaryText, interpolatedTime);

            bidPrice.setTextColor(bidPrimary);
            bidVolume.setTextColor(bidPrimary);
            bidX.setTextColor(bidPrimary);
            bidLabel.setTextColor(bidSecondary);
            bidPriceT.setTextColor(bidPrimary);

            askPrice.setTextColor(askPrimary);
            askVolume.setTextColor(askPrimary);
            askX.setTextColor(askPrimary);
            askLabel.setTextColor(askSecondary);
            askPriceT.setTextColor(askPrimary);
        }

        /**
         * After the base reset, it applies the end state at time 1, so the panel returns to the
         * neutral colours.
         */
        @Override
        protected void resetProgress() {
            super.resetProgress();
            applyTransformation(1, null);
        }
    }
}
