/*
 * A filter option whose choices come from one delimited string; parseOptions rebuilds the choice
 * list and records which entry was flagged as selected.
 */
package alerts;

import com.connection.util.DelimitedTokenizer;

import app.core.AppLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListFilterOption extends DataTypeOption {

    private List<FilterOption> options;
    private int selectedIndex;

    public List<FilterOption> getOptions() { return options; }

    public int getSelectedIndex() { return selectedIndex; }

    public ListFilterOption(String key) { super(key); }

    // entries are separated by '|', each written as key[;value[;selected]]
    public void parseOptions(String input) {
        // A fresh list is made on every call, so choices from an earlier parse are replaced rather
        // than merged.
        options = new CopyOnWriteArrayList<FilterOption>();
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(input, "|");
        int index = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int valueIndex = token.indexOf(';');
            String key;
            if (valueIndex == -1) {
                key = token;
            } else {
                key = token.substring(0, valueIndex);
                valueIndex++;
                int isSelectedIndex = token.indexOf(';', valueIndex);
                if (isSelectedIndex != -1) {
                    String value = token.substring(valueIndex, isSelectedIndex);
                    // Only a third field equal to "true", ignoring case, marks the entry; if
                    // several entries are marked, the last one's index is kept.
                    if (token.substring(isSelectedIndex + 1).equalsIgnoreCase("true")) {
                        selectedIndex = index;
                    }
                    token = value;
                } else {
                    token = token.substring(valueIndex);
                }
            }
            // An empty key falls back to the value, so ";Beta" gives key and value "Beta", while
            // "A;Alpha;true|B" gives A/Alpha, then B/B, with selectedIndex 0.
            key = AppLog.isEmpty(key) ? token : key;
            FilterOption option = new FilterOption(key, token);
            options.add(option);
            index++;
        }
    }
}
