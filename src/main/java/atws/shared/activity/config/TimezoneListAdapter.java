/*
 * Base list adapter for timezone rows, each with a name, a radio button, a divider, an optional
 * summary and, for the rolling entry, a help icon. It holds the item list, the checked row index
 * and the owning TimezoneDialog. Subclasses fill the list with setTimezones and decide in
 * onItemSelected what a pick does. A click runs onItemSelected and then dismisses the owning
 * dialog, so setSelectedListener must be called before any click.
 */
package atws.shared.activity.config;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.R;
import atws.shared.util.UiUtils;

import java.util.List;

public abstract class TimezoneListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * The dialog dismissed after each click; TimezoneLoadAdapter also attaches itself to this
     * dialog's list.
     */
    private TimezoneDialog getOnSelectedListener;
    /**
     * The row whose radio button is checked; as an int field it is 0, the first row, until it is
     * set.
     */
    private int getSelectedIndex;
    private final Context context;
    /**
     * Null until setTimezones is called; getCount, getItem and bindView read it, so it must be set
     * before the adapter is attached to a list.
     */
    private List<TimezoneItem> timezones;

    protected abstract void onItemSelected(TimezoneItem item, int position, long id);

    public TimezoneDialog getOnSelectedListener() {
        return getOnSelectedListener;
    }

    public int getSelectedPosition() {
        return getSelectedIndex;
    }

    public void setSelectedListener(TimezoneDialog selected) {
        getOnSelectedListener = selected;
    }

    public void setSelectedPosition(int index) {
        getSelectedIndex = index;
    }

    public void setTimezones(List<TimezoneItem> timezones) {
        this.timezones = timezones;
    }

    protected List<TimezoneItem> getTimezones() {
        return timezones;
    }

    protected TimezoneItem getTimezoneAt(int index) {
        return timezones.get(index);
    }

    protected TimezoneListAdapter(Context context) {
        this.context = context;
    }

    public int getCount() {
        return timezones.size();
    }

    public Object getItem(int position) {
        return timezones.get(position);
    }

    public long getItemId(int position) {
        // Positions double as ids, so the id passed to onItemSelected equals the position.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows already carry their ViewHolder tag from createItemView.
        if (convertView == null) {
            convertView = createItemView(context);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        bindView(position, holder);

        return convertView;
    }

    protected View createItemView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.timezone_list_item, null);

        // Arguments follow the ViewHolder constructor order: summary first, timezone text second.
        ViewHolder holder = new ViewHolder((TextView) convertView.findViewById(R.id.summary),
                (TextView) convertView.findViewById(R.id.timezone_value),
                (RadioButton) convertView.findViewById(R.id.timezone_option),
                convertView.findViewById(R.id.divider),
                convertView.findViewById(R.id.pnl_rolling_help));
        convertView.setTag(holder);
        return convertView;
    }

    protected void bindView(int position, ViewHolder holder) {
        final TimezoneItem item = getTimezoneAt(position);
        TextView tv = holder.getTimezoneText();
        tv.setText(item.getName());
        // The radio state comes from the selected position, not from the item's own selected flag.
        holder.getOptionRadio().setChecked(getSelectedPosition() == position);
        final TextView summary = holder.getSummaryText();
        final View divider = holder.getDividerView();
        final View pnlHelpView = holder.getPnlHelpView();

        // Each branch sets visibility and typeface both ways because rows are recycled; otherwise
        // a reused view would keep the previous row's bold text, divider or help icon.
        if (item.getType() != TimezoneItem.ItemType.REGULAR) {
            divider.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
            tv.setTypeface(null, Typeface.BOLD);
        } else {
            divider.setVisibility(View.GONE);
            tv.setTypeface(null, Typeface.NORMAL);
        }

        if (item.getType() == TimezoneItem.ItemType.CONTRACT_ROLLING) {
            pnlHelpView.setVisibility(View.VISIBLE);
            setupInfoIcon(pnlHelpView);
        } else {
            pnlHelpView.setVisibility(View.GONE);
        }

        // Items built without a summary carry an empty string, so their summary view is hidden.
        if (AppLog.isNotEmpty((CharSequence) item.getSummary())) {
            summary.setVisibility(View.VISIBLE);
            summary.setText(item.getSummary());
        } else {
            summary.setVisibility(View.GONE);
        }
    }

    private void setupInfoIcon(final View view) {
        // Views that are not ImageViews get no icon and no click handling.
        if (!(view instanceof ImageView )) {
            return;
        }
        ImageView v = (ImageView) view;
        v.setImageResource(UiUtils.isAlwaysEnabled() ? R.drawable.info_new : R.drawable.info);
        // The click listener is replaced on every bind of a recycled row; its cast requires the
        // adapter's context to be an Activity.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).showDialog(114);
            }
        });
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The subclass reacts first, then the choice is logged and the owning dialog is dismissed.
        final TimezoneItem item = getTimezoneAt(position);
        onItemSelected(item, position, id);
        AppLog.warn("timezone selected is " + item);
        getOnSelectedListener().dismiss();
    }

    protected static class ViewHolder {
        private TextView timezoneText;
        private View dividerView;
        private View pnlHelpView;
        private TextView summaryText;
        private RadioButton optionRadio;

        public TextView getTimezoneText() {
            return timezoneText;
        }

        public View getDividerView() {
            return dividerView;
        }

        public View getPnlHelpView() {
            return pnlHelpView;
        }

        public TextView getSummaryText() {
            return summaryText;
        }

        public RadioButton getOptionRadio() {
            return optionRadio;
        }

        public ViewHolder(TextView summaryText, TextView timezoneText, RadioButton optionRadio, View dividerView,
                View pnlHelpView) {
            this.timezoneText = timezoneText;
            this.dividerView = dividerView;
            this.pnlHelpView = pnlHelpView;
            this.summaryText = summaryText;
            this.optionRadio = optionRadio;
        }
    }

    /**
     * Data for one row; the selected flag only controls the divider for non-regular types.
     */
    protected static class TimezoneItem {
        public enum ItemType {
            REGULAR,
            AUTO,
            CONTRACT_ROLLING
        }

        private final String name;
        private final ItemType type;
        private final String summary;
        private boolean selected;

        protected ItemType getType() {
            return type;
        }

        protected String getName() {
            return name;
        }

        protected boolean isSelected() {
            return selected;
        }

        protected String getSummary() {
            return summary;
        }

        protected void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Sets the summary to an empty string, which bindView treats as no summary.
         */
        public TimezoneItem(String name, ItemType type) {
            this(name, type, "");
        }
        public TimezoneItem(String name, ItemType type, String summary) {
            this.name = name;
            this.type = type;
            this.summary = summary;
        }
    }
}
