/*
 * Manages a bar of buttons (options chain, web app options chain, futures, BookTrader, exercise,
 * wheel and add to watchlist) and routes each click to the listener. Callers toggle each button
 * with the setXxxVisible methods; a button is only rebound when its visibility actually changes,
 * and each rebind recomputes the three separators. After the next layout, a one-shot listener
 * shortens the watchlist button text to "  +  " when it no longer fits, and hides the optional
 * extra panel label when any button text is ellipsized. The extra panel label exists only when the
 * persistent store enables it, and hideExtraPanel removes it for good.
 */
package atws.shared.activity.options;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.Control;

import atws.shared.localization.AppResources;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.UiUtils;

public class OptionsButtons {

    private final ViewGroup container;
    private final TextView optionsButton;
    private final TextView webAppOptionsButton;
    private final View optionsButtonsContainer;
    private final View optionsButtonsSeparator;
    private final TextView futuresButton;
    private final View legsDetailsButton;
    private final TextView bookTraderButton;
    private final View exerciseButton;
    private final View wheelButton;
    private final TextView wheelButtonText;
    private final View spaceTaker;
    private final View separator1;
    private final View separator2;
    private final View separator3;
    private final TextView addToWatchlistButton;
    private final OptionsButtonsListener listener;
    /**
     * Largest right edge the watchlist button has reached; it only grows, so once the compact text
     * is chosen it stays chosen.
     */
    private int maxRight = 0;
    /**
     * Set from the ellipsis check after layout; while true, updateExtraPanel keeps the label GONE.
     */
    private boolean extraPanelHidden;

    private View extraPanelLabel;    // Note: it can be hidden by logic, see hideExtraPanel()

    public OptionsButtons(final ViewGroup container, final OptionsButtonsListener listener) {
        this.container = container;
        optionsButton = (TextView) this.container.findViewById(AppResources.ViewIds.options_button);
        webAppOptionsButton = (TextView) this.container.findViewById(AppResources.ViewIds.webapp_options_button);
        optionsButtonsContainer = this.container.findViewById(AppResources.ViewIds.options_buttons_container);
        optionsButtonsSeparator = this.container.findViewById(AppResources.ViewIds.options_buttons_separator);
        futuresButton = (TextView) this.container.findViewById(AppResources.ViewIds.futures_button);
        legsDetailsButton = this.container.findViewById(AppResources.ViewIds.legs_details_button);
        bookTraderButton = (TextView)this.container.findViewById(AppResources.ViewIds.btn_book_trader);
        exerciseButton = this.container.findViewById(AppResources.ViewIds.btn_exercise_option);
        wheelButton = this.container.findViewById(AppResources.ViewIds.btn_wheel);
        wheelButtonText = (TextView) this.container.findViewById(AppResources.ViewIds.btn_wheel_text_view);
        spaceTaker = this.container.findViewById(AppResources.ViewIds.space_taker);
        separator1 = this.container.findViewById(AppResources.ViewIds.separator_1);
        separator2 = this.container.findViewById(AppResources.ViewIds.separator_2);
        separator3 = this.container.findViewById(AppResources.ViewIds.separator_3);
        addToWatchlistButton = (TextView) this.container.findViewById(AppResources.ViewIds.btn_add_to_watchlist);
        PersistentStore persistentStore = UserPersistentStorage.getInstance();
        // With no persistent store, or with the label disabled, extraPanelLabel stays null and
        // every extra panel update is skipped.
        if (persistentStore != null) {
            if (persistentStore.isExtraPanelLabelEnabled()) {
                extraPanelLabel = this.container.findViewById(AppResources.ViewIds.extra_panel_new_label);
            }
        }
        this.listener = listener;
    }

    public void setOptionsVisible(final boolean available) {
        // The container is shown or hidden directly; the options button itself only changes
        // through the visibility-change check.
        optionsButtonsContainer.setVisibility(available ? View.VISIBLE : View.GONE);
        bindButtonIfVisibilityChanged(optionsButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.openOptionsChainScreen();
            }
        }, available);
        // The web app button and its separator appear only when options are available and
        // getClientToken returns true; otherwise both are GONE.
        if (available && Control.getInstance().stopAuth().getClientToken()) {
            webAppOptionsButton.setVisibility(View.VISIBLE);
            optionsButtonsSeparator.setVisibility(View.VISIBLE);
            webAppOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openWebAppOptionsChainScreen();
                }
            });
        } else {
            webAppOptionsButton.setVisibility(View.GONE);
            optionsButtonsSeparator.setVisibility(View.GONE);
        }
    }

    public void setFuturesVisible(final boolean available) {
        bindButtonIfVisibilityChanged(futuresButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.openFutureSpreadScreen();
            }
        }, available);
    }

    public void setBookTraderVisible(final boolean available) {
        bindButtonIfVisibilityChanged(bookTraderButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openBookTrader();
            }
        }, available);
    }

    public void setExerciseVisible(final boolean available) {
        bindButtonIfVisibilityChanged(exerciseButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.exerciseOption();
            }
        }, available);
    }

    public void setWheelVisible(final boolean available) {
        bindButtonIfVisibilityChanged(wheelButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openWheelOrder();
            }
        }, available);
        // Runs after binding, so the label reads the wheel button's new visibility.
        updateExtraPanel(available);
    }

    public void updateExtraPanel(boolean available) {
        if (extraPanelLabel == null) {
            return;
        }
        // When a button text was found ellipsized, the label is forced GONE whatever is passed in.
        if (extraPanelHidden) {
            if (extraPanelLabel.getVisibility() != View.GONE) {
                extraPanelLabel.setVisibility(View.GONE);
            }
        } else {
            int wheelButtonVisibility = wheelButton.getVisibility();
            if (wheelButtonVisibility != View.GONE) {
                // The label is set to the wheel button's visibility only when the requested state
                // differs from the label's current one: with available true and the label GONE,
                // true ^ false is true, so the label becomes VISIBLE like the wheel button.
                if (available ^ extraPanelLabel.getVisibility() == View.VISIBLE) {
                    extraPanelLabel.setVisibility(wheelButtonVisibility);
                }
            } else {
                // With the wheel button GONE, the label is always GONE too.
                extraPanelLabel.setVisibility(wheelButtonVisibility);
            }
        }
    }

    /**
     * Hides the extra panel label and stops any further updates of it.
     */
    public void hideExtraPanel() {
        if (extraPanelLabel != null) {
            extraPanelLabel.setVisibility(View.GONE);
            // Nulling the reference makes updateExtraPanel and updateExtraPanelVisibility return
            // early from now on.
            extraPanelLabel = null;
        }
    }

    public void setupAddToWatchlist() {
        bindButton(addToWatchlistButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.addTickerToWatchlist();
            }
        }, true);
    }

    private void bindButton(final View button,
                            final View.OnClickListener onClickListener,
                            final boolean available) {
        if (button != null) {
            UiUtils.setVisibleOrGone(button, available);
            button.setOnClickListener(onClickListener);
            // Each bind adds a listener that runs once, on the next layout pass, and then removes
            // itself; the text width and ellipsis checks need measured views.
            container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateWatchlistText();
                    updateExtraPanelVisibility();
                    v.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    private void bindButtonIfVisibilityChanged(final View button,
                                               final View.OnClickListener onClickListener,
                                               final boolean available) {
        // A button that is INVISIBLE counts as not visible: VISIBLE with available true gives true
        // ^ true, false, so nothing happens; GONE with available true rebinds.
        if (button.getVisibility() == View.VISIBLE ^ available) {
            bindButton(button, onClickListener, available);
            updateSeparators();
        }
    }

    private void updateSeparators() {
        // Separator 1 sits between the wheel and BookTrader buttons and shows only when both are
        // visible.
        if (wheelButton.getVisibility() == View.VISIBLE && bookTraderButton.getVisibility() == View.VISIBLE) {
            separator1.setVisibility(View.VISIBLE);
        } else {
            separator1.setVisibility(View.GONE);
        }
        // Separator 2 shows when at least one of BookTrader or wheel and at least one of options
        // or futures are visible.
        if ((bookTraderButton.getVisibility() == View.VISIBLE || wheelButton.getVisibility() == View.VISIBLE)
                && (optionsButton.getVisibility() == View.VISIBLE || futuresButton.getVisibility() == View.VISIBLE)) {
            separator2.setVisibility(View.VISIBLE);
        } else {
            separator2.setVisibility(View.GONE);
        }
        // Separator 3 shows when the exercise button and at least one of the other four are
        // visible.
        if ((optionsButton.getVisibility() == View.VISIBLE || futuresButton.getVisibility() == View.VISIBLE ||
                bookTraderButton.getVisibility() == View.VISIBLE || wheelButton.getVisibility() == View.VISIBLE) &&
                exerciseButton.getVisibility() == View.VISIBLE) {
            separator3.setVisibility(View.VISIBLE);
        } else {
            separator3.setVisibility(View.GONE);
        }
    }

    private void updateWatchlistText() {
        final int right = addToWatchlistButton.getRight();
        maxRight = Math.max(maxRight, right);

        // A zero right edge on the space taker, as before it is laid out, also selects the compact
        // text; for example, with a space taker right edge of 600 and a maxRight of 640, the text
        // becomes "  +  ".
        if (spaceTaker.getRight() == 0 ||
                spaceTaker.getRight() > 0 && maxRight > spaceTaker.getRight()) {
            addToWatchlistButton.setText("  +  ");
        } else {
            addToWatchlistButton.setText(atws.shared.localization.AppResources.getString(AppResources.StringIds.ADD_WATCHLIST));
        }
        // The text change alters the button width, so the layout is requested again.
        addToWatchlistButton.requestLayout();
    }

    private void updateExtraPanelVisibility() {
        if (extraPanelLabel != null) {
            // Any one of the four ellipsized texts hides the label.
            extraPanelHidden = UiUtils.isEllipsized(wheelButtonText) ||
                    UiUtils.isEllipsized(bookTraderButton) ||
                    UiUtils.isEllipsized(optionsButton) ||
                    UiUtils.isEllipsized(futuresButton);
            updateExtraPanel(!extraPanelHidden);
        }
    }
}
