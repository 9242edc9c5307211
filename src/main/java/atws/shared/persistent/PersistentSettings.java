/*
 * Contract for storing quote pages with their selected index and a string map of values, plus
 * cache clearing, first-run status and readiness checks.
 */
package atws.shared.persistent;

import java.util.List;
import java.util.Map;

public interface PersistentSettings {

    void setQuotePageIndex(int index);

    void runWhenReady(Runnable task);

    void saveQuotePages(List<QuotePagePersistentItem> list, Runnable callback);

    void saveValues(Map<String, String> dataToSave);

    Map<String, String> loadValues();

    void clearCaches();

    List<QuotePagePersistentItem> getQuotePages();

    boolean isFirstRun();

    boolean isInitialized();

    int getQuotePageIndex();
}
