/*
 * Drives the combo screen's expiry tabs, exchange spinner and swipe pages, relaying choices to the
 * host bridge and the subscription model it supplies. populateTabs builds the tabs and a map from
 * each displayed label back to its expiry code. Tab taps go to host.selectPage, while selectExpiry
 * moves the swiper to the expiry's index, requests its strikes and syncs the tab highlight from
 * the page tracker. The swiper and exchange spinner are used without null checks on tab and swipe
 * paths, so both must be set before those events arrive. Dialog ids 37 and 69 cover
 * add-to-watchlist and the subscription warning.
 */
package atws.activity.combo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.ObjectList;

import atws.activity.base.AddToWatchlistDialog;
import atws.app.R;
import atws.shared.activity.optionchain.DataDeliveryResult;
import atws.shared.activity.optionchain.OptionChainCallback;
import atws.shared.activity.optionchain.HeartbeatResponse;
import atws.shared.activity.optionchain.LegSubscriptionSet;
import atws.shared.activity.optionchain.OptionChainBridge;
import atws.shared.activity.optionchain.OptionChainListener;
import atws.shared.activity.optionchain.OptionChainSubscriptionLogic;
import atws.shared.recordupdate.RecordListener;
import atws.shared.ui.SwipeFlipper;
import atws.shared.ui.SyncEventRelativeLayout;
import atws.shared.util.UiUtils;

import app.control.Control;

import combo.LegContract;

import app.prompt.Side;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComboViewController {

    private final OptionChainBridge host;
    SwipeFlipper swiper;
    private TabLayout tabLayout;
    /**
     * Maps each tab's shown label, either the code or "code/title", back to the bare expiry code.
     * It is rebuilt with the tabs, and two tabs showing the same label would share one entry.
     */
    private Map<String, String> tabLabels = new HashMap<String, String>();
    private Spinner exchangeSpinner;
    protected OptionChainCallback callback;
    /**
     * Once set by markDestroyed, leg-details requests are dropped and the failure dialog is not
     * shown.
     */
    private boolean destroyed = false;
    /**
     * When true, the watchlist dialog opens the page activity instead of showing a toast.
     */
    private boolean interactive;

    public ComboViewController(OptionChainBridge host2, int tabLayoutResId) {
        host = host2;
        tabLayout = (TabLayout) host.findView(tabLayoutResId);
    }

    public SwipeFlipper getSwiper() {
        return swiper;
    }

    /**
     * Fetched from the host on every call, so the model may be null. Only getPageState guards
     * against that; the other callers dereference it directly.
     */
    public OptionChainListener getModel() {
        return host.getSubscription();
    }

    HeartbeatResponse getPageState() {
        return getModel() == null ? null : getModel().getPageTracker();
    }

    public boolean isInteractive() {
        return interactive;
    }

    public RecordListener getViewState() {
        return callback;
    }

    protected Activity getActivity() {
        return host.getActivity();
    }

    /**
     * Returns the adapter attached to the swiper's visible page. Every page view must be a
     * SyncEventRelativeLayout for the cast to hold.
     */
    public OptionChainAdapter getCurrentPage() {
        View currentView = swiper.getCurrentView();
        if (currentView == null) {
            AppLog.logAlert("NO views in swiper - returning NULL");
            return null;
        }
        return OptionChainAdapter.fromView((SyncEventRelativeLayout) currentView);
    }

    public ArrayList<OptionChainAdapter> getAllPages() {
        ArrayList<OptionChainAdapter> result = new ArrayList<OptionChainAdapter>();
        for (View v : swiper.getChildViews()) {
            result.add(OptionChainAdapter.fromView((SyncEventRelativeLayout) v));
        }
        return result;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setCallback(OptionChainCallback callback2) {
        callback = callback2;
    }

    public void setSwiper(SwipeFlipper swiper2) {
        this.swiper = swiper2;
    }

    public boolean dispatchTouch(MotionEvent event) {
        return swiper.handleTouch(event);
    }

    public void markDestroyed() {
        destroyed = true;
    }

    /**
     * Only logs when the tracker does not know the expiry yet. Does nothing when setPendingExpiry
     * returns false.
     */
    public void selectExpiry(String tabExpiry) {
        HeartbeatResponse pageState = getPageState();
        if (pageState.hasExpiry(tabExpiry)) {
            if (getModel().setPendingExpiry(tabExpiry)) {
                final int idx = pageState.indexOfExpiry(tabExpiry);
                final DataDeliveryResult prevExpiryInfo = pageState.getExpiryInfo();
                // The legs of the expiry active before the change are reset ahead of
                // showing the new page.
                if (prevExpiryInfo != null && prevExpiryInfo.getLegs() != null) {
                    for (LegSubscriptionSet leg : prevExpiryInfo.getLegs()) {
                        leg.reset();
                    }
                }
                // The tracker's expiry index doubles as the swiper page index, so pages are
                // expected in the same order as the tracker's expiries.
                swiper.gotoPage(idx);
                // Requests strikes for the expiry just selected.
                DataDeliveryResult expiryInfo = pageState.getRow(idx);
                if (expiryInfo != null) {
                    getModel().requestStrikes(expiryInfo);
                }
                // The tab highlight follows the tracker's selected index and is applied on the UI
                // thread. Tabs that are already selected are skipped.
                selectCurrentTab(pageState);
            }
        } else {
            AppLog.info("expiries not ready yet");
        }
    }

    /**
     * With fewer than two exchanges the spinner is hidden and gets no adapter or listener. It is
     * still stored because tab and swipe handling enable and disable it.
     */
    public void setupExchangeSpinner(Spinner spinner, Context context, ExpiryData items) {
        List<String> itemList = Arrays.asList(items.getItems());

        exchangeSpinner = spinner;

        if (itemList.size() < 2) {
            exchangeSpinner.setVisibility(View.GONE);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.combo_exch_select_spinner_item, itemList);

            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            exchangeSpinner.setAdapter(adapter);
            exchangeSpinner.setVisibility(View.VISIBLE);
            // Android can call onItemSelected for the initial selection once the adapter is set,
            // so the host may also receive the first item. The host's result only records whether
            // the exchange changed and is just logged.
            exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String item = (String) exchangeSpinner.getSelectedItem();
                    boolean actuallyChanged = host.onExchangeChanged(item);
                    AppLog.logWithFlag("exchange Changed to " + item + "; actuallyChanged=" + actuallyChanged, true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Copies the codes into an ObjectList for the model. After markDestroyed the request is
     * dropped and only logged.
     */
    public void requestLegDetails(DataDeliveryResult expiryInfo2, List<String> modelCodes) {
        if (destroyed) {
            AppLog.debug("Leg details request omitted due to destroyed");
            return;
        }
        ObjectList<String> list = new ObjectList<String>();
        list.addAll(modelCodes);
        getModel().requestLegDetails(expiryInfo2, list);
    }

    public boolean submitOrder(LegContract leg, Side side, String orderType, boolean allOrNone) {
        return getModel().onLegClick(leg, side, orderType, allOrNone);
    }

    public boolean requestRefresh(boolean force) {
        return getModel().setComboMode(force);
    }

    public void notifyCallback(boolean active) {
        if (null != callback) {
            callback.setActive(active);
        }
    }

    /**
     * Builds the dialog for id 37 (add to watchlist) or id 69 (the model's error message). Any
     * other id yields null.
     */
    public Dialog createDialog(int id) {
        if (id == 37) {
            return new AddToWatchlistDialog(getActivity()) {
                @Override
                protected void showMessageForPage(String message, String pageId, int tabPosition) {
                    if (interactive) {
                        openPageActivity(pageId, tabPosition);
                    } else {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                protected void showMessage(String message) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            };
        }

        if (id == 69) {
            final OptionChainSubscriptionLogic.PostAction action = getModel().getErrorAction();
            AlertDialog.Builder builder = UiUtils.createAlertBuilder(getActivity());
            builder.setTitle(R.string.WARNING).setMessage(getModel().getErrorMessage()).setCancelable(false);

            // OPEN_SETTINGS offers Close, which finishes the activity, and Settings, which opens
            // the time-period settings. Any other action gets a single OK that finishes the
            // activity only for CLOSE_SCREEN. The dialog is not cancelable, so one of these
            // buttons must dismiss it.
            if (OptionChainSubscriptionLogic.PostAction.OPEN_SETTINGS == action) {
                builder.setNegativeButton(R.string.CLOSE_ACTION, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        host.getActivity().finish();
                    }
                })
                        .setPositiveButton(R.string.SETTINGS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                host.openSettings("TIME_PERIOD");
                            }
                        });
            } else {
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (OptionChainSubscriptionLogic.PostAction.CLOSE_SCREEN == action) {
                            host.getActivity().finish();
                        }
                    }
                });
            }
            return builder.create();
        }

        return null;
    }

    /**
     * Refreshes the watchlist dialog's pages from the model's current legs each time it is
     * prepared.
     */
    public void prepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 37) {
            ((AddToWatchlistDialog) dialog).setPages(getModel().getLegs());
        }
    }

    /**
     * destroyed is checked both before posting and inside the runnable, because markDestroyed may
     * run between the post and its execution. showDialog(69) then builds the warning through
     * createDialog.
     */
    public void requestRefreshFailed() {
        if (destroyed) {
            AppLog.logAlert("Can't show fail message, activity already destroyed.");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    AppLog.logAlert("Can't show fail message, activity already destroyed.");
                    return;
                }
                getActivity().showDialog(69);
            }
        });
    }

    /**
     * Rebuilds every tab from parallel ExpiryData lists indexed alike. The labels list sets the
     * tab count; titles, chart colours and source values may each be null. A code with title T
     * shows as "code/T", which bindTabLabel maps back to the code.
     */
    public void populateTabs(ExpiryData itemLabels, ExpiryData itemTitles, ExpiryData itemChartColors, ExpiryData itemSourceValues) {
        clearTabs();
        OptionChainListener model = getModel();
        // Secondary source text is shown only when settings permit it and the model is a futures
        // OptionChainController, whose expiries each have an underlying.
        boolean hasPages = Control.getInstance().getSettings().isPermitted() && model instanceof OptionChainController
                && ((OptionChainController) model).isFuture();
        for (int i = 0; i < itemLabels.size(); i++) {
            String code = itemLabels.get(i);
            String title = itemTitles != null ? itemTitles.get(i) : null;
            String chartColor = itemChartColors != null ? itemChartColors.get(i) : null;
            final TabLayout.Tab tab = tabLayout.newTab();
            // A chart colour of "W" selects the highlighted tab layout; any other value, including
            // null, selects the normal one.
            final View customView = View.inflate(getActivity(),
                "W".equals(chartColor) ? R.layout.option_chain_tab_highlight : R.layout.option_chain_tab_normal, null);
            View primaryText = customView.findViewById(R.id.tab_primary_text);
            bindTabLabel(code, title, primaryText);
            tab.setCustomView(customView);
            if (hasPages && itemSourceValues != null) {
                ((TextView) customView.findViewById(R.id.tab_secondary_text)).setText(itemSourceValues.get(i));
                customView.findViewById(R.id.tab_secondary_text).setVisibility(View.VISIBLE);
            } else {
                customView.findViewById(R.id.tab_secondary_text).setVisibility(View.GONE);
            }
            // One-shot listener that runs after the tab's view is first laid out. If the tab is in
            // the layout and already selected, it is selected again, then the listener removes
            // itself.
            customView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (tab.getPosition() != -1 && tab.isSelected()) {
                        tab.select();
                    }
                    customView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // Tabs are added unselected, and the selection listener is installed only after the
            // loop, so building tabs triggers no page change.
            tabLayout.addTab(tab, false);
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                OptionChainDebugLog.resetTimers();
                TextView primaryText = (TextView) tab.getCustomView().findViewById(R.id.tab_primary_text);
                String pageName = primaryText.getText().toString();
                String tabExpiry = tabLabels.get(pageName);
                // During a swipe animation the tap is not applied and the highlight snaps back to
                // the tracker's selected index. Otherwise the exchange spinner is disabled until
                // onSwipeAnimationEnded or selectCurrentTab enables it again.
                if (!swiper.isAnimating()) {
                    host.selectPage(tabExpiry);
                    AppLog.logWithFlag("tab Changed to " + pageName, true);
                    exchangeSpinner.setEnabled(false);
                } else {
                    AppLog.logWithFlag("tab selected " + pageName + ", but swiper is in animation", true);
                    selectCurrentTab(getPageState());
                }

                OptionChainDebugLog.logIfEnabled("onTabSelected() DONE");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Counterpart to the disable in onTabSelected: it re-enables the exchange spinner, then
     * notifies the visible page's adapter if there is one.
     */
    public void onSwipeAnimationEnded() {
        exchangeSpinner.setEnabled(true);
        OptionChainAdapter currentPage = getCurrentPage();
        if (currentPage != null) {
            currentPage.onAnimationEnded();
        } else {
            AppLog.debug("Unable to report swipeAnimationEnded due to missing adaptor");
        }
    }

    public void clearTabs() {
        tabLayout.removeAllTabs();
        // Cleared together with the tabs so old labels cannot resolve to expiries from a previous
        // build.
        tabLabels.clear();
    }

    private void bindTabLabel(String code, String title, View view) {
        String label = code + (title != null ? "/" + title : "");
        tabLabels.put(label, code);
        ((TextView) view).setText(label);
    }

    /**
     * Does nothing when the host has no activity; otherwise the work runs on the UI thread. With
     * selectedIndex 3 and three tabs the index is out of range, so the update is only logged.
     */
    private void selectCurrentTab(final HeartbeatResponse pageState) {
        Activity activity = host.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int selectedIndex = pageState.getSelectedIndex();
                    if (tabLayout.getTabCount() > selectedIndex) {
                        TabLayout.Tab tab = tabLayout.getTabAt(selectedIndex);
                        if (!tab.isSelected()) {
                            tab.select();
                            exchangeSpinner.setEnabled(true);
                        }
                    } else {
                        AppLog.debug("tabs update ignored: selectedIndex=" + selectedIndex + "; tabCount="
                            + tabLayout.getTabCount());
                    }
                }
            });
        }
    }

    /**
     * Shows the swiper page that belongs to the currently selected tab.
     */
    public void updateSwiperFromTab() {
        int position = tabLayout.getSelectedTabPosition();

        // A position equal to the tab count passes this test. getTabAt then returns null, which
        // the next check handles.
        if (position >= 0 && tabLayout.getTabCount() >= position) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null) {
                TextView primaryText = (TextView) tab.getCustomView().findViewById(R.id.tab_primary_text);
                String pageName = primaryText.getText().toString();
                String tabExpiry = tabLabels.get(pageName);
                // Resolves the tab's label to an expiry code and then to a page index, the same
                // index space selectExpiry uses.
                int idx = getPageState().indexOfExpiry(tabExpiry);
                swiper.gotoPage(idx);
            }
        }
    }

}
