/*
 * Chooses and remembers the chart period for an instrument, shows a period's display label, and
 * builds the study subscription dialog. selectPeriod and findPeriodInList share state through the
 * chart period, the default full period and a changer flag in ApplicationSettings. When
 * findPeriodInList has to fall back to a period, it sets the flag to PARTIAL_PERIOD_CHANGER. The
 * next selectPeriod call sees that flag, restores the default full period and sets the flag back
 * to FULL_PERIOD_CHANGER.
 */
package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import app.core.AppLog;
import app.core.ObjectList;
import app.sso.SsoAction;
import atws.shared.ResourceIds;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.util.UiUtils;
import chart.LongBounds;
import app.prompt.SecType;

/**
 * last selected period is stored in the ApplicationSettings.
 */
public class ChartPeriodHelper extends LongBounds {
    /**
     * Written by findPeriodInList whenever it falls back to the last period in its list.
     */
    private static String lastPeriod = "1m";

    /**
     * selects period for new instrument
     *
     * @param bsList contains list of possible Bar Sizes for instrument
     */
    public static String selectPeriod(ObjectList bsList) {
        String period;

        // A pending partial change means the current period came from a fallback, so the default
        // full period is restored without looking at bsList.
        if (AppLog.equalsIgnoreEmpty(ApplicationSettings.instance.getChartPeriodChanger(), "PARTIAL_PERIOD_CHANGER")) {
            //check changer value, and choose chart period to select.
            period = ApplicationSettings.instance.getDefaultFullChartPeriod();
            ApplicationSettings.instance.setChartPeriod(period);
            ApplicationSettings.instance.setChartPeriodChanger("FULL_PERIOD_CHANGER");
            return period;
        }

        // From here on, the flag is reset to FULL before the search, whatever the search finds.
        period = ApplicationSettings.instance.getChartPeriod();
        ObjectList periods = bsList;
        int size = AppLog.isEmptyList(periods) ? 0 : periods.size();
        ApplicationSettings.instance.setChartPeriodChanger("FULL_PERIOD_CHANGER");
        for (int i = 0; i < size; i++) {
            // A match makes the saved period the new default full period; for example, a saved
            // "1d" found in the list is both stored and returned.
            if (AppLog.equalsIgnoreEmpty((String) periods.get(i), period)) {
                ApplicationSettings.instance.setDefaultFullChartPeriod(period);
                return period;
            }
        }
        // If the list has entries but the saved period is not among them, the default full period
        // is returned and the saved chart period is left unchanged.
        if (size > 0) {
            return ApplicationSettings.instance.getDefaultFullChartPeriod();
        }
        // An empty list, as judged by isEmptyList, gives null.
        return null;
    }

    /**
     * Searches the current chart period in the given list; if it is missing,
     * the last element of the list is taken and the change is marked as partial.
     */
    public static String findPeriodInList(ObjectList periods) {
        String chartPeriod = ApplicationSettings.instance.getChartPeriod();
        // The list is dereferenced directly, so periods must not be null.
        int size = periods.size();

        for (int i = 0; i < size; i++) {
            if (AppLog.equalsIgnoreEmpty((String) periods.get(i), chartPeriod)) {
                // A match marks the change as partial unless a subscription change is in progress;
                // the SUBSCRIPTION_CHANGER flag is kept as it is.
                if (!AppLog.equalsIgnoreEmpty(ApplicationSettings.instance.getChartPeriodChanger(), "SUBSCRIPTION_CHANGER")) {
                    ApplicationSettings.instance.setChartPeriodChanger("PARTIAL_PERIOD_CHANGER");
                }
                return chartPeriod;
            }
        }
        if (size > 0) {
            ApplicationSettings.instance.setChartPeriodChanger("PARTIAL_PERIOD_CHANGER");
            // The fallback is the last element of the list, and it is also kept in lastPeriod.
            lastPeriod = (String) periods.lastElement();
            return lastPeriod;
        }
        return null;
    }


    public static String translateChartPeriod(String chartPeriod) {
        // The tab formatter is tried first and the label formatter second; if neither knows the
        // value, it is logged and returned untranslated.
        ChartTabs.ChartTabFormatter ctf = ChartTabs.ChartTabFormatter.find(chartPeriod);
        if (ctf != null) {
            return ctf.getLabel();
        }
        ChartTabs.ChartTabLabelFormatter ctlf = ChartTabs.ChartTabLabelFormatter.find(chartPeriod);
        if (ctlf != null) {
            return ctlf.getLabel();
        }
        AppLog.logAlert("no translation for BarSize/ChartPeriod[" + chartPeriod + "]");
        return chartPeriod;
    }
    
    public static Boolean isBarSizeSupported(String secType) {
        // Only the FOREX code can return true, and then only when FX precision display is on;
        // every other type, null included, gives false.
        return SecType.FOREX.getCode().equals(secType) ? ApplicationSettings.instance.isShowFxPrecision() : false;
    }

	/**
	 * Returns null when args is missing; otherwise it builds a cancelable OK/Cancel prompt for the
	 * study named in args.
	 */
	public static Dialog createStudySubscriptionDialog(final Bundle args, final Activity activity) {
		
		if (args == null) {
			AppLog.logAlert("failed to open Subscription Dialog for studies since no arguments provided.");
			return null;
		}
		
	    AlertDialog.Builder builder = UiUtils.createAlertBuilder(activity);
	    
	    final String studyName = args.getString("atws.study.name");
	    builder.setCancelable(true)
	    		.setMessage(AppResources.getFormattedString(ResourceIds.StringIds.SUBSCRIPTION_TO_STUDY_IS_REQUIRED, new Object[] { studyName }));
	    
	    // Both buttons share one listener, but only the positive button starts authentication;
	    // every path that closes the dialog removes it from the activity.
	    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (DialogInterface.BUTTON_POSITIVE == which) {	
					String serviceIDs = args.getString("atws.study.service_ids");
					AppLog.log(String.format("subscribe for study='%s', serviceIDs='%s'", studyName, serviceIDs), true);
					SsoAction m = SsoAction.ACCT_MGMT;
					// This builds a copy of ACCT_MGMT with the same action, service and web-access
					// values, but with the service ids read from args.
					AssoAuthenticator.authenticate(new SsoAction(m.getAction(), m.getService(), m.isWebAccess(), SsoAction.parseServiceIds(serviceIDs)), true);
				}
				// 86 is the id of the study subscription dialog
		        activity.removeDialog(86);
			}
		};
	    builder.setPositiveButton(AppResources.getString(ResourceIds.StringIds.OK), listener);
	    builder.setNegativeButton(AppResources.getString(ResourceIds.StringIds.CANCEL), listener);

	    // Cancelling through back or an outside touch does not reach the click listener, so the
	    // dialog is removed here as well.
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
		        activity.removeDialog(86);
			}
		});
	    return builder.create();
	}
}
