/*
 * Turns a JSON array into Disclaimers in order, skipping entries that are not objects. A null
 * array gives an empty list. getItems returns the internal list itself.
 */
package app.fyi.lib.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The disclaimers of a types reply.
 */
public class Disclaimers {

  private final List<Disclaimer> items = new ArrayList<Disclaimer>();

  public Disclaimers(JSONArray array) {
    for (int i = 0; array != null && i < array.length(); i++) {
      if (array.optJSONObject(i) != null) {
        items.add(new Disclaimer(array.optJSONObject(i)));
      }
    }
  }

  public List<Disclaimer> getItems() {
    return items;
  }
}
