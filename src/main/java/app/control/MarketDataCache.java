/*
 * Caches contract records under two keys: a server key built from the contract spec, an optional
 * leg spec and a leg side, and the server id each record reports. getOrCreate fills both maps on a
 * miss, and lookups by server id then serve market data queries and incoming updates. onMessage
 * splits each update by server id, finds the record here or in the contract data and snapshot
 * holders, and either wipes it or applies the new fields. Bulk operations and list building walk
 * the server-key map, and applyCachedRules turns a key string into login parameters for the
 * control instance.
 */
package app.control;

import mktdata.MarketDataItem;
import mktdata.MarketDataMessage;
import request.RequestFilter;
import app.core.AppLog;
import app.prompt.ContractSpec;
import messages.Message2;
import messages.MessageParser;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up contract information based on serverId or serverKey
 */
public class MarketDataCache {

    /**
     * Every bulk walk uses this map, so it defines which records count as cached.
     */
    final Map<String, ContractRecord> byServerKeyCache = new ConcurrentHashMap<>();
    private final Map<String, ContractRecord> byServerIdCache = new ConcurrentHashMap<>();

    public ContractRecord getOrCreate(ContractSpec spec, ContractSpec legSpec, String legSide) {
        // The leg form is used only when legSpec contains spec as a leg, giving one record per
        // parent combo: conid 123 under leg spec string S with side "B" keys as "123|S:B".
        String key = (legSpec == null || !legSpec.hasLegWith(spec)) ?
                spec.getSpecString() :
                Integer.toString(spec.getConid()) + "|" + legSpec.getSpecString();
        if (AppLog.isNotEmpty(legSide)) {
            key += ":" + legSide;
        }

        ContractRecord rec = byServerKeyCache.get(key);
        if (rec == null) {
            // A new record is registered under both keys; the note keeps the leg side for later
            // market data items.
            rec = createRecord(spec);
            rec.setNote(legSide);
            byServerKeyCache.put(key, rec);
            byServerIdCache.put(rec.getServerId(), rec);
        }
        return rec;
    }

    public ContractRecord getRecord(ContractSpec spec, ContractSpec legSpec, String legSide) {
        return getOrCreate(spec, legSpec, legSide);
    }

    /**
     * Overridable factory that getOrCreate calls for each miss.
     */
    protected ContractRecord createRecord(ContractSpec spec) {
        return new ContractRecord(spec);
    }

    public ContractRecord findByServerId(String serverId) {
        return byServerIdCache.get(serverId);
    }

    public ContractRecord findRecord(String serverId) {
        return findByServerId(serverId);
    }

    public boolean isMidPriceEnabled() {
        return Control.getInstance().allowedFeatures().isEnabled("MID_PRICE");
    }

    public List<MarketDataItem> getMarketDataList() {
        List<MarketDataItem> itemsList = new ArrayList<>();
        for (ContractRecord contractRecord : byServerKeyCache.values()) {
            // Records without details yield null and are left out.
            MarketDataItem item = contractRecord.createRecordDetails();
            if (item != null) {
                itemsList.add(item);
            }
        }
        return itemsList;
    }

    public List<MarketDataItem> getMarketDataFor(String serverId) {
        List<MarketDataItem> itemsList = new ArrayList<>();
        ContractRecord contractRecord = byServerIdCache.get(serverId);
        if (contractRecord != null) {
            MarketDataItem item = contractRecord.createRecordDetails();
            if (item != null) {
                itemsList.add(item);
            } else if (AppLog.isNotEmpty(contractRecord.getSymbol())) {
                item = new MarketDataItem(contractRecord.getSymbol(), serverId, RequestFilter.NONE, null, null, contractRecord.getNote());
                item.setShowDetails(contractRecord.isShowDetails());
                itemsList.add(item);
            }
        } else {
            // An unknown server id is logged and an empty list returned.
            AppLog.logAlert("Unable to find record serverId for add mkt data:" + serverId);
        }
        return itemsList;
    }

    public List<MarketDataItem> toMarketDataList(List<ContractRecord> records, ContractSpec parentSpec) {
        List<MarketDataItem> items = new ArrayList<>();
        for (ContractRecord contractRecord : records) {
            MarketDataItem item = contractRecord.createRecordDetails();
            if (item == null) {
                // Unlike getMarketDataFor, the fallback is built even with an empty symbol, so the
                // result has one item per record.
                item = new MarketDataItem(contractRecord.getSymbol(), contractRecord.getServerId(), RequestFilter.NONE, null, null, contractRecord.getNote());
            }
            item.setSpecString(parentSpec != null ? parentSpec.getSpecString() : null);
            items.add(item);
        }
        return items;
    }

    public void onMessage(MarketDataMessage msg) {
        // One message may carry several contracts; it is split at each server id tag so each part
        // updates one record.
        List<Message2> updates = MessageParser.splitOn(MessageFields.SERVER_ID.getTag(), msg);
        int n = updates.size();
        for (int i = 0; i < n; i++) {
            Message2 message = updates.get(i);
            String serverId = MessageFields.SERVER_ID.getValue(message);
            if (AppLog.isNotEmpty(serverId)) {
                ContractRecord contractRecord = byServerIdCache.get(serverId);
                // Records not cached here are sought in the contract data holder, then the
                // snapshot holder; parts with no match are skipped.
                if (contractRecord == null) {
                    Control controlInstance = Control.getInstance();
                    contractRecord = controlInstance.getContractDataHolder().findByServerId(serverId);
                    if (contractRecord == null) {
                        contractRecord = controlInstance.getContractSnapshotHolder().findByServerId(serverId);
                    }
                }
                if (contractRecord != null) {
                    Boolean clearData = MessageFields.WIPE_FLAG.getValue(message);
                    if (clearData != null && clearData) {
                        // Quick-session records ignore wipe requests and keep their data.
                        if (!SessionManager.isQuickSession(contractRecord)) {
                            AppLog.info("wipe market data requested for (serverId=" + contractRecord.getServerId() + ") " + contractRecord);
                            contractRecord.reset(false);
                        } else {
                            AppLog.debug("wipe market data ignored for snapshot(serverId=" + contractRecord.getServerId() + ") for " + contractRecord);
                        }
                    } else {
                        // Parts without a set wipe flag merge their fields into the record.
                        contractRecord.applyOverrides(message);
                    }
                }
            }
        }
    }

    public void setAllEnabled(boolean status) {
        for (ContractRecord rec : byServerKeyCache.values()) {
            // Each cached record is reset with the given status passed through.
            rec.reset(status);
        }
    }

    public void refreshAll() {
        for (ContractRecord rec : byServerKeyCache.values()) {
            rec.onCreate();
        }
    }

    /**
     * Parses a server key of the form "id:key/value,key/value" and passes the id and pairs to the control instance.
     */
    public static void applyCachedRules(String key) {
        if (AppLog.isNotEmpty(key)) {
            // Only the first two colon-separated parts are read, and a key without a colon does
            // nothing: "7:a/1,b/2,c" logs in with id "7" and {a=1, b=2}, dropping "c" for lacking
            // a slash.
            String[] keyParts = key.split(":");
            if (keyParts.length > 1) {
                String businessUnitId = keyParts[0];
                String params = keyParts[1];

                // Keeps the input order; a repeated key keeps its last value.
                Map<String, String> authPayload = new LinkedHashMap<String, String>();
                String[] rawPairs = params.split(",");
                for (String rawPair : rawPairs) {
                    String[] keyPair = rawPair.split("/");
                    if (keyPair.length > 1) {
                        String fieldKey = keyPair[0];
                        String fieldValue = keyPair[1];
                        if (AppLog.isNotEmpty(fieldKey) && AppLog.isNotEmpty(fieldValue)) {
                            authPayload.put(fieldKey, fieldValue);
                        }
                    }
                }
                Control controlInstance = Control.getInstance();
                controlInstance.login(businessUnitId, authPayload);

            }
        }

    }
}
