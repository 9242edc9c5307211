/*
 * Base for a single-line display row that always shows its label and has no item list. Values
 * reach the screen through applyText, which does nothing by default. getValueNow reads back
 * whatever text the value view shows, and parsing yields null unless a subclass overrides
 * parseValue.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Single line text editor.
 */
public abstract class TextEditor extends EditRow{
    public TextEditor(Activity activity, View content, int textID) {
        // Passes a null item list, edit id 0 and a no-op listener, so value changes are not
        // reported to anyone.
        super(activity, null, content, 0, textID, ValueListener.NO_OP);
        setLabelVisible(true);
    }

    public String getText() {
        return getValueView().getText().toString();
    }

    @Override
    protected void initHost(Activity activity, List list) {
    }

    protected String formatText(String value) {
        return value;
    }

    protected String parseValue(String s) {
        return null;
    }

    @Override
    protected void updateValueView(Object o) {
        applyText((String) o);
    }

    protected void applyText(String text) {
    }

    @Override
    protected void setItems(List items) {
    }

    @Override
    protected Object parseText(String item){
        return parseValue(item);
    }

    @Override
    protected String formatValue(Object item){
        return formatText((String)item);
    }

    @Override
    public Object getValueNow() {
        return getText();
    }
}
