/*
 * Lets the user enter a symbol, load its expiries into a spinner and go on to PdfChartActivity
 * with the chosen expiry. It creates the PdfContractController singleton that the chart screens
 * share, and asks PdfDatesPresenter for dates. The presenter calls back onDatesLoaded or
 * onDatesCancelled, which repaint the symbol field and spinner from the controller's symbol,
 * contract list and selected symbol. The next button moves on only when the loaded expiries still
 * belong to the symbol in the field, and otherwise queries again. Debug builds add an exit dialog
 * on back, a settings screen behind the about view, a fifth-click view and crash report cleanup.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppLog;

import app.control.Control;

import atws.activity.base.ActivityMarker;
import atws.activity.base.BaseActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.ClientManager;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.base.NavMenuAware;
import atws.shared.app.AutoLogoutManager;
import atws.shared.app.CrashHandler;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;

import pdf.PdfExpiry;
import pdf.PdfModification;

import java.util.ArrayList;
import java.util.List;

public class PdfContractActivity extends BaseActivity<PdfDatesPresenter> implements ActivityMarker,NavMenuAware {

    /**
     * Reused across recreation when locateSubscription finds one; getSubscription sets it and
     * other methods read it directly, so getSubscription must run first.
     */
    private PdfDatesPresenter m_subscription;

    private PdfMenuHandler m_configLogic;

    private Spinner m_datesSpinner;
    private Button m_nextButton;
    private EditText m_symbol;

    @Override
    public boolean allowNavMenu() {
        return !Control.isDebugBuild();
    }

    @Override
    protected PdfDatesPresenter getSubscription() {
        if (m_subscription == null) {
            PdfDatesPresenter s = locateSubscription();
            if (s != null) {
                m_subscription = s;
            } else {
                m_subscription = new PdfDatesPresenter(this);
            }
        }
        return m_subscription;
    }

    /**
     * Debug builds reset the auto-logout state and allow creation only once TwsApp is initialized;
     * other builds use the base rule.
     */
    @Override
    protected boolean allowedToCreate( boolean afterKill) {
        if( Control.isDebugBuild() ) {
            AutoLogoutManager.resetLogoutState();
        }
        return Control.isDebugBuild() ? TwsApp.isInitialized() : super.allowedToCreate( afterKill);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        // The symbol text and selected expiry are read before the super call and then passed to
        // the presenter; the selected item is null when the spinner is empty.
        String symbol = m_symbol.getText().toString();
        PdfExpiry expiry = (PdfExpiry) m_datesSpinner.getSelectedItem();
        super.onSaveInstanceStateGuarded(outState);
        m_subscription.setContext(symbol, expiry);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        setDarkTheme();

        // Created before the presenter and the layout, because the methods below and the chart
        // screens reach the controller through getInstance.
        PdfContractController.createInstance();

        getSubscription();

        ViewGroup layout = ActivityHelper.createLayout(this, R.layout.pdf_contract, Control.isDebugBuild());
        setContentView(layout);

        m_nextButton = (Button) findViewById(R.id.next_btn);
        m_nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextBtn();
            }
        });
        m_datesSpinner = (Spinner) findViewById(R.id.date);
        // Stays disabled until a non-empty list arrives through showDates.
        m_datesSpinner.setEnabled(false);

        m_symbol = (EditText) findViewById(R.id.symbol);
        UiUtils.setContentDescriptionPair(m_symbol, m_subscription.getConid(), "SYMBOL");
        // Adds the no-suggestions flag to the existing input type instead of replacing it.
        m_symbol.setInputType(m_symbol.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Enter hides the soft keyboard first and then starts a date query for the typed symbol.
        ActivityHelper.setEnterKeyHandler(this, m_symbol, new Runnable() {
            @Override
            public void run() {
                UiUtils.hideSoftInput(PdfContractActivity.this, m_symbol.getWindowToken());
                queryDates();
            }
        });

        if (Control.isDemoBuild()) {
            TextView coName = (TextView) findViewById(R.id.coName);
            coName.setText(Control.getInstance().getUserName());
        }

        m_configLogic = new PdfMenuHandler(this, R.id.options);

        View aboutView = findViewById(R.id.about);
        if (Control.isDebugBuild()) {
            aboutView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PdfContractActivity.this, PdfSettingsActivity2.class);
                    startActivity(intent);
                }
            });
        } else {
            aboutView.setVisibility(View.GONE);
        }

        findViewById(R.id.help).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPdfIntro(PdfContractActivity.this);
            }
        });

        // Shown automatically only on a fresh start, not when recreated from saved state, and only
        // when isPdfIntroShown returns true.
        if (savedInstanceState == null && ApplicationSettings.instance.isPdfIntroShown()) {
            showPdfIntro(this);
        }

        if (Control.isDebugBuild()) {
            CrashHandler.deleteCrashReport();
        }
    }

    /**
     * Debug builds always install the fifth-click hook, on the coIcon view; other builds defer to
     * the base class.
     */
    @Override
    public boolean installFifthClick() {
        return Control.isDebugBuild() ? true : super.installFifthClick();
    }

    @Override
    public View fifthClickView() {
        return Control.isDebugBuild() ? getWindow().findViewById(R.id.coIcon) : super.fifthClickView();
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        PdfExpiry pdfData = m_subscription.getPdfData();
        String pdfConid = m_subscription.getConid();
        // The presenter's conid wins over the field's text; if it is null, the current text is
        // kept and shown again with the presenter's dates.
        showSymbolAndDates(pdfConid == null ? m_symbol.getText().toString() : pdfConid, pdfData);
        if (Control.isDebugBuild()) {
            ClientManager.initAlertService().initFyiSettings().isVisible();
        }
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        // Disconnects the controller only on a real destroy; a destroy that saves instance state,
        // such as a configuration change, keeps the connection.
        if (!states().isSaveInstanceState()) {
            PdfContractController.getInstance().disconnect();
        }
    }

    /**
     * A null symbol falls back to the controller's symbol; if both are null the field keeps its
     * text. The spinner is rebuilt in every case.
     */
    public void showSymbolAndDates(String symbol, PdfExpiry dates) {
        if (symbol == null) {
            symbol = PdfContractController.getInstance().getSymbol();
        }
        if (symbol != null) {
            m_symbol.setText(symbol);
        }
        showDates(dates);
    }

    public void onNextBtn() {
        PdfContractController controller = PdfContractController.getInstance();
        List<PdfExpiry> contracts = controller.getContracts();
        // True only if contracts is non-null and non-empty and the spinner holds items; a null
        // list gives false without touching the spinner.
        boolean expiredAcquied = contracts != null ? !contracts.isEmpty() && m_datesSpinner.getCount() > 0 : false;
        boolean symbolCorrect = AppLog.matches(m_symbol.getText().toString(), controller.getSymbol());
        if (expiredAcquied && symbolCorrect) {
            Intent intent = new Intent(this, PdfChartActivity.class);
            PdfExpiry item = (PdfExpiry) m_datesSpinner.getSelectedItem();
            intent.putExtra("atws.intent.expiry", item.getExpiry());
            PdfContractController pdfContractController = PdfContractController.getInstance();
            // A RESET modification is requested when details already exist and the controller's
            // selected symbol matches the chosen expiry.
            if (pdfContractController.getDetails() != null && AppLog.matches(pdfContractController.getSelectedSymbol(), item.getExpiry())) {
                AppLog.logWithFlag("PdfChart reset", true);
                PdfContractController.getInstance().requestContractData(PdfModification.RESET, null);
            }
            // Details are cleared before the chart starts, so the chart resumes with no data until
            // a fresh reply arrives; the presenter is marked cancelled once the chart is launched.
            pdfContractController.clearDetails();
            startActivity(intent);
            m_subscription.markCancelled();
        } else {
            // Wrong symbol or no loaded expiries: query again for the field's symbol.
            queryDates();
        }
    }

    /**
     * Rebuilds the spinner from the controller's contracts, then selects the first entry that
     * AppLog.matches the target expiry. The target is the argument's expiry, or the controller's
     * selected symbol when the argument or its expiry is null. With no match the spinner keeps its
     * default selection.
     */
    private void showDates(PdfExpiry dates) {
        PdfContractController controller = PdfContractController.getInstance();
        List<PdfExpiry> contracts = controller.getContracts();
        showDates(contracts);

        String expiry = dates == null ? null : dates.getExpiry();
        if (expiry == null) {
            expiry = controller.getSelectedSymbol();
        }
        if (expiry != null) {
            int selectedIndex = -1;
            for (int i = 0; i < contracts.size(); i++) {
                PdfExpiry d = contracts.get(i);
                if (AppLog.matches(d.getExpiry(), expiry)) {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex != -1) {
                m_datesSpinner.setSelection(selectedIndex);
            }
        }
    }

    /**
     * A null list is treated as empty; the spinner is enabled only when at least one expiry is
     * present.
     */
    public void showDates(List<PdfExpiry> dates) {
        if (dates == null) {
            dates = new ArrayList<PdfExpiry>();;
        }
        PdfExpiry[] dateArray = dates.toArray(new PdfExpiry[dates.size()]);
        DatesAdapter datesAdapter = new DatesAdapter(dateArray);
        m_datesSpinner.setAdapter(datesAdapter);
        m_datesSpinner.setEnabled(!dates.isEmpty());
    }

    private void queryDates() {
        // Trimmed, so "  ABC " queries "ABC"; a field holding only spaces counts as empty and
        // shows the ENTER_SYMBOL toast.
        String symbol = m_symbol.getText().toString().trim();
        if (AppLog.hasText(symbol)) {
            // Empties and disables the spinner while the request is outstanding, so a stale list
            // cannot be picked.
            showDates(new ArrayList<PdfExpiry>());
            m_subscription.requestDates(symbol);
        } else {
            Toast.makeText(this, R.string.ENTER_SYMBOL, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted to the UI thread because this callback may arrive on another thread; onDatesCancelled
     * updates directly.
     */
    public void onDatesLoaded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSymbolAndDates(null, null);
            }
        });
    }

    public void onDatesCancelled() {
        showSymbolAndDates(null, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Debug builds take over the back key to show the exit dialog with id 2 instead of
        // leaving.
        if(Control.isDebugBuild() && keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(2);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called when a dialog is displayed. For detailed information, look at the overridden method.
     *
     * @param id the dialog id
     * @return the dialog object
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return ActivityHelper.createExitDialog(this);
        }
        return super.onCreateDialog(id);
    }

    /** Invoked during init to give the Activity a chance to set up its Menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return m_configLogic.inflateMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return m_configLogic.prepareMenu(menu);
    }

    /** Invoked when the user selects an item from the Menu. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (m_configLogic.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public static void showPdfIntro(Activity a) {
        Intent screen = new Intent(a, PdfIntroActivity.class);
        a.startActivity(screen);
    }

    /**
     * Renders each expiry as plain text, bold when isRegular returns true. The closed spinner uses
     * horizontal and vertical padding of 1 and 2 pixels, the dropdown 8 and 8; right padding is
     * always 0.
     */
    protected class DatesAdapter extends ArrayAdapter<PdfExpiry> {
        private final LayoutInflater inflater;
        protected DatesAdapter(PdfExpiry[] data) {
            super(PdfContractActivity.this, android.R.layout.simple_spinner_item, data);
            inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView, parent, 1, 2);
        }
        @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView, parent, 8, 8);
        }
        private View bindView(int position, View convertView, ViewGroup parent, int xpadding, int ypadding) {
            // Reuses convertView when given, inflating the platform spinner item only otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView;
            PdfExpiry date = getItem(position);
            textView.setText(date.getExpiry());
            textView.setTypeface(date.isRegular() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            convertView.setPadding(xpadding, ypadding, 0, ypadding);
            return convertView;
        }
    }
}
