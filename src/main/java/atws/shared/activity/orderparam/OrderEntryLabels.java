/*
 * Shows a quote's key/value map as rows of label and value text inside a container. Rows are kept
 * in a map by key: when the key set matches the stored one, values are updated in place, and
 * otherwise all rows and child views are rebuilt. Only guarded quote views that are visible and
 * available produce rows; any other input hides the container.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppLog;
import app.order.QuoteView;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.util.UiUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OrderEntryLabels {

  private Activity activity;
  /**
   * Keyed by label text, with each entry owning one inflated row in the container, so this map and
   * the container's children have to be cleared together.
   */
  private Map<String, LabelRow> rows = new HashMap<String, LabelRow>();
  private ViewGroup container;

  public OrderEntryLabels(Activity activity, ViewGroup container) {
    this.activity = activity;
    this.container = container;
  }

  /**
   * The container doubles as state: GONE means no rows are shown, so rows are rebuilt; otherwise the
   * existing rows are refreshed.
   */
  void update(QuoteView quoteView) {
    if (quoteView instanceof QuoteView.GuardedQuoteView && quoteView.isVisible() && quoteView.isAvailable()) {
      // The map is cast to string keys and values, and each key becomes a row label.
      Map<String, String> valueMap = (Map<String, String>) quoteView.getValueMap();
      if (valueMap != null && !valueMap.isEmpty()) {
        if (container.getVisibility() == View.GONE) {
          rows.clear();
          container.removeAllViews();
          addRows(valueMap);
          container.setVisibility(View.VISIBLE);
        } else {
          refreshRows(valueMap);
        }
      } else {
        // An empty or null map hides the container but keeps the rows until the next non-empty
        // update clears and rebuilds them.
        container.setVisibility(View.GONE);
      }
    } else {
      container.setVisibility(View.GONE);
    }
  }

  private void addRows(Map<String, String> valueMap) {
    // The order of rows on screen follows the iteration order of the value map.
    Iterator<Map.Entry<String, String>> mapIterator = valueMap.entrySet().iterator();
    while (mapIterator.hasNext()) {
      Map.Entry<String, String> mapEntry = mapIterator.next();
      String key = mapEntry.getKey();
      String value = mapEntry.getValue();
      LabelRow labelRow = new LabelRow(key, value);
      rows.put(key, labelRow);
    }
  }

  private void refreshRows(Map<String, String> valueMap) {
    // With the same keys, each existing row only gets its new value; for example {Bid, Ask} to
    // {Bid, Ask} updates two texts, while adding Last rebuilds every row.
    if (AppLog.haveSameKeys(rows.keySet(), valueMap.keySet())) {
      Iterator<Map.Entry<String, String>> mapIterator = valueMap.entrySet().iterator();
      while (mapIterator.hasNext()) {
        Map.Entry<String, String> mapEntry = mapIterator.next();
        String key = mapEntry.getKey();
        String value = mapEntry.getValue();
        rows.get(key).setValue(value, key);
      }
    } else {
      rows.clear();
      container.removeAllViews();
      addRows(valueMap);
    }
  }

  private class LabelRow {

    private TextView valueView;

    LabelRow(String key, String value) {
      // The row is inflated without being attached so that it can be filled first; it adds itself
      // to the container at the end.
      ViewGroup labelRow = (ViewGroup) activity.getLayoutInflater().inflate(LayoutIds.order_entry_label_row, container, false);
      TextView view = (TextView) labelRow.findViewById(ViewIds.RowLabel);
      view.setText(key);
      valueView = (TextView) labelRow.findViewById(ViewIds.value);
      setValue(value, key);
      container.addView(labelRow);
      // The key plus _VALUE is passed for the label view here and for the value view in setValue.
      UiUtils.setContentDescriptionPair(view, key, key + "_VALUE");
    }

    void setValue(String value, String key) {
      valueView.setText(value);
      UiUtils.setContentDescriptionPair(valueView, value, key + "_VALUE");
    }
  }
}
