/*
 * Backs the screen that edits the saved scanner list. Each scanner is keyed as its name,
 * SEPARATOR, then its instrument; these keys are stored as a string array in a bundle and come
 * back as checkable QuoteRows, whose titles are found by matching the key against the store's
 * items. applySelection keeps only the unchecked rows, rebuilds the store in on-screen order,
 * saves it and finishes the activity with RESULT_OK. setHost must be called before setQuotes, and
 * setQuotes before getAdapter or applySelection.
 */
package atws.shared.activity.scanner;

import alerts.ParamUtils;
import alerts.ScannerProfile;
import alerts.ScannerSearchItem;
import alerts.SettingsStore;
import alerts.TitledItem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import atws.shared.localization.AppResources;
import atws.shared.activity.scanner.row.ScannerRow;
import atws.shared.ui.table.Codec;
import atws.shared.ui.table.LabelColumn;
import atws.shared.ui.table.RowListTableAdapter;
import atws.shared.ui.table.CheckBoxColumn;

import com.connection.util.DelimitedTokenizer;

import app.table.Row;
import app.table.RowBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerQuotes {
    /**
     * Unique character separating scanner name and instrument in a row key.
     */
    public static String SEPARATOR = "\uFFFC";

    private ActivityRowProvider host;

    private QuoteAdapter adapter;

    private static SettingsStore getScannerModel() {
        return ScannerManager.getInstance();
    }

    private static List<TitledItem> getInstruments() {
        return getScannerModel().getItems();
    }

    public RowListTableAdapter<QuoteRow> getAdapter() {
        return adapter;
    }

    public void setHost(ActivityRowProvider host) {
        this.host = host;
    }

    /**
     * Stores the current scanners as name/instrument keys into a new bundle when none is given.
     * */
    public Bundle saveQuotes(Bundle bundle) {
        // A bundle that is passed in is returned unchanged. Each stored item is cast to
        // ScannerSearchItem; for example, a scanner named Gainers on instrument STK becomes
        // Gainers, SEPARATOR, STK.
        if (bundle == null) {
            String[] selectedQuotes = new String[getInstruments().size()];
            for (int i = 0; i < selectedQuotes.length; i++) {
                ScannerProfile profile = ((ScannerSearchItem) getInstruments().get(i)).getProfile();
                selectedQuotes[i] = profile.getName() + SEPARATOR + profile.getInstrument();
            }
            bundle = new Bundle();
            bundle.putStringArray("atws.form.quotes.quotesPageContent", selectedQuotes);
        }
        return bundle;
    }

    /**
     * Null keys are skipped. When contentSelected is given, it is read at the same index as
     * content, so it must be at least as long. Each call replaces the adapter.
     */
    public void setQuotes(String[] content, boolean[] contentSelected) {
        List<QuoteRow> quotes = new ArrayList<>();
        if (content != null) {
            for (int i = 0; i < content.length; i++) {
                if (content[i] != null) {
                    quotes.add(new QuoteRow(content[i], contentSelected == null ? false : contentSelected[i]));
                }
            }
        }
        adapter = new QuoteAdapter(host.getActivity(), quotes);
    }

    /**
     * Rewrites the model with the scanners of the rows that are not checked, in list order.
     */
    public void applySelection() {
        // Rows are read by position from the host. A checked row is dropped, and so is any key
        // that no longer matches a stored item.
        int count = getAdapter().getCount();
        CopyOnWriteArrayList<TitledItem> updatedQuotes = new CopyOnWriteArrayList<>();
        for (int i = 0; i < count; i++) {
            ScannerRow row = host.getRow(i);
            if (!row.isChecked()) {
                int instrumentPos = findInstrumentIndex(row.getLabel3());
                if (instrumentPos >= 0) {
                    updatedQuotes.add(getInstruments().get(instrumentPos));
                }
            }
        }
        // The matches were collected into a separate list because the store is cleared before
        // reinsertion. Inserting each one at index i keeps the on-screen order.
        getScannerModel().clearItems();
        for (int i = 0; i < updatedQuotes.size(); i++) {
            getScannerModel().insertItem((ScannerSearchItem) updatedQuotes.get(i), i);
        }
        getScannerModel().save();
        host.getActivity().setResult(android.app.Activity.RESULT_OK, new Intent());
        closeActivity();
    }

    protected void closeActivity() {
        host.getActivity().finish();
    }

    /**
     * Splits the key on SEPARATOR into a name and then an instrument, and matches both against the
     * stored items. Callers treat a negative result as no match.
     */
    private static int findInstrumentIndex(String label3) {
        DelimitedTokenizer descTokenizer = new DelimitedTokenizer(label3, SEPARATOR);
        String searchName = descTokenizer.nextToken();
        String searchInstrument = descTokenizer.nextToken();
        return ParamUtils.indexOfRecord(getInstruments(), searchName, searchInstrument);
    }

    private static class QuoteAdapter extends RowListTableAdapter<QuoteRow> {

        public QuoteAdapter(Activity activity, List<QuoteRow> quotes) {
            super(activity, AppResources.LayoutIds.scanner_edit_row_layout,
                    new LabelColumn("", new Codec() {
                        @Override
                        public String getText(Row row) {
                            return ((QuoteRow)row).getLabel();
                        }
                    }
                    ), new CheckBoxColumn());
            getRows3().addAll(quotes);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The checkbox is set from the row every time a view is bound, so a recycled row view
            // never shows another row's check state.
            view = super.getView(i, view, viewGroup);
            if (view != null) {
                CheckBox selectedField = (CheckBox) view.findViewById(atws.shared.localization.AppResources.ViewIds.check_id);
                CheckBoxColumn.CheckableRow quote = getRowAt(i);
                if (selectedField != null) {
                    selectedField.setChecked(quote.isChecked());
                }
            }
            return view;
        }
    }

    public static class QuoteRow extends RowBase implements ScannerRow {

        private boolean checked;
        private final String key3;
        private final String label;

        @Override
        public void setChecked(boolean b) {
            checked = b;
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public boolean isCheckable() {
            return true;
        }

        @Override
        public String getLabel3() {
            return key3;
        }

        String getLabel() {
            return label;
        }

        /**
         * The title is looked up once, when the row is built. A key with no matching item gets an
         * empty label.
         */
        public QuoteRow(String key, boolean isChecked) {
            checked = isChecked;
            key3 = key;
            int quotePosition = findInstrumentIndex(key);
            label = quotePosition >= 0 ? getInstruments().get(quotePosition).getTitle() : "";
        }
    }
}
