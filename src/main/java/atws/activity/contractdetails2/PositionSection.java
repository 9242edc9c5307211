/*
 * Shows one ItemAttributes entry of a contract as a position section. The section uses the caption
 * as its id, has an empty title string, and has a tinted bullet in the title. bind stores the
 * record, sets the title text and bullet tint, decides whether the exercise button is shown, and
 * feeds both the collapsed PositionRow and the expanded PositionHolder. The holder keeps the last
 * bound ItemAttributes in the section's position field, and the close-position button sends that
 * value with its order. createSubscription returns null, so the data comes from whoever calls bind
 * rather than from a subscription of this section.
 */
package atws.activity.contractdetails2;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.ContractRecord;
import app.fix.ItemAttributes;
import app.prompt.ContractInfo;
import app.prompt.SecType;
import atws.activity.contractdetails.ExpandablePositionRow;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.util.UiUtils;

public class PositionSection extends ZigzagTooltipSection {

    private PositionRow positionRow;

    private TextView sectionTitleView;
    private View bulletView;
    private PositionHolder holder;
    private ItemAttributes position;
    private View exerciseButton;

    /**
     * The private constructor forces callers to go through createExpandable or
     * createNonExpandable. The caption is passed as the section id, and the title string is left
     * empty.
     */
    private PositionSection(String caption, ViewGroup parent, ContractDetailsContext contractDetailsFragment, ContractInfo contract, boolean isExpandable) {
        super(
                caption,
                parent,
                contractDetailsFragment,
                contract,
                R.layout.contract_details_section_position,
                "",
                isExpandable);
    }

    public static PositionSection createExpandable(String caption, ViewGroup parent, ContractDetailsContext contractDetailsFragment, ContractInfo contract) {
        return new PositionSection(caption, parent, contractDetailsFragment, contract, true);
    }

    public static PositionSection createNonExpandable(String caption, ViewGroup parent, ContractDetailsContext contractDetailsFragment, ContractInfo contract) {
        return new PositionSection(caption, parent, contractDetailsFragment, contract, false);
    }

    @Override
    protected void onSetup(Object arg) {
        View rootViewLocal = getRootView();
        positionRow = new PositionRow(rootViewLocal);
    }

    @Override
    protected View inflateTitle(String caption) {
        View titleHolder = super.inflateTitle(caption);

        ViewGroup sectionTitleExtraContainer = (ViewGroup)titleHolder.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(titleHolder.getContext()).inflate(R.layout.contract_details_section_position_value, sectionTitleExtraContainer);

        // The bullet is forced visible here, and bind later tints its background.
        bulletView = titleHolder.findViewById(R.id.bullet);
        bulletView.setVisibility(View.VISIBLE);
        sectionTitleView = (TextView) titleHolder.findViewById(R.id.sectionTitle);

        return titleHolder;
    }

    @Override
    protected void onInflated() {
        super.onInflated();

        holder = new PositionHolder(getRootView(), getDetailsContext());
        exerciseButton = getRootView().findViewById(R.id.btn_exercise_lapse);
        // Exercise starts hidden. bind may show it.
        UiUtils.setVisibleOrGone(exerciseButton, false);
    }

    public void bind(ContractRecord record, ItemAttributes position) {
        setRow(record);
        String url = position.getClickUrl();
        // When getClickUrl is non-null, it is parsed with Color.parseColor and applied to the
        // bullet's background as an SRC_ATOP colour filter.
        if(url != null) {
            Drawable background = bulletView.getBackground();
            if(background != null) {
                background.setColorFilter(new PorterDuffColorFilter(Color.parseColor(url), PorterDuff.Mode.SRC_ATOP));
            }
        }
        sectionTitleView.setText(position.getCode());
        refreshText();
        // Exercise is shown only when the record's side maps to an option-like SecType and the
        // position reports hasFreePageUrl.
        UiUtils.setVisibleOrGone(exerciseButton, SecType.forCode(record.getSide()).isOptionLike() && position.hasFreePageUrl());
        int color = UiUtils.getQuoteStatusCode(record, record.getFactor(), false);
        // The expanded holder is bound whenever it exists, so it stays current while collapsed.
        if (holder != null) {
            holder.bind(record, position, color);
        }
        if (positionRow != null) {
            positionRow.bind(record, position, color);
        }
    }

    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        // Partition allocations are recomputed after every expand or collapse.
        getDetailsContext().updatePartitionAllocations();
    }

    @Override
    protected SectionSubscription createSubscription(ContractDetailsContext detailsContext) {
        return null;
    }


    /**
     * The expanded row. The close-side button is always hidden. The close-position button shows
     * only when the position's page is enabled.
     */
    private class PositionHolder extends ExpandablePositionRow {
        private final int blueColor;
        private final int redColor;
        private TextView closePositionButton;
        private TextView closeSideButton;

        PositionHolder(View rootView, final ContractDetailsContext contractDetailsFragment) {
            super(rootView);

            closePositionButton = (TextView) rootView.findViewById(R.id.btn_close_position);
            closePositionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the section's position field at tap time, so the order uses the most
                    // recently bound ItemAttributes. Before any bind, that value is null.
                    contractDetailsFragment.createOrder('B', true, PositionSection.this.position);
                }
            });
            closePositionButton.setVisibility(View.GONE);
            closeSideButton = (TextView) rootView.findViewById(R.id.btn_close_side);
            closeSideButton.setVisibility(View.GONE);

            blueColor = UiUtils.resolveThemeColor(rootView.getContext(), R.attr.buy_blue_100);
            redColor = UiUtils.resolveThemeColor(rootView.getContext(), R.attr.common_red_100);
        }

        void bind(ContractRecord record, ItemAttributes position, int pnlColor) {
            // Stores the position so that the close-position click listener can use it.
            PositionSection.this.position = position;
            bindRowsWithoutDailyPnl(record, pnlColor,
                    position.getFreePageUrl(), position.getApplyUrl(), position.getMoreVideosUrl(), position.getFullUpdateLink(), position.getClickBannerUrl(), position.getReplayUrl());
            boolean isPageEnabled = position.isPageEnabled();
            closePositionButton.setVisibility(isPageEnabled ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void setPositionText(String text, boolean isHtml) {
            super.setPositionText(text, isHtml);

            // A text starting with "-", such as "-5", gives blue. Any other text gives red.
            int color = text.startsWith("-") ? blueColor : redColor;
            closePositionButton.setTextColor(color);
        }
    }
}
