/*
 * Shows a timezone list in an alert dialog backed by one of two adapters. MtaTimezoneAdapter is
 * filled from a fixed array, attached at construction, and passes a pick to an MtaSelection
 * listener. TimezoneLoadAdapter is filled later from a LinkListener callback, adds rolling and
 * automatic entries at the top, preselects the stored timezone and attaches itself to the list of
 * its registered dialog. A pick there stores the setting, refreshes the host's summary and sends
 * the timezone as a capability change. For both types the adapter handles item clicks and
 * dismisses the dialog.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import app.control.LinkListener;
import app.core.AppLog;

import atws.shared.R;
import atws.shared.activity.alert.TimeZoneFormatter;
import atws.shared.activity.mta.MtaSelection;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.SafeAlertDialog;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import bulletins.CapabilitiesChange;
import bulletins.SessionParams;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TimezoneDialog extends SafeAlertDialog {

    /**
     * Set once a timezone has been picked from the list.
     */
    private static boolean shown = false;

    /**
     * TimezoneLoadAdapter reaches this list through its dialog to attach itself once the data has
     * loaded.
     */
    private ListView listView;

    public TimezoneDialog(TimezoneListAdapter adapter, Context context, int titleId) {
        super(context);
        LayoutInflater factory = getLayoutInflater();
        final View layout = factory.inflate(R.layout.timezone_selector_list, null);
        listView = (ListView) layout.findViewById(R.id.timezone_list);

        setView(layout);
        setCancelable(true);
        setTitle(titleId);
        // Only the MTA adapter is attached right away; the loading adapter attaches itself once data arrives
        if (adapter instanceof MtaTimezoneAdapter) {
            adapter.setSelectedListener(this);
            listView.setAdapter(adapter);
        }
        // Item clicks go to the adapter for either type, even before the load adapter is attached.
        listView.setOnItemClickListener(adapter);
    }

    @Override
    public void show() {
        super.show();
        // The width is applied after super.show() so that it is set on the dialog's window once
        // the dialog is shown.
        applyWidth();
    }

    private void applyWidth() {
        final Window window = getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());
        lp.width = computeWidth();
        window.setAttributes(lp);
    }

    /**
     * The width is the smaller of 98% of the screen width and the dimension resource; e.g. a 1080
     * px screen gives 1058, so a 900 px resource wins with 900.
     */
    private int computeWidth() {
        return Math.min(
                (int) (UiUtils.getScreenWidth(getContext()) * 0.98),
                AppResources.getDimensionPixels(R.dimen.timezone_selector_dialog_minwidth));
    }

    /**
     * The flag is static, so all dialogs share it; only setShown changes it, and onItemSelected
     * sets it to true.
     */
    public static boolean isShown() {
        return shown;
    }

    public static void setShown(boolean t) {
        shown = t;
    }

    public static class TimezoneLoadAdapter extends TimezoneListAdapter implements LinkListener {

        private ConfigHost host;

        public void onLinksReceived(List<String> links) {
            populateTimezones(links);
        }

        public void onLinkSelected(String link) {
            AppLog.logAlert("getting timezones failed due to " + link);
        }

        public TimezoneLoadAdapter(ConfigHost host) {
            super(host.getActivity());
            this.host = host;
        }

        private void populateTimezones(List<String> links) {
            // Only the first entry is used, read as a comma-separated list; an empty list leaves
            // the adapter untouched.
            if (AppLog.isEmpty(links)) {
                return;
            }
            final List<TimezoneItem> items = new ArrayList<TimezoneItem>();

            TimezoneItem rolling = new TimezoneItem(AppResources.getString(R.string.ROLLING_TIME_ZONE),
                            TimezoneItem.ItemType.CONTRACT_ROLLING);
            TimezoneItem auto = new TimezoneItem(AppResources.getString(R.string.AUTO_TIME_ZONE),
                            TimezoneItem.ItemType.AUTO, AppResources.getString(R.string.DEVICE_TIME_ZONE_INFO));
            // The selected flag on these two items makes bindView show their divider; it does not
            // decide which radio button is checked.
            rolling.setSelected(true);
            items.add(rolling);
            auto.setSelected(true);
            items.add(auto);
            // e.g. "A,B" yields four items: rolling, auto, A, B.
            for (String tz : links.get(0).split(",")) {
                items.add(new TimezoneItem(tz, TimezoneItem.ItemType.REGULAR));
            }

            int selected = -1;
            final String selectedTz = ApplicationSettings.instance.getTimeZone();
            for (int i = 0; i < items.size(); i++) {
                if (AppLog.isSameText(items.get(i).getName(), selectedTz)) {
                    selected = i;
                    break;
                }
            }

            // When no name matches, a stored ROLLING_TIME_ZONE marker picks row 0, and any other
            // value picks the automatic row 1.
            if (selected < 0) {
                selected = !AppLog.isSameText(selectedTz, "ROLLING_TIME_ZONE") ? 1 : 0;
            }

            final int position = selected;
            // The list, the selection and the adapter are set together in the posted runnable, and
            // only then is the view told to redraw.
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    setTimezones(items);
                    setSelectedPosition(position);
                    getOnSelectedListener().listView.setAdapter(TimezoneLoadAdapter.this);
                    TimezoneLoadAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        protected void onItemSelected(TimezoneItem item, int position, long id) {
            // Clicks are ignored until timezones have been loaded.
            if (getTimezones() != null) {
                final SessionParams params = new SessionParams();
                // Automatic and rolling choices store a marker setting but send the device's
                // formatted default zone, with "|r" appended for rolling; a regular choice stores
                // and sends its own name.
                if (item.getType() == TimezoneItem.ItemType.AUTO) {
                    ApplicationSettings.instance.setTimeZone("AUTO_TIME_ZONE");
                    params.putString("timezone", TimeZoneFormatter.formatTimeZone(TimeZone.getDefault(), true));
                } else if (item.getType() == TimezoneItem.ItemType.CONTRACT_ROLLING) {
                    ApplicationSettings.instance.setTimeZone("ROLLING_TIME_ZONE");
                    params.putString("timezone", TimeZoneFormatter.formatTimeZone(TimeZone.getDefault(), true) + "|r");
                } else {
                    String tzone = item.getName();
                    ApplicationSettings.instance.setTimeZone(tzone);
                    params.putString("timezone", tzone);
                }
                setShown(true);

                final ConfigHost configHost = host;
                configHost.setTimezoneSummary(UiUtils.getDailyPnlResetText((Context) configHost.getActivity(), false));

                // The radio selection moves to the clicked row before the capability change is
                // sent.
                setSelectedPosition(position);
                notifyDataSetChanged();

                CapabilitiesChange.send(params, null);
            }
        }
    }

    public static class MtaTimezoneAdapter extends TimezoneListAdapter {
        private MtaSelection.Listener listener;

        public MtaTimezoneAdapter(Context context, String[] items, MtaSelection.Listener listener) {
            super(context);
            final List<TimezoneItem> timezones = new ArrayList<TimezoneItem>();
            for (String tz : items) {
                timezones.add(new TimezoneItem(tz, TimezoneItem.ItemType.REGULAR));
            }
            setTimezones(timezones);
            this.listener = listener;
        }

        @Override
        protected void onItemSelected(TimezoneItem item, int position, long id) {
            // The listener must also be an MtaSelection.SelectionDialog, because it is cast to one
            // to mark the selection.
            listener.onSelected(item.getName());
            ((MtaSelection.SelectionDialog) listener).setSelected(true);
        }
    }
}
