/*
 * Tooltip test tab: five buttons each build a TextTooltip with the same watch-list title and
 * message and show it on the tapped button through the host BaseActivity. The buttons differ only
 * in the Gravity flags passed, which pair a vertical side (TOP or BOTTOM) with a horizontal one
 * (LEFT, CENTER_HORIZONTAL or RIGHT).
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseRootFragment;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.ui.tooltip.TooltipType;

/**
 * Shown as the "Tooltips" tab in DebugActivity's pager, and that activity's supportsTooltips
 * returns true.
 */
public class TestFragment2 extends BaseRootFragment {

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.test2, container, false);
        // Each listener passes a RECTANGULAR highlight, TooltipType.DUMMY and false as the last
        // argument; the cast below requires the host activity to be a BaseActivity.
        v.findViewById(R.id.leftBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener's own parameter v hides the inflated root, so the tooltip is tied
                // to the tapped button, not the whole layout.
                TextTooltip tooltip = new TextTooltip(getActivity(), AppResources.getString(R.string.WATCHLIST_LIBRARY), AppResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.TOP | Gravity.LEFT, TextTooltip.HighlightShape.RECTANGULAR, TooltipType.DUMMY, false);
                ((BaseActivity) getActivity()).showTooltip(tooltip, v);
            }
        });
        v.findViewById(R.id.leftAboveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same tooltip with Gravity.BOTTOM | Gravity.LEFT instead of TOP | LEFT.
                TextTooltip tooltip = new TextTooltip(getActivity(), AppResources.getString(R.string.WATCHLIST_LIBRARY), AppResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.BOTTOM | Gravity.LEFT, TextTooltip.HighlightShape.RECTANGULAR, TooltipType.DUMMY, false);
                ((BaseActivity) getActivity()).showTooltip(tooltip, v);
            }
        });
        v.findViewById(R.id.centerAboveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BOTTOM paired with CENTER_HORIZONTAL.
                TextTooltip tooltip = new TextTooltip(getActivity(), AppResources.getString(R.string.WATCHLIST_LIBRARY), AppResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, TextTooltip.HighlightShape.RECTANGULAR, TooltipType.DUMMY, false);
                ((BaseActivity) getActivity()).showTooltip(tooltip, v);
            }
        });
        v.findViewById(R.id.centerBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TOP paired with CENTER_HORIZONTAL.
                TextTooltip tooltip = new TextTooltip(getActivity(), AppResources.getString(R.string.WATCHLIST_LIBRARY), AppResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL, TextTooltip.HighlightShape.RECTANGULAR, TooltipType.DUMMY, false);
                ((BaseActivity) getActivity()).showTooltip(tooltip, v);
            }
        });
        v.findViewById(R.id.rightBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TOP paired with RIGHT; no button uses BOTTOM with RIGHT.
                TextTooltip tooltip = new TextTooltip(getActivity(), AppResources.getString(R.string.WATCHLIST_LIBRARY), AppResources.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                        Gravity.TOP | Gravity.RIGHT, TextTooltip.HighlightShape.RECTANGULAR, TooltipType.DUMMY, false);
                ((BaseActivity) getActivity()).showTooltip(tooltip, v);
            }
        });
        // Returned with all five listeners set; nothing here is saved across recreation.
        return v;
    }

    @Override
    public String toString() {
        return "Tooltips";
    }
}
