/*
 * Supplies a table column whose cell holder binds the non-tabular portfolio partition rows: pie
 * charts with a legend, wizard rows with link buttons and a two-colour background, and position or
 * cash rows that can show a hide button. resolveRowView picks the binding by RowType and returns
 * the view that expand and collapse act on. The hide button finds its enclosing recycler view and
 * asks PartitionedPortfolioAdapter to collapse the row's parent section or subsection. Child views
 * are looked up on first use and cached in fields for later binds.
 */
package atws.activity.partitions;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.AppLog;

import atws.activityhelper.ActivityHelper;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.PiePosition;
import atws.shared.activity.partitions.PieRowData;
import atws.shared.activity.partitions.PieView;
import atws.shared.activity.partitions.RowType;
import atws.shared.chart.ChartDefaults;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.LinkButton;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.ui.table.BlockingTouchListener;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;

import java.util.List;

/**
 * Its role in this code is to hand out PartitionedRowViewHolder through createHolder.
 */
public class PartitionedRowType extends TableColumn<PartitionedPortfolioRow> {

    public PartitionedRowType() {
        super(50, Gravity.RIGHT, R.id.column_1, new String[]{AppResources.getString(R.string.UNKNOWN)});
    }

    @Override
    public CellViewHolder createHolder(View itemView) {
        return new PartitionedRowViewHolder(itemView);
    }


    public static class PartitionedRowViewHolder extends BasePartitionPortfolioRowViewHolder {

        public PartitionedRowViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Looked up once: for position rows inside the parent view, for cash rows inside the item
         * view.
         */
        private View hideButton;

        private LinearLayout legendLayout;

        private AdjustableTextView heading;

        private PieView pieView;

        private LayoutInflater inflater;

        @Override
        public String toString() {
            return "PortfolioModelsRowViewHolder[rowType=" + getRowType() + "]";
        }

        /**
         * Wizard rows use the whole content view as their type view and pie rows use the pie
         * parent; other types have none.
         */
        @Override
        protected View resolveTypeView(RowType type) {
            if (type == RowType.WIZARD) {
                return getContentView();
            } else if (type == RowType.PIE) {
                return itemView.findViewById(R.id.pieRowParent);
            }
            return null;
        }

        /**
         * Returns the view to expand or collapse: the item view for cash rows, its parent for
         * position rows and the wizard contents for wizard rows. Pie and other rows return null.
         */
        @Override
        protected View resolveRowView(PartitionedPortfolioRow row, RowType type) {
            View expandView = null;
            switch (type) {
                case CASH:
                    bindRow(row);
                    expandView = itemView;
                    break;
                case POSITION:
                    bindRow(row);
                    expandView = (View) itemView.getParent();
                    break;
                case WIZARD:
                    expandView = bindWizardRow(row);
                    break;
                case PIE:
                    bindPieRow(row);
                    break;
                default:
                    break;
            }
            return expandView;
        }

        /**
         * The hide button shows only on the last position under a parent that is expanded and,
         * when that parent is a section, not pinned; a row without a parent never shows it. For
         * example, the last position of an expanded pinned section stays without the button.
         */
        private void bindRow(final PartitionedPortfolioRow row) {
            PartitionedPortfolioRow.PositionData positionData = row.getPosition2();
            final PartitionedPortfolioRow.ContainerTopRowData parent = positionData.getParent();
            boolean showHideButton = positionData.isLast();

            if (showHideButton) {
                if (parent != null) {
                    showHideButton = parent.isExpanded();
                    if (showHideButton && parent instanceof PartitionedPortfolioRow.SectionData) {
                        showHideButton = !((PartitionedPortfolioRow.SectionData) parent).isPinned();
                    }
                } else {
                    showHideButton = false;
                }
            }

            if (hideButton == null) {
                RowType rowType = row.getType();
                if (rowType == RowType.POSITION) {
                    hideButton = ((ViewGroup) itemView.getParent()).findViewById(R.id.hide);
                } else if (rowType == RowType.CASH) {
                    hideButton = itemView.findViewById(R.id.hide);
                }
            }

            ActivityHelper.setViewVisibleOrGone(hideButton, showHideButton);

            // A new BlockingTouchListener is set on each bind, so a tap collapses the parent of
            // the row currently bound.
            if (showHideButton) {
                hideButton.setOnTouchListener(new BlockingTouchListener(hideButton) {
                    @Override
                    protected void onTap() {
                        hidePositionsClick(hideButton, parent);
                    }
                });
            }
        }

        /**
         * Wires the two link buttons to open the wizard's title and description through the alert
         * service, and renders the hint as HTML. The background is built from the start colour and
         * the step value.
         */
        private View bindWizardRow(PartitionedPortfolioRow row) {
            View expandView = itemView.findViewById(R.id.wizard_row_contents);
            final PartitionedPortfolioRow.WizardRowData wizard = row.getWizard();

            int color1 = wizard.getStartColor();
            int color2 = wizard.getStep();

            LinkButton wizardLinkButton = (LinkButton) itemView.findViewById(R.id.investmentStrategyWizardLinkButton);
            LinkButton findMoneyManagerButton = (LinkButton) itemView.findViewById(R.id.findMoneyManagerLinkButton);
            LinkTextView wizardAdText = (LinkTextView) itemView.findViewById(R.id.wizardAdMoneyManagerText);

            wizardLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClientManager.initAlertService().openUrl(wizard.getTitle(), true);
                }
            });

            findMoneyManagerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClientManager.initAlertService().openUrl(wizard.getDescription(), true);
                }
            });

            wizardAdText.setClickable(true);
            wizardAdText.setText(UiUtils.fromHtmlText(wizard.getHint()));
            wizardAdText.setMovementMethod(null);

            itemView.setBackgroundDrawable(new WizardBackgroundDrawable(color1, color2));

            // The wizard's own content visibility applies only while the row has no expand state,
            // so a state set by expanding or collapsing is not overridden on rebind.
            if (row.getExpandState() == null) {
                int visibility = wizard.isContentVisible() ? View.VISIBLE : View.GONE;
                if (expandView.getVisibility() != visibility) {
                    expandView.setVisibility(visibility);
                }
            }

            return expandView;
        }

        private void bindPieRow(PartitionedPortfolioRow row) {
            if (legendLayout == null) {
                legendLayout = (LinearLayout) itemView.findViewById(R.id.parentLegendView);
            }
            if (heading == null) {
                heading = (AdjustableTextView) itemView.findViewById(R.id.pieRowHeading);
            }
            if (pieView == null) {
                pieView = (PieView) itemView.findViewById(R.id.pieview);
            }

            PieRowData pie = row.getPie();
            heading.setTextColor(pie.getChartDefaults().getHeadingColor());
            pieView.setModel(pie);
            pieView.invalidate();
            bindLegend(pie);
        }

        /**
         * Legend rows are recreated only when their count changes; afterwards legend item i is
         * always bound to child i + 1. For example, with 3 existing rows and 5 items, the 3 are
         * removed and 5 inflated; with 3 items, nothing is inflated and the rows are just rebound.
         */
        private void bindLegend(PieRowData pie) {
            List<PiePosition> legend = pie.getLegendItems();
            int newViewCount = legend.size();
            // the first child of the legend layout is not a legend row
            int oldViewCount = legendLayout.getChildCount() - 1;
            if (oldViewCount != legend.size()) {
                if (oldViewCount > 0) {
                    legendLayout.removeViews(1, oldViewCount);
                }
                for (int i = 0; i < newViewCount; i++) {
                    if (inflater == null) {
                        inflater = (LayoutInflater) itemView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    }
                    View legendRow = inflater.inflate(R.layout.legend_row, legendLayout, false);
                    legendLayout.addView(legendRow);
                }
            }
            ChartDefaults chartDefaults = pie.getChartDefaults();
            int percentColor = chartDefaults.getPercentColor();
            int captionColor = chartDefaults.getCaptionColor();
            Typeface tfThin = chartDefaults.getThinTypeface();
            for (int i = 0; i < newViewCount; i++) {
                PiePosition item = legend.get(i);
                View child = legendLayout.getChildAt(i + 1);
                View indicator = child.findViewById(R.id.colorIndicator);
                indicator.setBackgroundColor(item.getColor());
                AdjustableTextView adjustableTextView = (AdjustableTextView) child.findViewById(R.id.percentage);
                adjustableTextView.setTextColor(percentColor);
                adjustableTextView.setTypeface(tfThin);
                adjustableTextView.setText(item.getPercentText());

                adjustableTextView = (AdjustableTextView) child.findViewById(R.id.legendCaption);
                adjustableTextView.setTextColor(captionColor);
                adjustableTextView.setText(item.getCaption());
            }
        }

        /**
         * Walks up from the hide button to its recycler view, whose adapter is cast to
         * PartitionedPortfolioAdapter. If no recycler view is found, the tap does nothing.
         */
        static void hidePositionsClick(View hideView, PartitionedPortfolioRow.ContainerTopRowData parent) {
            AppLog.info("hidePositionsClick for row " + parent);
            OneWayScrollPaceableRecyclerView recyclerview = OneWayScrollPaceableRecyclerView.findChildParent(hideView);
            if (recyclerview != null) {
                ((PartitionedPortfolioAdapter) recyclerview.getAdapter()).animateCollapse(parent);
            }
        }
    }

}
