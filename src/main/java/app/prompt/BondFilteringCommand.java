/*
 * Turns a JSON message listing bond filters into BondFilter objects for a Callback, and builds or
 * reads back the JSON that carries chosen filter values. onMessage first checks the result flag,
 * then parses each filter and puts the shared allValue entry at the front of its value list, so
 * index 0 of every parsed filter means no restriction. buildFilterJson drops that entry when
 * writing, and findFilterValue returns it when a column has no stored selection, so all three
 * methods treat allValue as the unset marker. findSelectedFilter picks the entry "USD" inside the
 * filter with id "5" when both are present.
 */
package app.prompt;

import atws.shared.ResourceIds.StringIds;
import atws.shared.localization.AppResources;

import app.core.AppLog;
import app.core.JsonUtils;

import com.connection.fix.FixUtils;

import handlers.MessageListener;

import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the bond filter definitions delivered as JSON and builds filter requests.
 */
public class BondFilteringCommand implements MessageListener {

  /**
   * Pairs a raw value with optional display text and the column id it filters. equals compares
   * only the value, so entries with the same value but different text or column count as equal,
   * which lets List.indexOf and areEqual match them against defaultValue and allValue.
   */
  public static class FilterValue<T> {
    private final T value;
    private final String text;
    private final String columnId;

    public T getValue() {
      return value;
    }

    /**
     * Constructor.
     */
    public FilterValue(T _value, String _text) {
      this(_value, _text, null);
    }

    /**
     * Constructor.
     */
    public FilterValue(T _value, String _text, String _columnId) {
      value = _value;
      text = _text;
      columnId = _columnId;
    }

    @Override
    public String toString() {
      // Falls back to the value when text is empty, so allValue shows its localized label while
      // findFilterValue results show the selected value itself.
      return AppLog.isNotEmpty(text) ? text : String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      FilterValue<?> that = (FilterValue<?>) o;
      return AppLog.areEqual(that.value, value);
    }
  }

  /**
   * Equality uses only the id, so findSelectedFilter can locate a parsed filter by probing with
   * defaultFilter, whose own value list is empty.
   */
  public static class BondFilter {
    private final String id;
    private final String displayText;
    private final List<FilterValue<String>> values;

    public String getId() {
      return id;
    }

    public String getDisplayText() {
      return displayText;
    }

    public List<FilterValue<String>> getValues() {
      return values;
    }

    /**
     * Constructor.
     */
    private BondFilter(String _id, String _displayText, List<FilterValue<String>> _values) {
      id = _id;
      displayText = _displayText;
      // Copies the list so later changes to the caller's list do not reach the filter; getValues
      // still hands out this internal copy.
      values = new ArrayList<FilterValue<String>>(_values);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      BondFilter that = (BondFilter) o;
      return AppLog.areEqual(that.id, id);
    }
  }

  public interface Callback {
    void onFilters(List<BondFilter> filters, boolean hasNonTradable);

    void onError(String errorMessage);
  }


  /**
   * Matched only by value, so any parsed entry whose value is "USD" counts as the default
   * selection regardless of its text or column.
   */
  private static final FilterValue<String> defaultValue = new FilterValue<String>("USD", "USD");

  /**
   * Lookup probe for findSelectedFilter; only its id takes part in equals.
   */
  private static final BondFilter defaultFilter = new BondFilter("5", "5", Collections.<FilterValue<String>>emptyList());

  private final Callback callback;

  public BondFilteringCommand(Callback callback) {
    this.callback = callback;
  }

  /**
   * A message without the result flag is treated as success; only an explicit false reports the
   * message's error text and skips parsing.
   */
  @Override
  public void onMessage(MessageProxy data) {
    if (MessageFields.RESULT_OK.isPresent(data.getFieldMap())) {
      if (!MessageFields.RESULT_OK.read(data.getFieldMap())) {
        callback.onError(MessageFields.ERROR_TEXT.read(data.getFieldMap()));
        return;
      }
    }
    String json = MessageFields.JSON_DATA.read(data.getFieldMap());
    List<BondFilter> filters = new ArrayList<BondFilter>();
    boolean hasNonTradable;
    try {
      JSONObject jsonObject = new JSONObject(json);
      hasNonTradable = JsonUtils.optBoolean(jsonObject, "has_non_tradable");
      JSONArray jsonArray = JsonUtils.optJSONArray(jsonObject, "filters");
      if (!AppLog.isEmptyArray(jsonArray)) {
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject filter = jsonArray.getJSONObject(i);
          String id = JsonUtils.optString(filter, "column_id");
          String displayText = JsonUtils.optString(filter, "display_text");
          JSONArray jsonValues = JsonUtils.optJSONArray(filter, "filtering_values");
          List<FilterValue<String>> values = new ArrayList<FilterValue<String>>();
          // Every filter starts with allValue at index 0, ahead of the values from the message.
          values.add(allValue);

          // Each entry is tagged with its filter's column id so buildFilterJson can write col_id
          // without looking up the parent filter.
          for (int j = 0; j < jsonValues.length(); j++) {
            JSONObject jsonValue = jsonValues.getJSONObject(j);
            values.add(new FilterValue<String>(JsonUtils.optString(jsonValue, "value"),
                JsonUtils.optString(jsonValue, "text"), id));
          }

          filters.add(new BondFilter(id, displayText, values));
        }
      }
    } catch (Exception ex) {
      AppLog.logError("BondFilteringCommand.process failed", ex);
      callback.onError(AppResources.getString(StringIds.ERROR));
      return;
    }

    callback.onFilters(filters, hasNonTradable);
  }

  /**
   * A null includeNonTradable leaves that key out, and an empty values list leaves out
   * filter_values. allValue entries are skipped, so a list holding only allValue yields an empty
   * filter_values array rather than no key. Example: [allValue, ("USD", column "5")] gives
   * {"filter_values":[{"col_id":"5","selected_value":"USD"}]}. Returns null if building the JSON
   * throws.
   */
  public static JSONObject buildFilterJson(Boolean includeNonTradable, List<FilterValue<String>> values) {
    JSONObject jsonFilters = new JSONObject();
    try {
      if (includeNonTradable != null) {
        jsonFilters.put("include_non_tradable", includeNonTradable);
      }
      if (!AppLog.isEmptyList(values)) {
        JSONArray filterArray = new JSONArray();
        // The array is attached before it is filled; the object holds it by reference, so entries
        // added below still appear in the result.
        jsonFilters.put("filter_values", filterArray);
        for (FilterValue<String> value : values) {
          if (AppLog.areEqual(value, allValue)) {
            continue;
          }
          JSONObject filterValue = new JSONObject();
          filterArray.put(filterValue);
          filterValue.put("col_id", value.columnId);
          filterValue.put("selected_value", value.value);
        }
      }
    } catch (Exception e) {
      AppLog.logError("contract.BondFilteringCommand.createFilterJson", e);
      jsonFilters = null;
    }
    return jsonFilters;
  }

  /**
   * Its value is FixUtils.SOH, its text the localized All label, and it has no column id. It is
   * declared after the methods that read it, but static initialization runs before any of those
   * methods can be called.
   */
  private static FilterValue<String> allValue = new FilterValue<String>(FixUtils.SOH,
      AppResources.getString(StringIds.ALL), null);

  /**
   * Scans the stored filter_values array for the first entry whose col_id equals id and returns
   * its selected_value as both value and text. With no jsonValues, no array, no matching entry, or
   * an exception, the result stays allValue. Example: id "5" against
   * {"filter_values":[{"col_id":"5","selected_value":"USD"}]} returns value and text "USD" with
   * column "5".
   */
  public static FilterValue<String> findFilterValue(String id, JSONObject jsonValues) {
    FilterValue<String> result = allValue;
    try {
      JSONArray jsonArray = null;
      if (jsonValues != null) {
        jsonArray = JsonUtils.optJSONArray(jsonValues, "filter_values");
      }

      if (jsonArray != null) {
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject jsonObject = jsonArray.getJSONObject(i);
          if (AppLog.areEqual(JsonUtils.optString(jsonObject, "col_id"), id)) {
            String selectedValue = JsonUtils.optString(jsonObject, "selected_value");
            result = new FilterValue<String>(selectedValue, selectedValue, id);
            break;
          }
        }
      } else {
        result = allValue;
      }
    } catch (Exception e) {
      AppLog.logError("contract.BondFilteringCommand.findFilterValue", e);
    }
    return result;
  }

  /**
   * Returns a one-element list holding the parsed entry equal to "USD" within the filter whose id
   * is "5"; it is the parsed instance, so it keeps its own text and column id. Returns null, not
   * an empty list, when the filters are empty or either lookup fails.
   */
  public static List<FilterValue<String>> findSelectedFilter(List<BondFilter> filters) {
    if (!AppLog.isEmptyList(filters)) {
      int index = filters.indexOf(defaultFilter);
      if (index >= 0) {
        List<FilterValue<String>> values = filters.get(index).getValues();
        if (!AppLog.isEmptyList(values)) {
          index = values.indexOf(defaultValue);
          if (index >= 0) {
            List<FilterValue<String>> selected = new ArrayList<FilterValue<String>>();
            selected.add(values.get(index));
            return selected;
          }
        }
      }
    }
    return null;
  }
}
