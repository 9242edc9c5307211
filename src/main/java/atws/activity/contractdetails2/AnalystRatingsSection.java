/*
 * Shows the TipRanks analyst ratings and sentiment links for a contract, and keeps the section
 * hidden until the subscription reports TipRanks data. refreshWhenReady hands refreshRunnable to
 * the subscription through runWhenTipRanksReady. When it runs, it moves to the UI thread and calls
 * updateRatings, which shows or hides the root and the two links. Each link opens TipRanks with
 * the tapped widget first and the other widget second, but only while the other link is visible.
 * clearListeners drops the runnable and both view references, and updateRatings then does nothing.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.prompt.ContractInfo;
import atws.activity.tipranks.TipRanksUrlFormer;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.UiUtils;

public class AnalystRatingsSection extends ContractDetailsSection {
    public static final CdSectionWrapperId SECTION = CdSectionWrapperId.RATINGS;

    private TextView analystRatingsView;
    private TextView sentimentNewsView;
    private final ContractDetailsSubscription2 subscription2;

    /**
     * Posts updateRatings to the UI thread with runOnUiThread because that method changes view
     * visibility. The subscription runs this runnable through runWhenTipRanksReady.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            getDetailsContext().activity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRatings();
                }
            });
        }
    };

    AnalystRatingsSection(ViewGroup parent, ContractDetailsActivity2 contractDetailsFragment, ContractInfo contract) {
        super(SECTION.getId(), parent, contractDetailsFragment, contract, R.layout.contract_details_2_analyst_ratings_section, SECTION.getCaptionId());

        subscription2 = contractDetailsFragment.getSubscription();
    }

    @Override
    protected void onSetup(Object arg) {
        // The root starts hidden and is hidden again after inflation, so updateRatings is the only
        // thing that can show it.
        setRootVisible(false);
    }

    @Override
    protected void onInflated() {
        super.onInflated();

        ViewGroup rootView = getContainer();
        analystRatingsView = (TextView) rootView.findViewById(R.id.tipranks_analyst_ratings);
        sentimentNewsView = (TextView) rootView.findViewById(R.id.tipranks_sentiment_news);

        final ContractDetailsActivity2 activity = (ContractDetailsActivity2) getDetailsContext().activity();
        analystRatingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The array has one slot for the tapped widget plus one more if the other link is
                // visible. For example, if the sentiment link is visible this yields [COVERAGE,
                // ANALYSIS]; otherwise it yields just [COVERAGE].
                CharSequence[] sectionList = new CharSequence[(sentimentNewsView.getVisibility() == View.VISIBLE) ? 2 : 1];
                sectionList[0] = TipRanksUrlFormer.WidgetType.COVERAGE.name();
                if(sectionList.length == 2) {
                    sectionList[1] = TipRanksUrlFormer.WidgetType.ANALYSIS.name();
                }
                activity.openTipRanks(TipRanksUrlFormer.WidgetType.COVERAGE, sectionList);
            }
        });
        sentimentNewsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the listener above. Here ANALYSIS comes first, and COVERAGE is added
                // only while the ratings link is visible.
                CharSequence[] sectionList = new CharSequence[(analystRatingsView.getVisibility() == View.VISIBLE) ? 2 : 1];
                sectionList[0] = TipRanksUrlFormer.WidgetType.ANALYSIS.name();
                if(sectionList.length == 2) {
                    sectionList[1] = TipRanksUrlFormer.WidgetType.COVERAGE.name();
                }
                activity.openTipRanks(TipRanksUrlFormer.WidgetType.ANALYSIS, sectionList);
            }
        });

        super.setRootVisible(false);
    }

    /**
     * Only registers for subscription updates; the section stays hidden until ratings arrive.
     */
    public void refreshWhenReady() {
        subscription2.runWhenTipRanksReady(refreshRunnable);
    }
    private void updateRatings() {
        boolean hasRatings = subscription2.isTipRanksSupported();
        // Acts only when the supported flag differs from the current root visibility. The two
        // links are therefore re-evaluated only when the section flips between shown and hidden.
        // Once clearListeners has nulled the views, this check skips the update entirely.
        if (hasRatings != isVisible() &&
                analystRatingsView != null && sentimentNewsView != null) {
            setRootVisible(hasRatings);
            UiUtils.setVisibleOrGone(analystRatingsView, subscription2.hasTipRanksSummary());
            UiUtils.setVisibleOrGone(sentimentNewsView, subscription2.hasTipRanksDetailed());
        }
    }

    @Override
    public void clearListeners() {
        // Drops the runnable and both view references so that a late callback cannot reach the
        // released views.
        refreshRunnable = null;
        sentimentNewsView = null;
        analystRatingsView = null;
        super.clearListeners();
    }
}
