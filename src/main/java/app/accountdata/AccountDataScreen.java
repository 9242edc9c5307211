/*
 * UI side of AccountDataLogic; getStore must return an AccountDataStore, since the logic casts it.
 */
package app.accountdata;

import app.table.RowProvider;
import app.table.TableModel;

/**
 * Экран, которому AccountDataLogic передает данные.
 */
public interface AccountDataScreen {
    void runOnUi(Runnable runnable);

    void showError(String error);

    TableModel getDataSink();

    RowProvider getStore();
}
