/*
 * Shows a list of comparable securities from a MuniCompliance object inside a collapsible
 * order-entry header panel. Each security gets an inflated row with title, description, a
 * last-trade line and an ask or bid quote coloured by the order side. Tapping a row starts the
 * activity class supplied by Providers, passing the contract data. The bondsHolder container is
 * only set in onCreateViews, so showComparableBonds must not run before that.
 */
package atws.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppLog;

import messages.fields.MessageFields;

import app.order.MuniCompliance;
import app.order.MuniCompliance.ComparableSecurity;

import atws.app.R;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.ui.OrderEntryHeaderPanel;
import atws.shared.util.UiUtils;

import java.util.List;

public class ComparableBondsView extends OrderEntryHeaderPanel {
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Both colours are read from the theme once, in the constructor. Red marks the ask when buying
     * and blue marks the bid when selling.
     */
    private final int redColor;
    private final int blueColor;

    /**
     * Null until onCreateViews runs; showComparableBonds dereferences it without a check.
     */
    private LinearLayout bondsHolder;

    public ComparableBondsView(Context context, View rootView, int viewId, int buttonId, String prefKey, boolean startExpanded) {
        super(rootView, viewId, buttonId, prefKey, startExpanded);
        // Kept both for inflating rows and for starting the detail activity when a row is clicked.
        this.context = context;
        inflater = LayoutInflater.from(context);
        redColor = UiUtils.resolveThemeColor(context, R.attr.common_red_100);
        blueColor = UiUtils.resolveThemeColor(context, R.attr.buy_blue_100);
    }

    @Override
    protected void onCreateViews() {
        super.onCreateViews();
        hideLegsSum();
        bondsHolder = (LinearLayout) getRootView().findViewById(R.id.comparable_bonds_holder);
    }

    /**
     * A null muniCompliance is ignored and leaves the previous rows and visibility as they were.
     * Otherwise every row is rebuilt from scratch, and the side is passed to each row.
     */
    public void showComparableBonds(MuniCompliance muniCompliance, char side) {
        if (muniCompliance != null) {
            // Clearing first stops repeated calls from stacking a second copy of every row.
            bondsHolder.removeAllViews();
            List<ComparableSecurity> bonds = muniCompliance.getComparables();
            // With no comparables the whole panel is set to GONE, so it takes no space instead of
            // showing an empty header.
            getRootView().setVisibility(bonds.size() > 0 ? View.VISIBLE : View.GONE);
            for (final ComparableSecurity bond : bonds) {
                // Inflating with attachToRoot false uses the holder's layout params without
                // attaching the row; addView below attaches it exactly once.
                final View itemView = inflater.inflate(R.layout.comparable_bond_item, bondsHolder, false);
                bindBondItem(bond, itemView, side);
                bondsHolder.addView(itemView);
            }
        }
    }

    private void bindBondItem(final ComparableSecurity bond, View itemView, char side) {
        // Only 'B' counts as buying; any other char is treated as the selling side.
        final boolean buy = 'B' == side;

        final TextView title = (TextView) itemView.findViewById(R.id.title);
        final TextView description = (TextView) itemView.findViewById(R.id.description);
        final TextView last = (TextView) itemView.findViewById(R.id.last);
        final TextView bidAsk = (TextView) itemView.findViewById(R.id.bid_ask);

        title.setText(AppLog.formatValue(bond.getFieldValue(MessageFields.TITLE)) + AppLog.formatValue(bond.getFieldValue(MessageFields.TITLE_SUFFIX)));
        description.setText(bond.getFieldValue(MessageFields.DESCRIPTION));

        // Builds "Last: <last> (<lastYield>) <trade date>", and the bracketed yield is added only
        // when it is non-empty. For example, last 101.5 with yield 3.2 gives "Last: 101.5 (3.2) "
        // followed by the date.
        final StringBuilder text = new StringBuilder();
        text.append(AppResources.getString(R.string.LAST)).append(": ")
                .append(AppLog.formatValue(bond.getLast())).append(" ");
        if (AppLog.isNotEmpty((CharSequence) bond.getLastYield())) {
            text.append("(")
                    .append(AppLog.formatValue(bond.getLastYield()))
                    .append(") ");
        }
        text.append(AppLog.formatValue(bond.getLastTradeDate()));
        last.setText(text.toString());

        // A quote needs both price and size; if either is null, the row shows the side-dependent
        // "no asks" or "no bids" text instead.
        if (bond.getPrice() != null && bond.getSize() != null) {
            final StringBuilder askBid = new StringBuilder();
            askBid.append(AppResources.getString(buy ? R.string.ASK : R.string.BID)).append(": ");
            // Records where the label ends so that only the value is coloured. For "Ask: 99.5@100
            // (3.1)" pos is 5, and the span runs from index 5 to the end.
            int pos = askBid.length();
            askBid.append(AppLog.formatValue(bond.getPrice()))
                    .append("@");

            askBid.append(AppLog.formatValue(bond.getSize()));
            if (AppLog.isNotEmpty((CharSequence) bond.getYield())) {
                askBid.append(" (")
                        .append(AppLog.formatValue(bond.getYield()))
                        .append(")");
            }
            final String text2 = askBid.toString();
            SpannableString span = new SpannableString(text2);
            span.setSpan(new ForegroundColorSpan(buy ? redColor : blueColor), pos, text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bidAsk.setText(span);
        } else {
            bidAsk.setText(AppResources.getString(buy ? R.string.NO_ASKS : R.string.NO_BIDS));
        }
        // The click handler builds the contract parcel from conidEx, security type and title,
        // leaving every other slot null. It puts the parcel under the "atws.contractdetails.data"
        // extra, which the started activity reads.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ContractSelectedParcelable contractSelected = new ContractSelectedParcelable(bond.getConidEx(), null, null,
                        bond.getFieldValue(MessageFields.SEC_TYPE), null, null,
                        bond.getFieldValue(MessageFields.TITLE), null, null, null, null);
                final Intent intent = new Intent(context,
                        Providers.getActivityClass());
                intent.putExtra("atws.contractdetails.data", contractSelected);
                context.startActivity(intent);
            }
        });
    }
}
