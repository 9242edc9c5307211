/*
 * Bottom sheet that shows one of two portfolio intros: the daily P&L time zone intro or the base
 * currency intro. create stores the chosen type in the fragment arguments, onCreate reads it back,
 * and onCreateView picks the layout, the message text and a configuration tab key from it. The
 * change-configuration button dismisses the sheet and opens the configuration screen at that tab,
 * so each intro leads to its own setting.
 */
package atws.activity.portfolio;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.config.ConfigurationActivity;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public class IntroBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Values for the type passed to create; any value other than BASE_CURRENCY is shown as the
     * time zone intro.
     */
    public static final int DAILY_PNL_TIMEZONE = 0;
    public static final int BASE_CURRENCY = 1;

    private static final String INTRO_TYPE = "INTRO_TYPE";
    /**
     * Stays 0, the DAILY_PNL_TIMEZONE value, when the fragment has no arguments.
     */
    private int m_introType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments are null when the fragment was built without create, and the default type is
        // then kept.
        if (args != null) {
            m_introType = args.getInt(INTRO_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutResId;
        final String tab;
        // Layout and tab key are chosen together; for example, type 5 gets the time zone layout
        // and the TIMEZONE_SELECT tab.
        if (m_introType == BASE_CURRENCY) {
            layoutResId = R.layout.portfolio_base_currency_intro_bottom_sheet;
            tab = "SHOW_POSITION_VALUE_IN_BASE_CURRENCY";
        } else {
            layoutResId = R.layout.portfolio_daily_pnl_timezone_intro_bottom_sheet;
            tab = "TIMEZONE_SELECT";
        }

        View rootView = inflater.inflate(layoutResId, container, false);

        // The base currency message resource is parsed as HTML before it is shown.
        if (m_introType == BASE_CURRENCY) {
            ((TextView) rootView.findViewById(R.id.italicized_message)).setText(Html.fromHtml(AppResources.getString(R.string.BASE_CURRENCY_SHEET_MESSAGE)));
        } else {
            TextView descriptionTxv = (TextView) rootView.findViewById(R.id.current_time_zone_message);
            // A rolling time zone gets the plain message; otherwise the message is formatted with
            // the daily P&L reset text taken from the view's context.
            if (UiUtils.isRollingTimeZone()) {
                descriptionTxv.setText(R.string.PNL_TIMEZONE_SHEET_MESSAGE_0);
            } else {
                descriptionTxv.setText(AppResources.getFormattedString(R.string.PNL_TIMEZONE_SHEET_MESSAGE_0_WITH_TIME_ZONE,
                        new Object[]{UiUtils.getDailyPnlResetText(descriptionTxv.getContext(), true)}));
            }
        }

        rootView.findViewById(R.id.change_configuration).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getActivity returns null once the fragment is detached, and the click
                        // then does nothing, not even dismiss.
                        FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity != null) {
                            // The sheet is dismissed before the configuration screen is started
                            // for a result with the tab chosen in onCreateView.
                            dismiss();
                            ConfigurationActivity.startConfigurationActivityForResult(
                                    fragmentActivity,
                                    tab,
                                    false
                            );
                        }
                    }
                }
        );

        return rootView;
    }

    /**
     * The type is placed in arguments rather than a field, so the framework restores it when it
     * recreates the fragment and onCreate can read it again.
     */
    public static IntroBottomSheetDialog create(int type) {
        Bundle args = new Bundle();
        args.putInt(INTRO_TYPE, type);

        IntroBottomSheetDialog fragment = new IntroBottomSheetDialog();
        fragment.setArguments(args);
        return fragment;
    }
}
