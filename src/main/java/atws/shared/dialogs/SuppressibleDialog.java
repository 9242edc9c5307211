package atws.shared.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import app.core.AppLog;
import app.core.StringUtils;
import app.control.StringRegistry;
import app.params.ParamMap;
import text.TextTemplates;

import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentStore;
import atws.shared.localization.AppResources;
import atws.shared.persistent.SharedPersistentStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Alert dialog with given button configurations. Possible situations:
 * when you need multiple dialog actions if any one is ticked not show anymore,
 * when dialog action must happen only for one of possible options.
 */
public class SuppressibleDialog extends SimpleSuppressibleDialog {
    /**
     * Each option has the form "label[|flags]". The default is a single OK button flagged "s".
     */
    public static final List<String> defaultOptions = new ArrayList<>();
    public final static int defaultButtons = LayoutIds.message_suppressible_buttons;
    /**
     * The sort puts options containing "s" last. This is not a strict ordering: two "s" options
     * that differ both compare as 1.
     */
    private static final Comparator<String> optionComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareOptions((String) o1, (String) o2);
        }
        public int compareOptions(String str1, String str2) {
            // options containing "s" are sorted after the others
            if (str1.contains("s") && !AppLog.equalsIgnoreEmpty(str1, str2)) {
                return 1;
            }
            if (str2.contains("s") && !AppLog.equalsIgnoreEmpty(str2, str1)) {
                return -1;
            }
            return 0;
        }
    };
    private OptionListener optionListener;
    private StateListener stateListener;
    public interface OptionListener {
        void onOptionSelected(String option);
    }

    public interface StateListener {
        void saveState(Bundle out);
    }

    static {
        // Built once when the class loads, from the resources available at that moment.
        defaultOptions.add(AppResources.getString(StringIds.OK) + "|s");
    }

    private boolean dismissOnClick = true;
    private final List<String> keys;

    /**
     * Initialize dialog using default layout for dialog and buttons.
     * @param layoutId resource id for dialog
     * @param optionKey message id
     * @param allowSuppressed show (or not) "Don't show again" checkbox
     * @param dontShow don't show this dialog next time
     */
    public SuppressibleDialog(Activity activity, int layoutId, String optionKey, boolean allowSuppressed, boolean dontShow) {
        this(activity, layoutId, optionKey, allowSuppressed, dontShow, defaultButtons, null);
    }

    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }

    private final String optionKey;
    private final ViewGroup buttonContainer;
    public ViewGroup getButtonContainer() {
        return buttonContainer;
    }

    /**
     * Initialize dialog using given layout resources with custom buttons generation.
     * @param layoutId resource id for dialog
     * @param buttonLayoutId resource id for buttons
     * @param optionKey message id
     * @param allowSuppressed show (or not) "Don't show again" checkbox
     * @param dontShow don't show this dialog next time
     */
    public SuppressibleDialog(Activity activity, int layoutId, String optionKey, boolean allowSuppressed, boolean dontShow, int buttonLayoutId, List<String> keys) {
        super(activity, layoutId, buttonLayoutId);
        this.optionKey = optionKey;
        this.keys = keys;
        // The listener is attached before setChecked below, so the initial state already hides
        // buttons when dontShow is true.
        dontShowAgainBox.setOnCheckedChangeListener(checkedListener);
        if (!allowSuppressed) {
            dontShowAgainBox.setVisibility(View.GONE);
        }
        buttonContainer = (ViewGroup) findViewById(ViewIds.buttons);

        dontShowAgainBox.setChecked(dontShow);
        // Not cancelable, so the dialog closes only through an option button or a programmatic
        // dismiss.
        setCancelable(false);

        // On dismiss the listener receives the stored selection, which may be null if nothing was
        // saved.
        setOnDismissAction(new Runnable() {
            @Override
            public void run() {
                if (optionListener != null) {
                    optionListener.onOptionSelected(getSelection());
                }
            }
        });
    }

    public String getOptionKey() {
        return optionKey;
    }

    /**
     * Keys known to StringRegistry go to user storage when it exists; all other keys go to client
     * storage.
     */
    protected ParamMap getStorage(String key) {
        PersistentStore userPersistentStorage = UserPersistentStorage.getInstance();
        if (StringRegistry.containsName(key) && userPersistentStorage!= null) {
            return userPersistentStorage.getMessagesMap();
        } else {
            return getStorage().getTaggedData();
        }

    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * @param options given buttons available with keys
     * @param values option ids stored for the buttons
     * @param onOk action to be performed after a button is clicked
     */
    public void showOptions(List<String> options, List<String> values, final Runnable onOk, final OptionListener optionListener) {
        // Replaces any listener given earlier; the dismiss action reads this field too.
        this.optionListener = optionListener;
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickable()) {
                    // The tag holds the stored value for the button, or its label when no value
                    // was supplied.
                    final String msgID = (String) v.getTag(ViewIds.suppressible_option_id);
                    if (dontShowAgainBox.isChecked()) {
                        // A selection is saved only when "don't show again" is checked, and both
                        // stores are written out immediately.
                        storeSelection(msgID);

                        SharedPersistentStorage.getInstance().reset();
                        PersistentStore userPersistentStorage = UserPersistentStorage.getInstance();

                        if (userPersistentStorage != null) {
                            userPersistentStorage.saveMessages();
                        }

                    }
                    if (SuppressibleDialog.this.optionListener != null) {
                        SuppressibleDialog.this.optionListener.onOptionSelected(msgID);
                    }
                    // The action runs later through pendingAction; when dismissOnClick is false,
                    // the dialog stays open.
                    pendingAction = onOk;
                    if (dismissOnClick) {
                        dismiss();
                    }
                }
            }
        };
        final boolean setGone = dontShowAgainBox.isChecked();
        final LayoutInflater inflater = getLayoutInflater();
        // map each option to its value before sorting
        final HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < options.size(); i++) {
            map.put(options.get(i), values == null ? null : values.get(i));
        }
        // Sorts the caller's list in place.
        Collections.sort(options, optionComparator);

        for (int i = 0; i < options.size(); i++) {
            final Button button = (Button) inflater.inflate(LayoutIds.suppressible_button, null);
            button.setOnClickListener(listener);
            final String option = options.get(i);
            bindButton(option, map.get(option), button, setGone);
            buttonContainer.addView(button);
        }
    }

    /**
     * Used to get stored under given msgID. Here msgID is option key.
     * @return selected option
     */
    protected String getSelection() {
        return resolveSelection(optionKey);
    }

    /**
     * User storage is checked first for registry keys, then client storage. A non-empty local
     * value is overridden by the first entry of keys, if there is one.
     */
    protected String resolveSelection(String key) {
        String value = null;
        if (StringRegistry.containsName(key)) {
            PersistentStore userPersistentStorage = UserPersistentStorage.getInstance();
            if (userPersistentStorage != null) {
                value = (String) userPersistentStorage.getMessagesMap().get(key);
            }
        }
        if (value == null) {
            value = (String) getStorage().getTaggedData().get(key);
        }

        if (AppLog.isNotEmpty(value)) {
            String suppressFlagMsgId = StringUtils.findFirstField(keys);
            if (AppLog.isNotEmpty(suppressFlagMsgId) && !AppLog.areEqual(value, suppressFlagMsgId)) {
                AppLog.logAlert(String.format("ButtonMessage.getSelection: locally saved msgID=%s [val=%s] conflicts with IServer's [val=%s], using IServer's",
                        key, value, suppressFlagMsgId));
                return suppressFlagMsgId;
            }
        }
        return value;
    }

    /**
     * Used to store given value under given msgID. Here msgID is option key.
     * @param value to store
     */
    public void storeSelection(String value) {
        putOption(optionKey, value);
    }

    protected void putOption(String key, String value) {
        ParamMap storage = getStorage(key);
        storage.put(key, value);
    }

    @Override
    public void onConfirm() {
    }

    // option format is "label[|flags]"; flag "s" keeps the button visible when "don't show again" is checked
    private static void bindButton(String sValue, String messageValue, Button button, boolean setGone) {
        // Example: "Yes|s" gives the label "Yes" and a button that stays visible; a plain "No" is
        // hidden while the box is checked.
        String[] strings = sValue.split("\\|");
        String state = strings.length > 1 ? strings[1] : "";
        Boolean visible = state.contains("s");
        sValue = strings.length > 1 ? strings[0] : sValue;
        button.setTag(ViewIds.suppressible_option_id, messageValue == null ? sValue : messageValue);
        String expanded = TextTemplates.expandTemplate(sValue);
        button.setText(AppLog.isNotEmpty(expanded) ? expanded : sValue);
        button.setTag(ViewIds.suppressible_state, visible);
        button.setVisibility(setGone && !visible ? View.GONE : View.VISIBLE);
    }

    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            for (int i = 0; i < buttonContainer.getChildCount(); i++) {
                final View button = buttonContainer.getChildAt(i);
                // Every child of buttonContainer must carry a Boolean suppressible_state tag, or
                // the unboxing fails.
                final boolean state = (Boolean) button.getTag(ViewIds.suppressible_state);
                button.setVisibility(isChecked && !state ? View.GONE : View.VISIBLE);
            }
        }
    };

    @Override
    public boolean isSuppressed() {
        // When the checkbox is hidden, the dialog is never suppressed, whatever is stored.
        if (isDontShowAgainVisible()) {
            final String selection = getSelection();
            return selection != null && AppLog.isNotEmpty(selection.toString());
        } else {
            return false;
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle out = super.onSaveInstanceState();
        if (stateListener != null) {
            stateListener.saveState(out);
        }
        return out;
    }

    protected boolean isClickable() {
        return true;
    }

    /** The "don't show again" checkbox is checked. */
    public boolean isChecked() {
        return isDontShowAgainChecked();
    }

    public boolean isCheckedNow() {
        return isDontShowAgainChecked();
    }

    /** The user asked, by the checkbox, not to be shown the dialog again. */
    public boolean isUserActionEnabled() {
        return isDontShowAgainChecked();
    }
}
