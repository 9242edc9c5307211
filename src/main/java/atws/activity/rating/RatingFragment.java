/*
 * Builds the rating screen. The layout's text is rendered as HTML, and its link asks for feedback.
 * The rating button logs a RATE feedback event and passes the app market link to the alert
 * service. Each time the view is built, RatingPrompt.schedule is called with null.
 */
package atws.activity.rating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppLog;

import atws.activity.base.BaseRootFragment;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.analytics.RatingPrompt;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.UiUtils;

public class RatingFragment extends BaseRootFragment {

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rating, container, false);

        final LinkTextView linkTextView = (LinkTextView) view.findViewById( R.id.ratingTextView);
        // The text read from the layout is parsed as HTML and set back on the same view, so any
        // markup in it shows as formatted text and links.
        CharSequence htmlText = UiUtils.fromHtmlText(linkTextView.getText().toString());
        linkTextView.setText(htmlText);
        linkTextView.linkClickCallback(new Runnable() {
            @Override
            public void run() {
                RatingPrompt.promptFeedback();
            }
        }, true);

        view.findViewById(R.id.ratingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingPrompt.logFeedback("RATE");
                String marketLink = UiUtils.getMarketLink(getContext());
                // When no market link can be built for this context, the only effect is an alert
                // in the log.
                if (marketLink != null) {
                    ClientManager.initAlertService().setFlag(marketLink, true);
                } else {
                    AppLog.logAlert("Unable to open app market! " + marketLink);
                }
            }
        });

        RatingPrompt.schedule(null);

        return view;
    }
}
