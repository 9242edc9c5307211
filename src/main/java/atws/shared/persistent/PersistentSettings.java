package atws.shared.persistent;

import java.util.List;
import java.util.Map;

public interface PersistentSettings {

    void reload();

    void setVersion(int code);

    void runWhenReady(Runnable task);

    void saveAccounts(List<QuotePagePersistentItem> list, Runnable cb);

    void saveValues(Map<String, String> dataToSave);

    Map<String, String> loadValues();

    data.contracts.ContractKey getKeyedValue(String key);

    boolean isPersisted();

    void clearCache();

    List<QuotePagePersistentItem> getAccounts();

    boolean isFirstRun();

    void persist();

    int getVersion();
}
