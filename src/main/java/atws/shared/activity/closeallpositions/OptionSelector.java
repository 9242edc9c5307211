/*
 * Drop-down over string pairs, where the first element is a key and the second is the label shown
 * to the user. Messages carry the key: getMessage returns the selected pair's key, and
 * parseMessage looks it up with findByKey. Typed text is matched against labels through
 * findByLabel. Both lookups return the first matching pair in item order, or null when the text is
 * empty or nothing matches.
 */
package atws.shared.activity.closeallpositions;

import android.view.View;

import app.core.StringPair;
import app.core.StringUtils;

import atws.shared.localization.AppResources.ViewIds;
import atws.shared.activity.orderparam.DropDownBase;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.ViewHost;

import java.util.List;

public class OptionSelector extends DropDownBase implements CloseAllPositionsListener {

    public OptionSelector(ViewHost host, List<StringPair> options, View view, EditRow.ValueListener listener) {
        super(host, options, view, ViewIds.cap_spinner, ViewIds.cap_value, ViewIds.cap_spinner_label, listener);
    }

    @Override
    protected int getFocusViewId() {
        return ViewIds.hidden_focus_requester;
    }

    protected String getLabel(StringPair aValues) {
        return aValues.getSecond();
    }

    @Override
    public String getMessage() {
        // Sends the key, not the label, and findByKey reverses this when the message is parsed.
        return ((StringPair) getValue()).getFirst();
    }

    // Looks up the option by its key
    public StringPair findByKey(String text) {
        // Null or empty text skips the search and yields null.
        if (StringUtils.isNotEmpty((CharSequence) text)) {
            for (StringPair value : (List<StringPair>) getItems()) {
                if (StringUtils.areEqual(text, value.getFirst())) {
                    return value;
                }
            }
        }
        return null;
    }

    // Looks up the option by its displayed label
    protected StringPair findByLabel(String text) {
        // Matches only whole labels; typing the key of an option finds nothing here unless its key
        // and label are equal.
        if (StringUtils.isNotEmpty((CharSequence) text)) {
            for (StringPair value : (List<StringPair>) getItems()) {
                if (StringUtils.areEqual(text, value.getSecond())) {
                    return value;
                }
            }
        }
        return null;
    }

    protected StringPair createPair(String s) {
        // Key and label are both s, so the new pair matches either lookup by that same text.
        return new StringPair(s, s);
    }

    @Override
    public void applyModel(Object value) {

    }

    @Override
    public Object parseMessage(String text) {
        return findByKey(text);
    }

    @Override
    protected Object parseItem(String text) {
        return createPair(text);
    }

    @Override
    protected Object parseText(String text) {
        return findByLabel(text);
    }

    @Override
    protected String formatValue(Object item) {
        return getLabel((StringPair) item);
    }

    protected int getLayoutVariant() {
        return 0;
    }
}
