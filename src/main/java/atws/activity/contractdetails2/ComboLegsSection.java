/*
 * Shows the legs of a combo contract as one row per leg inside a contract-details section, with a
 * leg count in the section title. The leg text comes from the data source at setup and from record
 * updates afterwards. parseLegs turns it into a list of word lists, and fillLegsContainer inflates
 * a row for each leg, colouring buy and sell words. The steps must run in order: inflateTitle
 * creates the header holding the count view, onSetup reads colours and the initial text, and
 * onInflated finds the container and draws the rows.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fields.FieldIds;
import fields.FieldSet;
import app.control.ContractRecord;
import app.core.AppLog;
import app.prompt.ContractInfo;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComboLegsSection extends ContractDetailsSection {

    /**
     * Public, static and not final; supplies both the section id and the caption id passed to the
     * base constructor.
     */
    public static CdSectionWrapperId DEFAULT_SOURCE = CdSectionWrapperId.LEGS;

    /**
     * Fields returned from getRecordSet for this section: security type, exchange and the combo
     * legs text that updateRecord reads.
     */
    private static final FieldSet LEGS_FIELDS = new FieldSet(FieldIds.SEC_TYPE, FieldIds.EXCHANGE, FieldIds.COMBO_LEGS);

    private LinearLayout legsContainer;

    private TextView legsCountView;

    /**
     * Last leg text drawn or read; updateRecord compares new record text against it to skip
     * redrawing unchanged legs.
     */
    private String legsText;

    private int buyColor;

    private int sellColor;

    /**
     * Set by inflateTitle; onSetup looks up the count view inside it, so the title must be
     * inflated before onSetup or that lookup fails on null.
     */
    private View headerView;

    private Button legsButton;

    ComboLegsSection(ViewGroup ll, ContractDetailsContext detailsContext, ContractInfo dataSource) {
        super(DEFAULT_SOURCE.getId(), ll, detailsContext, dataSource, R.layout.contract_details_section_legs, DEFAULT_SOURCE.getCaptionId());
    }

    @Override
    protected void onSetup(Object source) {
        buyColor = UiUtils.resolveThemeColor(getDetailsContext().activity(), R.attr.buy_blue_100);
        sellColor = UiUtils.resolveThemeColor(getDetailsContext().activity(), R.attr.common_red_100);
        legsCountView = (TextView) headerView.findViewById(R.id.legs_sum);
        // Stored so onInflated can draw the same legs once the container view exists.
        legsText = getDataSource().getLegsText();
        List<List<String>> legs = parseLegs(legsText);

        // With no legs, or no count view in the header layout, the count text keeps its layout
        // value.
        if (legs.size() > 0 && legsCountView != null) {
            legsCountView.setText("" + legs.size());
        }
    }

    @Override
    protected View inflateTitle(String caption) {
        View cv = super.inflateTitle(caption);
        ViewGroup titleContainer = (ViewGroup) cv.findViewById(R.id.sectionTitleExtraContainer);
        headerView = LayoutInflater.from(cv.getContext()).inflate(R.layout.combo_legs_section_header, titleContainer);
        return cv;
    }

    @Override
    protected void onInflated() {
        View rootView = getRootView();
        legsContainer = (LinearLayout) rootView.findViewById(R.id.legs_details_description);
        legsButton = (Button) rootView.findViewById(R.id.legs_details_button);
        legsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDetailsContext().openLegsWatchList();
            }
        });
        // Depends on legsText and the colours set in onSetup; if legsText is still null, parseLegs
        // returns an empty list and no rows are drawn.
        List<List<String>> legs = parseLegs(legsText);
        showLegs(legs);
    }

    @Override
    public FieldSet getRecordSet() {
        return LEGS_FIELDS;
    }

    @Override
    public void updateRecord(ContractRecord record) {
        String newLegs = record.getLegs();
        // legsContainer is null until onInflated runs, so updates that arrive earlier are dropped,
        // and legsText keeps the text read in onSetup.
        if (legsContainer != null && !AppLog.areEqual(legsText, AppLog.normalize(newLegs))) {
            legsText = newLegs;
            List<List<String>> legs = parseLegs(legsText);
            // A null leg text parses to an empty list, so the rows already shown stay on screen
            // instead of being cleared.
            if (legs.size() > 0) {
                showLegs(legs);
            }
        }
    }

    private void showLegs(List<List<String>> legs) {
        if (legs.size() > 0) {
            if (legsCountView != null) {
                legsCountView.setText("" + legs.size());
            }
            fillLegsContainer(legsContainer, legs, buyColor, sellColor);
        }
    }

    /**
     * Rebuilds the container from scratch: every old row is removed, then one combo_legs_details
     * row is inflated per leg, and its child views take the leg's words in order. Only min(child
     * count, word count) children are filled; extra words are dropped and extra children keep
     * their layout state. Public and static so other screens can draw legs with their own colours.
     * A null container or list leaves the views untouched.
     */
    public static void fillLegsContainer(ViewGroup legsContainer, List<List<String>> legs, int buyColor, int sellColor) {
        if (legsContainer == null || legs == null) {
            return;
        }

        Context ctx = legsContainer.getContext();
        legsContainer.removeAllViews();
        for (List<String> leg : legs) {
            LinearLayout llLeg = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.combo_legs_details, legsContainer, false);
            int charCount = llLeg.getChildCount();
            for (int i = 0, len = Math.min(charCount, leg.size()); i < len; i++) {
                AdjustableTextView tv = (AdjustableTextView) llLeg.getChildAt(i);
                String currentText = leg.get(i);
                // Matches both the fixed word and its localized string, so e.g. a leg "Buy 1 XYZ"
                // gets its first cell in buyColor; cells matching neither keep the row layout's
                // default colour because each row is freshly inflated.
                if (AppLog.equalsIgnoreEmpty(currentText, "Buy") || AppLog.equalsIgnoreEmpty(currentText, AppResources.getString(R.string.BUY))) {
                    tv.setTextColor(buyColor);
                } else if (AppLog.equalsIgnoreEmpty(currentText, "Sell") || AppLog.equalsIgnoreEmpty(currentText, AppResources.getString(R.string.SELL))) {
                    tv.setTextColor(sellColor);
                }
                tv.setText(currentText);
                tv.setVisibility(View.VISIBLE);
            }
            legsContainer.addView(llLeg);
        }
    }

    /**
     * Splits the text into legs on "<br>" and each leg into words on single spaces. Example: "Buy
     * 1 XYZ<br>Sell 2 QRS" gives [[Buy, 1, XYZ], [Sell, 2, QRS]]. Two spaces in a row leave an
     * empty word between them. Null input gives an empty list, never null.
     */
    public static List<List<String>> parseLegs(String legsStr) {
        List<List<String>> result = new ArrayList<>();
        if (legsStr != null) {
            String[] legsArray = legsStr.split("<br>");
            if (legsArray != null) {
                for (String leg : legsArray) {
                    String[] legParts = leg.split(" ");
                    if (legParts != null) {
                        // Copied into an ArrayList so callers get a resizable list rather than the
                        // fixed-size view Arrays.asList returns.
                        List<String> legDetails = new ArrayList<>(Arrays.asList(legParts));
                        result.add(legDetails);
                    }
                }
            }
        }
        return result;
    }
}
