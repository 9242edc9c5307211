/*
 * Lets the user choose how many days ahead expirations are shown, through an editable spinner that
 * offers recently used values. OK parses the text and accepts only whole numbers from 1 to 39999.
 * It stores the value, puts it at the front of a recent list of at most five entries, tells the
 * activity and removes the dialog. Invalid input shows a toast and sets suppressDismiss, so the
 * dismiss that AlertDialog performs after a button click is skipped and the dialog stays open.
 * Cancel, back and touching outside all report null to the activity.
 */
package atws.activity.exercise;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import app.core.AppLog;

import atws.app.R;
import atws.shared.app.SafeDialog;
import atws.shared.localization.AppResources;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.editor.ListEditorAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog for setting "Expiration in next '...' days to display" option on Option Exercise List page
 */
final class ExpirationDialog extends AlertDialog {

    private final OptionExerciseListActivity activity;
    /**
     * One-shot flag: the next dismiss() call clears it and returns without closing.
     */
    private boolean suppressDismiss;

    ExpirationDialog(final OptionExerciseListActivity listActivity) {
        super(listActivity);
        activity = listActivity;

        setTitle(R.string.SELECT_EXPIRATION);

        setCanceledOnTouchOutside(true);
        View setExpirationView = getLayoutInflater().inflate(R.layout.option_exercise_expiration_dlg, null);

        setView(setExpirationView);

        setButton(DialogInterface.BUTTON_POSITIVE, AppResources.getString(R.string.OK_UPPERCASE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TwsSpinnerEditor spinner = (TwsSpinnerEditor) findViewById(R.id.days);
                // A null text becomes "", which fails parsing and takes the "not a number" branch.
                String text = spinner.getText() != null ? spinner.getText().toString().trim() : "";
                try {
                    // Worked cases: "abc" throws and is reported as not a number, "0" is reported
                    // as not positive, "40000" as too big, and "30" is accepted.
                    int value = Integer.parseInt(text);

                    if (value > 0) {
                        if (value < 40000) {
                            PersistentStore settings = UserPersistentStorage.getInstance();
                            // Without a store the value is not saved, but the activity is still
                            // notified and the dialog still closes.
                            if (settings != null) {
                                settings.setOptionExerciseExpiringInDays(value);
                                saveExpiryDays(text, settings);
                            }

                            activity.onExpirationSelected(text);
                            // removeDialog on the owner activity drops the managed dialog, so the
                            // next showDialog(131) builds a fresh one through onCreateDialog.
                            dismissExpirationDialog();
                        } else {
                            Toast.makeText(activity, R.string.SPECIFIED_VALUE_IS_TOO_BIG, Toast.LENGTH_SHORT).show();
                            // AlertDialog dismisses itself after the button handler returns; this
                            // flag makes the override skip that dismiss so the user can correct
                            // the input.
                            suppressDismiss = true;
                        }
                    } else {
                        Toast.makeText(activity, R.string.VALUE_SHOULD_BE_POSITIVE, Toast.LENGTH_SHORT).show();
                        AppLog.logAlert("ExpiringInDays should be positive. expiringInDays=" + value);
                        suppressDismiss = true;
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(activity, R.string.VALUE_SHOULD_BE_A_NUMBER, Toast.LENGTH_SHORT).show();
                    AppLog.logAlert("selected value is not a number. text=" + text);
                    suppressDismiss = true;
                }
            }

            private void saveExpiryDays(String w, PersistentStore settings) {
                // String.split drops trailing empty strings, so the stored "10;20;" reads back as
                // ["10", "20"].
                String[] days = settings.getOptionExerciseExpiringDaysArray().split(";");
                List<String> list = new ArrayList<>(Arrays.asList(days));

                // Comparison is on the trimmed text. A value already in the list is neither
                // duplicated nor moved to the front.
                if (!list.contains(w)) {
                    list.add(0, w);

                    int size = list.size();
                    // Only one entry is removed. Starting from five entries, adding "7" to
                    // 5;10;20;30;40 gives 7;5;10;20;30.
                    if (size > 5) {
                        list.remove(size - 1);
                    }

                    StringBuilder sb = new StringBuilder();
                    for (String value : list) {
                        // Every value is followed by ";", so the stored string ends with a
                        // separator, which split ignores when it is read back.
                        sb.append(value);
                        sb.append(";");
                    }
                    settings.setOptionExerciseExpiringDaysArray(sb.toString());
                }
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, AppResources.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int w) {
                // The null tells the activity that no new value was chosen, so it restores its
                // previous selection.
                dismissExpirationDialog();
                activity.onExpirationSelected(null);
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // This runs for back and for outside touches, which
                // setCanceledOnTouchOutside(true) turns into a cancel.
                activity.onExpirationSelected(null);
            }
        });

        setupDaysEditor(listActivity, setExpirationView);
    }

    private void setupDaysEditor(Context context, View dialogLayout) {
        PersistentStore settings = UserPersistentStorage.getInstance();

        String defaultOptionExDays = "10;20";
        // When no user store exists, the suggestions fall back to 10 and 20.
        String listStr = settings == null ? defaultOptionExDays : settings.getOptionExerciseExpiringDaysArray();

        final String[] days = listStr.split(";");
        final TwsSpinnerEditor spinner = (TwsSpinnerEditor) dialogLayout.findViewById(R.id.days);
        spinner.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Arbitrary text lets the user type a day count that is not among the suggestions.
        spinner.setAllowArbitraryText(true);

        spinner.setAdapter(new ListEditorAdapter<>(context, R.layout.select_dialog_item_material, days));

        // Preselects the day count currently used by OptionExerciseFilter.
        spinner.setSelection(Integer.toString(OptionExerciseFilter.getExpiryDays()));

        spinner.setOnItemSelectedListener(new TwsSpinnerEditor.OnSelectionListener() {
            @Override
            public void onItemSelected(TwsSpinnerEditor parent, int position) {

                // Picking a suggestion copies its text into the editor, which the OK handler then
                // reads.
                String text = days[position];
                spinner.setSelection(text);
            }
        });
    }

    public void dismissExpirationDialog() {
        // 131 is the same id the list activity passes to showDialog and handles in onCreateDialog.
        getOwnerActivity().removeDialog(131);
    }

    @Override
    public void dismiss() {
        // Showing and dismissing are skipped when SafeDialog reports that the context's activity
        // is finished.
        if (SafeDialog.isActivityFinished(getContext())) {
            return;
        }

        if (suppressDismiss) {
            // The flag is reset before returning, so only one dismiss is swallowed for each failed
            // validation.
            suppressDismiss = false;
            return;
        }

        super.dismiss();
    }

    @Override
    public void show() {
        if (SafeDialog.isActivityFinished(getContext())) {
            return;
        }

        super.show();
    }

}
