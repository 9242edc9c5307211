/*
 * Edit row with no value, items or text of its own. It only reports and sets whether one view is
 * shown, hiding it as GONE rather than INVISIBLE.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Row that only controls the visibility of a view.
 */
public class ViewVisibilityList<T> extends EditRow<T> {

    private final View visibilityView;

    @Override
    protected void initHost(Activity activity, List<T> items) {
        // not required
    }

    @Override
    public void applyModel(Object model) {
        // not required
    }

    @Override
    protected void setItems(List<T> items) {
        // not required
    }

    @Override
    protected T parseText(String value) {
        return null;
    }

    @Override
    protected String formatValue(T value) {
        return null;
    }

    public ViewVisibilityList(View m_visibilityView, Activity host, ValueListener listener, int maxValue, int maxCount) {
        // The visibility view also serves as the row view passed to EditRow, with no item list.
        super(host, null, m_visibilityView, maxValue /*maxValue*/, maxCount /*maxCount*/, listener);
        visibilityView = m_visibilityView;
    }

    public ViewVisibilityList(View m_visibilityView, Activity host, ValueListener listener) {
        // Defaults both maxValue and maxCount to Integer.MAX_VALUE.
        this(m_visibilityView, host, listener, Integer.MAX_VALUE /*maxValue*/, Integer.MAX_VALUE /*maxCount*/);
    }


    @Override
    protected void updateValueView(T value) {
        // not required
    }

    @Override
    public T getValueNow() {
        return null;
    }

    @Override
    public boolean isVisible() {
        // Only VISIBLE counts as visible; INVISIBLE and GONE both report false.
        return visibilityView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        visibilityView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
 }
