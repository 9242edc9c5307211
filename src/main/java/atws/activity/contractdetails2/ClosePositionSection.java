/*
 * Shows the user's position in the contract as a section that hides itself while there is no
 * position. When expanded, it offers close-position, close-side and exercise/lapse controls.
 * onSetup builds two field sets: a position-only one and a larger one for closing orders. Both get
 * the same optional PnL, zero-position and account-data fields. getRecordSet returns the larger
 * set only while the section is expanded. updateRecord stores the record, decides visibility
 * through isHidden, and binds the collapsed row on every update and the expanded row only while
 * expanded. The button colours follow the sign of the position text.
 */
package atws.activity.contractdetails2;

import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fields.FieldIds;
import fields.FieldSet;
import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.prompt.ContractInfo;
import atws.activity.contractdetails.CloseSideBottomSheet;
import atws.activity.contractdetails.ExpandablePositionRow;
import atws.activity.contractdetails.PositionRowHolder;
import atws.activityhelper.ActivityHelper;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.UiUtils;

class ClosePositionSection extends ZigzagTooltipSection {
    public static CdSectionWrapperId SECTION = CdSectionWrapperId.POSITION;

    /**
     * The close-order template adds daily, realized PnL, close price, owner and bid fields, which
     * the expanded row binds. The default template asks only for the position.
     */
    private static final FieldSet closeOrderTemplate = new FieldSet(FieldIds.POSITION, FieldIds.DAILY_PNL, FieldIds.REALIZED_PNL, FieldIds.CLOSE_PRICE, FieldIds.OWNER_NAME, FieldIds.BID_PRICE);
    private static final FieldSet defaultTemplate = new FieldSet(FieldIds.POSITION);

    private PositionRowHolder row2;
    private ClosePositionRowHolder rowHolder;
    private FieldSet templateDefault;
    private FieldSet templateClose;
    private View exerciseButton;
    private View closeSideView;

    ClosePositionSection(ViewGroup parent, ContractDetailsContext contractDetailsFragment, ContractInfo contract, boolean isExpandable) {
        super(SECTION.getId(),
                parent,
                contractDetailsFragment,
                contract,
                R.layout.contract_details_section_position,
                AppResources.getString(SECTION.getCaptionId()),
                isExpandable);
    }

    private Control optionsSubscription() {
        return Control.getInstance();
    }

    @Override
    protected void onSetup(Object contract) {
        View rootViewLocal = getRootView();
        // The root starts GONE. isHidden shows it once a record carries a non-zero position.
        rootViewLocal.setVisibility(View.GONE);
        row2 = new PositionRowHolder(rootViewLocal);

        // Builds per-instance field sets from the static templates before adding fields, so fields
        // added for this user go into the instance sets rather than the static ones.
        templateDefault = new FieldSet(defaultTemplate);
        templateClose = new FieldSet(closeOrderTemplate);

        // PnL fields are added only for a logged-in user. The include-open-positions setting
        // decides whether the PnL field with or without open positions is added.
        if (ClientManager.initAlertService().isLoggedIn()) {
            if (ApplicationSettings.instance.isPnlIncludeOpenPosition()) {
                templateDefault.addField(FieldIds.PNL_WITH_OPEN_POSITIONS);
                templateClose.addField(FieldIds.PNL_WITH_OPEN_POSITIONS);
            } else {
                templateDefault.addField(FieldIds.PNL_WITHOUT_OPEN_POSITIONS);
                templateClose.addField(FieldIds.PNL_WITHOUT_OPEN_POSITIONS);
            }
        }

        if (optionsSubscription().stopAuth().isPortfolioShowZeroPositions()) {
            templateDefault.addField(FieldIds.ZERO_POSITIONS);
            templateClose.addField(FieldIds.ZERO_POSITIONS);
        }

        if (optionsSubscription().stopAuth().isOrderEditAccountData()) {
            templateDefault.addField(FieldIds.ACCOUNT_DATA);
            templateClose.addField(FieldIds.ACCOUNT_DATA);
        }
    }

    @Override
    protected View inflateTitle(String caption) {
        View titleHolder = super.inflateTitle(caption);

        ViewGroup sectionTitleExtraContainer = (ViewGroup) titleHolder.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(titleHolder.getContext()).inflate(R.layout.contract_details_section_position_value, sectionTitleExtraContainer);
        return titleHolder;
    }

    @Override
    protected void onInflated() {
        super.onInflated();

        rowHolder = new ClosePositionRowHolder(getRootView(), getDetailsContext());
        exerciseButton = getRootView().findViewById(R.id.btn_exercise_lapse);
        UiUtils.setVisibleOrGone(exerciseButton, canExercise());
        exerciseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDetailsContext().exerciseOption();
            }
        });
        closeSideView = getRootView().findViewById(R.id.btn_close_side);
    }

    @Override
    public FieldSet getRecordSet() {
        // Switching expanded state changes which fields are requested, so the extra close-order
        // data is asked for only while expanded.
        return (isExpanded() ? templateClose : templateDefault);
    }

    @Override
    public void updateRecord(ContractRecord record) {
        // The record is stored before the hide check, so it is kept even when the section ends up
        // hidden.
        setRow(record);
        if (isHidden(record)) {
            return;
        }

        // The quote status colour is computed once and shared by both row holders.
        int color = UiUtils.getQuoteStatusCode(record, record.getFactor(), false);
        // The expanded holder is bound only while expanded. The collapsed row is bound on every
        // update it exists for.
        if (isExpanded()) {
            rowHolder.bind(record, color);
        }
        if (row2 != null) {
            row2.bind(record, color);
        }
        UiUtils.setVisibleOrGone(exerciseButton, canExercise());
        // The close-side control is shown only when the record has a non-empty shortable value.
        boolean shortable = AppLog.isNotEmpty(record.getShortable());
        UiUtils.setVisibleOrGone(closeSideView, shortable);
        refreshText();
    }

    private boolean isHidden(ContractRecord record) {
        String position = record.getPosition();
        // Hides the section for an empty position, for the exact text "0", or when the record
        // supports a partitioned portfolio. For example, "0" hides it, while "0.5" or "-10" leaves
        // it visible unless the portfolio is partitioned.
        boolean needToHide = AppLog.isEmpty(position) || AppLog.matches(position, "0") || ContractDetailsActivity2.supportPartitionedPortfolio(record);
        int visibility = getRootView().getVisibility();
        int expectedVisibility = needToHide ? View.GONE : View.VISIBLE;
        if (visibility != expectedVisibility) {
            getRootView().setVisibility(expectedVisibility); // result of calculation may differs from the visibility status inherited from the GONE status set on empty initialisation
        }
        return needToHide;
    }

    private boolean canExercise() {
        // Exercise needs the record to be eligible and exercise to be enabled in the authorisation
        // settings. The button is re-evaluated on every update.
        return getDetailsContext().record().isEligible() && optionsSubscription().stopAuth().isExerciseEnabled();
    }

    private class ClosePositionRowHolder extends ExpandablePositionRow {
        private BottomSheetDialogFragment closeSideSheet = new CloseSideBottomSheet();
        private final int redColor;
        private final int blueColor;
        private final int secondaryColor;
        private TextView closePositionButton;
        private TextView closeSideButton;

        ClosePositionRowHolder(View rootView, final ContractDetailsContext contractDetailsFragment) {
            super(rootView);

            closePositionButton = (TextView) rootView.findViewById(R.id.btn_close_position);
            closePositionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contractDetailsFragment.createOrder('B', true, null);
                }
            });
            closeSideButton = (TextView) rootView.findViewById(R.id.btn_close_side);
            closeSideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same sheet instance is reused, so it is shown only if it is not already
                    // added, which prevents adding the fragment twice on repeated taps.
                    if(!closeSideSheet.isAdded()) {
                        closeSideSheet.show(contractDetailsFragment.getSupportFragmentManager(), closeSideSheet.getTag());
                    }
                }
            });

            // Colours are resolved from the current theme once, when the holder is built, and
            // reused on every bind.
            secondaryColor = UiUtils.resolveThemeColor(rootView.getContext(), R.attr.secondary_text);
            blueColor = UiUtils.resolveThemeColor(rootView.getContext(), R.attr.buy_blue_100);
            redColor = UiUtils.resolveThemeColor(rootView.getContext(), R.attr.common_red_100);
        }

        @Override
        public void bind(ContractRecord record, int pnlColor) {
            bindRowsWithoutDailyPnl(record, pnlColor,
                    record.getPosition(), record.getDailyPnl(), record.getRealizedPnl(), record.getClosePrice(), record.getOwnerName(), record.getBidPrice());
        }

        @Override
        protected void setPositionText(String text, boolean isHtml) {
            super.setPositionText(text, isHtml);

            boolean available = SECTION != null && SECTION.isVisible();
            boolean isShort = text.startsWith("-");
            // If the section id is not visible, both buttons are hidden and take the secondary
            // colour. Otherwise a short position such as "-100" gives blue and "100" gives red.
            int color = !available ? secondaryColor : (!isShort ? redColor : blueColor);
            closePositionButton.setTextColor(color);
            UiUtils.setVisibleOrGone(closePositionButton, available);

            closeSideButton.setTextColor(color);
            UiUtils.setVisibleOrGone(closeSideButton, available);
        }
    }
}
