package atws.shared.ui.tooltip;

import android.content.Context;

import atws.shared.R;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import app.control.Control;

/**
 * Factory that makes sure tooltips produced are appropriate for the current "state" of the app
 */

public class TooltipFactory {

    /**
     * Lazy and unsynchronized, so it expects calls from one thread, the UI thread.
     */
    private static TooltipFactory instance;
    private String userType;

    public static TooltipFactory getInstance() {
        if (instance == null) {
            instance = new TooltipFactory();
        }
        return instance;
    }

    private TooltipFactory() {
        // Read only once; a later change of upgrade state has no effect until the process
        // restarts.
        this.userType = ApplicationSettings.instance.getLastUpgradeState();
    }

    /**
     * Produces a tooltip that is appropriate for the "state" of the app; the state can be determined by app-wide
     * settings or by whether tooltip has been seen before.
     * <p>
     * Methods returns null if tooltip shouldn't be shown
     */
    public Tooltip getTooltip(Context context, TooltipType type, int arrowGravity) {
        // Checked before the switch; PRESET_ERROR_HELP and DUMMY always report not seen.
        if (type.isSeen()) {
            return null;
        }

        switch (type) {
            case DUMMY:
                return null;
            case WATCHLIST_LIBRARY: {
                // Shown only when getDefaultAppName() is true and the user came through the
                // upgrade startup mode.
                if (Control.getInstance().stopAuth().getDefaultAppName() && isUpgradeUser()) {
                    return new TextTooltip(context, AppResources.getString(R.string.WATCHLIST_LIBRARY), AppResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), arrowGravity, TextTooltip.HighlightShape.CIRCULAR, type, false);
                } else {
                    return null;
                }
            }

            case PRESET_ERROR_HELP: {
                // Empty title, no highlight shape and the help layout; a touch on the overlay is
                // consumed.
                return new TextTooltip(context, "", AppResources.getString(R.string.PRESET_ERROR_HELP), arrowGravity, TextTooltip.HighlightShape.NONE, type, R.layout.text_tooltip_help, AppResources.getColor(R.color.text_tooltip_text_bg), true);
            }

            case CHART_TRADER: {
                if (isUpgradeUser()) {
                    return new TextTooltip(context, R.drawable.trade_chart, AppResources.getString(R.string.TRADE_FROM_CHARTS), AppResources.getString(R.string.CHART_TRADER_TOOLTIP_MESSAGE), arrowGravity, TextTooltip.HighlightShape.CIRCULAR, type, true);
                } else {
                    return null;
                }
            }

            case CASH_ROW: {
                return new TextTooltip(context, AppResources.getString(R.string.CASH_ROW_INTRO_HEADER),
                        AppResources.getString(R.string.CASH_ROW_INTRO_TEXT), arrowGravity, TextTooltip.HighlightShape.NONE, type, true);
            }

            default:
                return null;
        }
    }

    private boolean isUpgradeUser() {
        // Compared by enum name because the setting is stored as a string; null means not an
        // upgrade user.
        return BaseTwsPlatform.StartupMode.UPGRADE.name().equals(userType);
    }
}
