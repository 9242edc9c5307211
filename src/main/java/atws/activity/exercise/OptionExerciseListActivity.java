/*
 * Shows the option exercise table together with an account chooser and a filter spinner. The
 * chosen filter index is saved in the user store and restored when the spinner is set up. Picking
 * a different filter resubscribes. Picking "select expiration" opens ExpirationDialog under id
 * 131, and the dialog reports back through onExpirationSelected. That method rewrites the hidden
 * "expiring in X days" label, switches to that filter when a value was chosen, and resets the
 * spinner. A click on a leaf row is handed to the base class's position handling.
 */
package atws.activity.exercise;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.AppLog;

import atws.activityhelper.ActivityHelper;
import atws.activityhelper.RootActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.portfolio.BaseRegularPortfolioActivity;
import atws.activity.portfolio.PortfolioTableSection;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.account.AccountSelectionLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.localization.AppResources;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionExerciseListActivity extends BaseRegularPortfolioActivity<ExerciseSubscription> {

    /**
     * These four indices address FILTER_ARRAY and the spinner adapter, so their values must follow
     * the array order.
     */
    public static final int ALL_INDEX = 0;
    public static final int UPCOMING_INDEX = 1;
    public static final int EXPIRATION_INDEX = 2;
    public static final int SELECT_EXPIRATION_INDEX = 3;

    public static final String HIDDEN_VIEW_MARKER = "hidden";
    /**
     * The third entry is only a placeholder; updateInDays replaces it before the spinner gets its
     * adapter.
     */
    private static final String[] FILTER_ARRAY = new String[]{
            AppResources.getString(R.string.SHOW_ALL),
            AppResources.getString(R.string.UPCOMING_EXER_OR_EXDIV),
            "expired in ...",
            AppResources.getString(R.string.SELECT_EXPIRATION),
    };

    /**
     * Holds the filter currently in use. It is never set to SELECT_EXPIRATION_INDEX, because
     * picking that entry opens the dialog instead, so the saved index is one of the first three.
     */
    public int m_selectedFilterItem = ALL_INDEX;
    private ExerciseListAdapter m_adapter;
    private ArrayAdapter<String> m_filterAdapter;
    private Spinner m_filterSpinner;
    /**
     * Released in onDestroyGuarded.
     */
    private AccountSelectionLogic m_pendingAccountAdapter;

    /**
     * Taken from the adapter and returned by getSubscription, which the filter logic uses to
     * resubscribe.
     */
    private ExerciseSubscription m_subscription;

    protected TableHolder adapter() {
        return m_adapter;
    }

    protected PortfolioTableSection regularPortfolioAdapter() {
        return m_adapter;
    }

    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.optionExerciseListKey;
    }

    protected BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    protected int customTitleLayoutId() {
        return fromNavMenu() ?
                R.layout.option_exercise_list_window_title :
                R.layout.option_exercise_list_window_title_back;
    }


    protected void onViewportPositionChanged(int firstVisiblePosition) {
        m_adapter.getExerciseListModel().setViewportPosition(firstVisiblePosition, false);
    }

    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.option_exercise_list);

        // The table adapter and m_subscription are assigned before super.onCreateGuarded runs, and
        // the filter spinner is set up after it.
        initRecyclerView();
        initViewPortRestoreLogic(savedInstanceState);
        setAccountChooser();

        ExerciseSubscription sub = locateSubscription();
        // With no subscription located, the adapter is built with a null model.
        setTableAdapter(sub == null ? null : sub.getModel());

        OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        recyclerView.addOnScrollListener(new ViewportScrollListener());
        recyclerView.setOnRowClickListener(new BaseFixedColumnTableRowAdapter.OnRowClickListener() {
            @Override
            public void onRowClick(int position, RecyclerView.Adapter adapter) {
                OptionExerciseListActivity.this.onRowClick(position);
            }
        });

        m_subscription = m_adapter.getExerciseSubscription();

        super.onCreateGuarded(savedInstanceState);

        initFilterSpinner();
    }

    protected void onDestroyGuarded() {
        super.onDestroyGuarded();

        if (m_pendingAccountAdapter != null) {
            m_pendingAccountAdapter.release();
        }
    }

    /**
     * Setup account chooser for Option Exercise List page
     */
    protected AccountChoicerView setAccountChooser() {
        AccountChoicerView chooser = super.setAccountChooser();

        m_pendingAccountAdapter = AccountSelectionLogic.create(findViewById(R.id.pending_account_container), chooser);

        return chooser;
    }

    /**
     * Initializes Option Exercise category type combo
     */
    private void initFilterSpinner() {
        m_filterSpinner = (Spinner)findViewById(R.id.filter_spinner);

        PersistentStore settings = UserPersistentStorage.getInstance();

        // Without a user store the filter starts at ALL_INDEX.
        m_selectedFilterItem = settings == null ? 0 : settings.getOptionExerciseSelectedFilterIndex();

        // The array is copied into an ArrayList because ArrayAdapter's remove and insert, used by
        // updateInDays, fail on the fixed-size list that Arrays.asList returns.
        ArrayList<String> list = new ArrayList<>(Arrays.asList(FILTER_ARRAY));

        m_filterAdapter = new ArrayAdapter<String>(this, R.layout.option_exercise_spinner_item, R.id.custom_combo_text, list) {

            // Hides the expiration item and marks the selected item in the dropdown list
            public View getDropDownView(int pos, View convertView, ViewGroup parent) {
                // The "expiring in X days" entry still shows in the closed spinner when selected,
                // since getView is not overridden. In the dropdown it becomes an empty tagged
                // view, so the user reaches it only through the dialog.
                if (pos == EXPIRATION_INDEX) {
                    // Hide the 'expired in ... X days' item
                    View view = new View(OptionExerciseListActivity.this); // just return a fake view
                    view.setTag(HIDDEN_VIEW_MARKER);
                    return view;
                }

                View view = super.getDropDownView(pos,
                        (convertView != null && !AppLog.equalsTag(convertView.getTag(), HIDDEN_VIEW_MARKER)) ? convertView : null,
                        parent);
                // The check mark follows m_selectedFilterItem rather than the spinner's position,
                // which can briefly sit on SELECT_EXPIRATION_INDEX.
                ActivityHelper.setViewVisibleOrInvisible(view.findViewById(R.id.checkbox), pos == m_selectedFilterItem);
                return view;
            }
        };
        updateInDays();
        m_filterAdapter.setDropDownViewResource(R.layout.option_exercise_dropdown_item);
        m_filterSpinner.setAdapter(m_filterAdapter);
        m_filterSpinner.setSelection(m_selectedFilterItem);

        m_filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
                // Picking "select expiration" leaves m_selectedFilterItem unchanged;
                // onExpirationSelected later moves the spinner back off this entry.
                if (pos == SELECT_EXPIRATION_INDEX) {
                    showDialog(131);
                } else if (m_selectedFilterItem != pos) {
                    m_selectedFilterItem = pos;
                    saveOptionExerciseSelectedFilterIndex(m_selectedFilterItem);

                    getSubscription().resubscribeAll();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });

        // force proper dropdown list position
        m_filterSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The offset grows by the spinner's height so the dropdown opens below it. The
                // listener removes itself so the height is added only once.
                m_filterSpinner.setDropDownVerticalOffset(m_filterSpinner.getDropDownVerticalOffset() + m_filterSpinner.getHeight());
                m_filterSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void updateInDays() {
        // The label is removed and inserted at the same index, so the other indices do not shift.
        // With 30 days, "{0}" in the template becomes "30".
        m_filterAdapter.remove(m_filterAdapter.getItem(EXPIRATION_INDEX));

        int expiringInDays = OptionExerciseFilter.getExpiryDays();
        String expiringInDaysStr = AppResources.getString(R.string.EXPIRING_IN_X_DAYS).replace("{0}", Integer.toString(expiringInDays));
        m_filterAdapter.insert(expiringInDaysStr, EXPIRATION_INDEX);
    }

    /**
     * A null argument means the dialog was cancelled. The label is still refreshed, and the
     * spinner returns to the filter that was in use before.
     */
    public void onExpirationSelected(String expiringInDays) {
        updateInDays();

        if (expiringInDays != null) {
            m_selectedFilterItem = EXPIRATION_INDEX;
            saveOptionExerciseSelectedFilterIndex(EXPIRATION_INDEX);

            // The resubscribe runs even when the expiration filter was already active, because the
            // day count may have changed.
            getSubscription().resubscribeAll();
        }

        m_filterSpinner.setSelection(m_selectedFilterItem);
    }

    /**
     * Save Option Exercise page category filter to settings
     */
    public void saveOptionExerciseSelectedFilterIndex(int itemIndex) {
        PersistentStore settings = UserPersistentStorage.getInstance();
        // Without a user store the index is not saved, and the in-memory choice still applies for
        // this session.
        if (settings != null) {
            settings.setOptionExerciseSelectedFilterIndex(itemIndex);
        }
    }

    /**
     * Initializes Option Exercise page table
     */
    private void setTableAdapter(ExerciseListModel model) {
        m_adapter = new ExerciseListAdapter(this, model);

        getRecyclerView().setAdapter(m_adapter);

        final TextView emptyView = (TextView)findViewById(R.id.empty_list_view_text);
        // The empty-list text view is handed to the adapter as its summary view.
        m_adapter.setSummaryView(emptyView);
    }

    public void onRowClick(int rowNum) {
        int rowsNum = m_adapter.getRows().size();
        // A click position at or beyond the current row count is logged and ignored, since the
        // rows may have changed since the click.
        if (rowNum < rowsNum) {
            ExerciseListRow row = m_adapter.getRow(rowNum);
            // Only rows that have neither children nor a section reach position handling.
            if (!row.hasChildren() && !row.hasSection()) {
                onPositionItemClick(rowNum, row, row.getPosition());
            }
        } else {
            AppLog.logAlert("ignored click on row num " + rowNum + " since out of rows num=" + rowsNum);
        }
    }

    protected boolean enableTradeLaunchpad() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The same id is used by showDialog in the filter listener and by removeDialog in
        // ExpirationDialog.
        if (id == 131) {
            return new ExpirationDialog(this);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public RootActivity<OptionExerciseListActivity> description() {
        return new RootActivity<>(AppResources.getString(R.string.OPTION_EXERCISE));
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        List<PageConfigItem<? extends Object>> items = new ArrayList<>();

        // Runs when the "Manage columns" config item is chosen and opens the column chooser for
        // the option exercise layout.
        Runnable manageColumns = new Runnable() {
            @Override
            public void run() {
                ColumnLayout layout = BaseLayoutManager.optionExerciseLayout();
                WebAppColumnsChooserActivity.startActivityForResult(OptionExerciseListActivity.this, layout);
            }
        };
        items.add(new PageConfigItem(AppResources.getString(R.string.MANAGE_COLUMNS), PageConfigItem.ItemType.ACTION, manageColumns, null, "Columns"));
        return items;
    }

    @Override
    protected int listId() {
        return R.id.option_exercise_list;
    }
}
