/*
 * Presents account data by type (balances, futures, margin, keys) in a table. loadAccountData
 * switches the store's current type, shows a loading message, then after a 500 ms delay subscribes
 * to the pending or selected account. Each allocation reply becomes one TypeData, with one label
 * and one row list per account group, stored in AccountDataStore and pushed to the TableModel only
 * if that type is still current. Replies for any account other than currentAccount are dropped. An
 * account change clears the store and reloads the current type, keeping its selected label.
 */
package app.accountdata;

import account.Account;
import account.AccountAllocation;
import account.AccountChangeListener;
import account.AccountNode;
import account.AllocationListener;

import android.os.Handler;

import app.control.Control;
import app.core.AppLog;
import app.core.ExpiryData;
import app.core.ObjectList;
import app.table.RowList;
import app.table.RowProvider;
import app.table.TableModel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import messages.Message2;
import messages.fields.MessageFields;

import text.TextTemplates;

/**
 * presenter для отображения информации об аккаунтах.
 */
public class AccountDataLogic {
    /**
     * Delay before loadAccountData subscribes; a new load call within it cancels the earlier
     * pending subscribe, so rapid type switches end in one request.
     */
    protected final long delayMillis = 500;
    private final AccountDataStore store;
    private final AccountDataScreen screen;
    private final TableModel dataSink;
    /**
     * Account of the latest subscribe; reply callbacks compare against it by identity to drop
     * answers for earlier accounts. Null after unsubscribe.
     */
    private Account currentAccount;
    /**
     * Created in the constructor, so delayed subscribes run on the looper of the thread that built
     * this object.
     */
    private Handler handler;
    /**
     * Last posted delayed subscribe, kept so a new load or unsubscribe can cancel it before it
     * runs.
     */
    private Runnable pendingRefresh;

    /**
     * When true, a reload keeps the previous selected index if it still fits the new group count,
     * and the Total auto-selection is skipped unless there is no usable previous data.
     */
    private final boolean keepSelection;
    private final AccountChangeListener accountListener = new AccountChangeListener() {
        @Override
        public void onAccountChanged(final Account acc) {
            screen.runOnUi(new Runnable() {

                @Override
                public void run() {
                    // The label is read before clearStore, which replaces every type's data with
                    // the single no-data entry and so loses the selection.
                    String label = store.getCurrent().getSelectedLabel();
                    clearStore();
                    loadAccountData(store.getType(), label);
                }
            });
        }
    };


    /**
     * Called by the store; listeners are added and removed through AccountDataLogic.addListener
     * and removeListener.
     */
    public interface AccountDataListener {
        void onTypeChanged(AccountDataType type); // загрузили данные в store, можно отобразить

        void onLoadingChanged(boolean load); // по флагу изначально - загрузка. . .
    }

    /**
     * Данные для списка в разрезе типа и аккаунта
     */
    public static class TypeData extends RowProvider {
        /**
         * Labels and rows are parallel lists: the label at index i names the row list at index i,
         * and selectedIndex picks which row list getRows returns.
         */
        private final List<AccountAllocation.AccountEntry> items = new ArrayList<>();
        private final ExpiryData labels;
        private final ObjectList rows;
        private final AccountDataType type;
        private int selectedIndex = 0;
        private String title;

        // по индексу из labels получим нужные rows
        public TypeData(int capacity, AccountDataType type) {
           this.type = type;
            labels = new ExpiryData(capacity);
            rows = new ObjectList(capacity);
        }

        public ExpiryData getLabels() {
            return labels;
        }


        public AccountDataType getType() {
            return type;
        }

        public List<AccountAllocation.AccountEntry> getItems() {
            return items;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Appends to both lists together so their indices stay paired.
         */
        public void addRow(String label, RowList rows) {
            this.labels.add(label);
            this.rows.add(rows);
        }

        /**
         * Copies the entries into this object's own list, so later changes to the argument list do
         * not show here.
         */
        public void setItems(List<AccountAllocation.AccountEntry> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        /**
         * No range check; getRows and getSelectedLabel use this index directly.
         */
        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public String getSelectedLabel() {
            return labels.getString(selectedIndex);
        }

        /**
         * Selects the first label equal to the given one; returns false and leaves the selection
         * unchanged if none matches, including for a null label.
         */
        public boolean selectLabel(String label) {

            for (int i = 0; i < labels.size(); i++) {
                if (labels.getString(i).equals(label)) {
                    selectedIndex = i;
                    return true;
                }
            }
            return false;
        }

        @Override
        public RowList getRows() {
            return (RowList) rows.get(selectedIndex);
        }
    }

    /**
     * Склад данных аккаунта в разрезе всех типов данных
     */
    public static class AccountDataStore extends RowProvider {
        /**
         * Shared by every TypeData made by createEmptyData, so any row added to it would show
         * under all empty types.
         */
        private static final RowList emptyRow = new RowList();
        private final List<AccountDataListener> listeners = new ArrayList<>();
        /**
         * Maps each AccountDataType instance to its TypeData; keys match by the type objects
         * themselves, since AccountDataType defines no equals.
         */
        private final Hashtable byType = new Hashtable();
        private TypeData current;

        public AccountDataStore(AccountDataType currentType) {
            // листы данных для всех типов.
            initTypes();

            // initTypes leaves current on the balances data, the first one added while current was
            // null; this moves it to the requested type, or to null if that type is not one of the
            // four.
            current = (TypeData) byType.get(currentType);
        }

        public AccountDataType getType() {
            return current.getType();
        }

        @Override
        public RowList getRows() {
            return current.getRows();
        }

        private TypeData getCurrent() {
            return current;
        }

        /**
         * Replaces the data of all four types with fresh no-data entries. Because addData only
         * moves current when the types match, current ends on the new empty data of its own type,
         * e.g. margin stays margin; only while current is null does it land on balances.
         */
        private void initTypes() {
            addData(createEmptyData(AccountDataType.balancesType));
            addData(createEmptyData(AccountDataType.futuresType));
            addData(createEmptyData(AccountDataType.marginType));
            addData(createEmptyData(AccountDataType.keysType));

        }

        /**
         * @return true - если данные для текущего типа
         */
        public boolean addData(TypeData typeData) {
            // Stored whatever the type, so data for a type loaded while another is shown stays
            // cached for a later setType; current only moves when the type matches, compared by
            // identity.
            byType.put(typeData.getType(), typeData);
            if (current != null && current.getType() != typeData.getType()) {
                return false;
            }
            current = typeData;
            return true;
        }

        private TypeData getData(AccountDataType type) {
            return (TypeData) byType.get(type);
        }

        /**
         * Switches to the cached data of the type without reloading and tells every listener.
         */
        public void setType(AccountDataType type) {
            current = (TypeData) byType.get(type);
            notifyTypeChanged(type);
        }

        protected void notifyTypeChanged(AccountDataType type) {
            for (AccountDataListener item : listeners) {
                item.onTypeChanged(type);
            }
        }

        protected void notifyLoading(boolean load) {
            for (AccountDataListener item : listeners) {
                item.onLoadingChanged(load);
            }

        }

        /**
         * One label, the no-data text, over the shared empty row list, so getRows and
         * getSelectedLabel still work at index 0.
         */
        public static TypeData createEmptyData(AccountDataType type) {
            TypeData result = new TypeData(1, type);
            result.addRow(TextTemplates.getText(TextTemplates.NO_DATA_LABEL), emptyRow);
            return result;
        }

        /**
         * Used when a reply has no groups: one row whose name and value are both the given text,
         * which subscribe passes as the table header.
         */
        public static TypeData createPlaceholderData(AccountDataType type, String accountCode) {
            TypeData result = new TypeData(1, type);
            RowList row = new RowList();
            row.add(new AccountDataRow(accountCode, accountCode)); // имя + значение
            result.addRow(TextTemplates.getText(TextTemplates.NO_DATA_LABEL), row);
            return result;
        }
    }

    /**
     * The screen's store must be an AccountDataStore, as it is cast here, and the Handler needs a
     * looper on the constructing thread, normally the UI thread.
     */
    public AccountDataLogic(AccountDataScreen panel, boolean keepSelection) {
        this.keepSelection = keepSelection;
        this.screen = panel;
        this.store = (AccountDataStore) panel.getStore();
        this.dataSink = panel.getDataSink();
        handler = new Handler();
    }

    /**
     * Labels of the current type, one per account group of the last reply.
     */
    public ExpiryData getColumnValues() {
        return store.getCurrent().getLabels();
    }

    public List<AccountAllocation.AccountEntry> getItems() {

        return store.getCurrent().getItems();
    }

    public String getTitle() {
        return store.getCurrent().getTitle();
    }

    public void setSelectedIndex(int selIndex) {
        store.getCurrent().setSelectedIndex(selIndex);
    }

    public int getSelectedIndex() {
        return store.getCurrent().getSelectedIndex();
    }

    public AccountDataType getAccountType() {
        return store.getCurrent().getType();
    }


    /**
     * Listeners live in the store, which calls them from setType and notifyLoading.
     */
    public void addListener(AccountDataListener listener) {
        store.listeners.add(listener);
    }

    public void removeListener(AccountDataListener listener) {
        store.listeners.remove(listener);
    }


    private Control getManager() {
        return Control.getInstance();
    }

    /**
     * Подписка на данные аккаунта.
     *
     * @param userSelecterLabel - те данные которые нужно выбрать у вновь загружаемого аккаунта
     */
    public void subscribe(final String userSelecterLabel, final Account account) {
        // Drops the old account listener and cancels any pending delayed subscribe before
        // switching accounts.
        if (currentAccount != null) {
            unsubscribe();
        }

        getManager().registerAccountListener(accountListener);

        Control mngr = Control.getInstance();
        currentAccount = account;
        // The type is captured now; the reply is stored under it even if the user switches type
        // meanwhile.
        final AccountDataType type = store.getType();
        if (account != null) {

            mngr.requestAllocation(account, type.getCode(),
                    new AllocationListener() {

                        @Override
                        public void onError(final String error) {
                            // Identity check against the latest subscribe drops errors for a
                            // replaced or cleared account.
                            if (account != currentAccount) {
                                return;
                            }
                            AppLog.logAlert("AccountScreen.fail(): " + error);
                            screen.runOnUi(new Runnable() {
                                public void run() {
                                    // The footer text is shown as the table filter, then the error
                                    // is shown.
                                    dataSink.setFilter(dataSink.getFooter());
                                    dataSink.notifyRowsChanged();

                                    screen.showError(error);
                                }
                            });
                        }


                        @Override
                        public void onDetails(AccountAllocation allocation) {
                            // данные только для текущего аккаунта
                            if (account != currentAccount) {
                                return;
                            }

                            ObjectList groups = allocation.getGroups();
                            // No groups: a placeholder is stored, and the table is only updated
                            // when this type is still current.
                            if (groups.isEmpty()) {
                                AppLog.logAlert("Account data colums are empty for type=" + type.getCode());


                                String columnName = dataSink.getHeader();
                                boolean change = store.addData(AccountDataStore.createPlaceholderData(type, columnName));
                                if (change) {

                                    dataSink.setFilter(columnName);
                                    dataSink.notifyRowsChanged();
                                    store.notifyLoading(false);
                                }

                                return;
                            }
                            store.notifyLoading(true);


                            // One entry per group: each group becomes one label and one row list
                            // in preData.
                            int expression = groups.size();
                            TypeData currentData = store.getData(type);
                            TypeData preData = new TypeData(expression, type); // сюда будут в цикле добавляться данные


                            // Carries the old selected index over only while it is in range, e.g.
                            // old index 2 with 3 new groups stays 2, with 2 groups the new data
                            // starts at 0.
                            if (keepSelection && currentData != null && currentData.getSelectedIndex() < expression) {
                                // например после load данных для margin пришли новые
                                preData.setSelectedIndex(currentData.getSelectedIndex());
                            }
                            for (int j = 0; j < expression; j++) {
                                AccountNode accountNode = (AccountNode) groups.elementAt(j);
                                ObjectList fields = accountNode.getChildren();
                                // Each child message of the group gives one row of field name and
                                // field value.
                                RowList rowList = new RowList(fields.size());
                                for (int i = 0; i < fields.size(); i++) {
                                    Message2 msg = (Message2) fields.elementAt(i);
                                    String fieldName = MessageFields.FIELD_NAME.get(msg);
                                    String fieldValue = MessageFields.FIELD_VALUE.get(msg);
                                    rowList.add(new AccountDataRow(fieldName, fieldValue));
                                }

                                String label = accountNode.getAccountCode();
                                preData.addRow(label, rowList);

                                // On a fresh load this picks the first label containing Total at a
                                // position above 0, or index 0 if only that one matches, e.g.
                                // labels A, B, Total select index 2.
                                if (!keepSelection || currentData == null || currentData.getRows().isEmpty()) {
                                    if (preData.getSelectedIndex() == 0 && AppLog.isNotBlank(label) && label.indexOf("Total") > -1) {
                                        preData.setSelectedIndex(j); // выбран только для первоначальной загрузки
                                    }
                                }
                            }
                            // A label from the caller wins over both the kept and the Total
                            // selection when it is found.
                            if (userSelecterLabel != null) {
                                preData.selectLabel(userSelecterLabel);
                            }
                            preData.setItems(allocation.getAccounts());
                            preData.setTitle(allocation.getName());


                            // addData caches preData under its type; the table is only refreshed
                            // when that type is still current.
                            if (store.addData(preData)) {
                                dataSink.notifyRowsChanged();
                            }


                        }
                    });
        }
    }

    /**
     * отцепить данные
     */
    public void unsubscribe() {
        // Cancels a delayed subscribe that has not run yet, then stops listening for account
        // changes.
        if (pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh);
        }
        getManager().unregisterAccountListener(accountListener);
        currentAccount = null;
    }


    // подгружаем нужные данные
    public void loadAccountData(final AccountDataType type) {
        loadAccountData(type,null);

    }

    public void loadAccountData(final AccountDataType type,final String userSelectedLabel) {

        // Switching first lets listeners and the table show the new type's cached or empty data
        // while the request is pending.
        store.setType(type);

        if (pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh);
        }
        // The loading text is shown through the table filter until a reply replaces it.
        dataSink.setFilter(type.getLoadingMessage());
        dataSink.notifyRowsChanged();

        pendingRefresh = new Runnable() {
            @Override
            public void run() {
                // берем ожидающий аккаунт, иначе выбранный
                Control mngr = Control.getInstance();

                Account sel = mngr.getPendingAccount();
                if (sel == null) {
                    sel = mngr.getSelectedAccount();
                }
                if (sel != null) {
                    subscribe(userSelectedLabel, sel);
                } else {
                    // With no account only a log entry is written, and the loading text stays in
                    // the table.
                    AppLog.logAlert(String.format("AccountDataLogic.subscribeForAccountData for [%s, %s] since account is null.", (type != null ? type.getTitle() : ""), userSelectedLabel));
                }
            }
        };
        handler.postDelayed(pendingRefresh, delayMillis);
    }

    /**
     * обнулить данные по всем типам
     */
    public void clearStore() {
        // Resets every type to the no-data entry; current stays on its own type.
        store.initTypes();
    }

}
