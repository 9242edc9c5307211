/*
 * Keeps one active chart subscription in m_id and turns server messages into chart data for
 * registered response handlers. subscribeKey first hands out any cached data or cached error, then
 * records the subscription id, sends a request and registers one TimeSeriesReplayProcessor per
 * handler. The shared m_messageListener routes each snapshot, pan reply, tick or failure to the
 * processors whose ids match. Processors write results back through applyServerData, onTick and
 * storeError, which update m_data, its UI copy m_uiData, the tick counters, the cache and the
 * error map. The id and data fields are replaced under m_lock.
 */
package study;

import app.core.AmountAdapter;
import app.core.AppLog;
import app.core.LruCache;
import app.core.PrefixedLogger;
import app.core.Provider;

import app.control.Control;
import app.prompt.ContractSpec;

import chart.FixDateHolder;
import chart.TimeSeriesKey;

import messages.Message2;
import messages.fields.MessageFields;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// Hub for incoming chart data: keeps it in memory and requests more data for the charts.
// Holds chart data for one subscription key at a time.
public class TimeSeriesManager {
  private static final PrefixedLogger log = new PrefixedLogger("35=w TimeSeriesManager: ");


  /**
   * Tags each ChartDataSource copy with what produced it: the first snapshot, a merged pan reply
   * or a tick.
   */
  public enum UpdateType {
    SNAPSHOT, PAN_BACK, TICK, ERROR;
  }

  /**
   * Identifies one subscription by key, bar count and subscriber, plus the client request id and
   * the server id bound on the first reply. A pan request hangs off the main id as m_pan, and
   * matchesId, matchesIds and matchesSubscription all follow that chain, so a reply to either
   * request finds the same id.
   */
  private static class TimeSeriesId implements Provider {
    private final int m_barCount;
    private final TimeSeriesKey m_key;
    private final Subscriber m_subscriber;
    private String m_serverId;
    private String m_reqId;
    private TimeSeriesId m_pan;

    /**
     * Provider hook that returns a fresh copy rather than this instance.
     */
    @Override public Object get() {
      return copy();
    }

    void setPan(TimeSeriesId m_pan) {
      this.m_pan = m_pan;
    }

    public int getBarCount() {
      return m_barCount;
    }

    public String getReqId() {
      return m_reqId;
    }

    public String getServerId() {
      return m_serverId;
    }

    public Subscriber getSubscriber() {
      return m_subscriber;
    }

    public TimeSeriesKey getKey() {
      return m_key;
    }

    TimeSeriesId getPan() {
      return m_pan;
    }

    public TimeSeriesId(int barCount, TimeSeriesKey key, Subscriber subscriber, String reqId) {
      super();
      m_barCount = barCount;
      m_key = key;
      m_subscriber = subscriber;
      m_reqId = reqId;
    }

    /**
     * Copies field values only, so the pan TimeSeriesId object is shared with the source, and a
     * server id bound on it later shows through both.
     */
    public TimeSeriesId(TimeSeriesId id) {
      m_barCount = id.getBarCount();
      m_key = id.getKey();
      m_subscriber = id.getSubscriber();
      m_serverId = id.getServerId();
      m_reqId = id.getReqId();
      m_pan = id.getPan();
    }

    public TimeSeriesId copy() {
      return new TimeSeriesId(this);
    }

    boolean matchesId(TimeSeriesId other) {
      return matchesSubscription(other.getKey(), other.getBarCount(), other.getSubscriber());
    }

    /**
     * An empty id never matches. Otherwise either the request id or the server id is enough,
     * checked against this id and then down the pan chain.
     */
    public boolean matchesIds(String reqId, String serverId) {
      return AppLog.isNotEmpty(reqId) && AppLog.areEqual(m_reqId, reqId) ||
          AppLog.isNotEmpty(serverId) && AppLog.areEqual(serverId, m_serverId) || m_pan != null && m_pan.matchesIds(reqId, serverId);
    }

    /**
     * The subscriber is compared by reference, so an equal but distinct Subscriber object counts
     * as a different subscription.
     */
    public boolean matchesSubscription(TimeSeriesKey key, int barCount, Subscriber subscriber) {
      return m_key.equals(key) && m_barCount == barCount && m_subscriber == subscriber
          || m_pan != null && m_pan.matchesSubscription(key, barCount, subscriber);
    }

    /**
     * Binds serverId to whichever id in the chain owns reqId. Returns true only when that id's
     * server id actually changed.
     */
    boolean applyServerUpdate(String reqId, String serverId) {
      boolean result = false;
      if (AppLog.areEqual(reqId, m_reqId)) {
        result = setServerIdIfNew(serverId);
      }
      else if (m_pan != null) {
        result = m_pan.applyServerUpdate(reqId, serverId);
      }
      return result;
    }

    /**
     * Keeps the first non-null value until setIds replaces it. Example: from null, "S1" is set and
     * true is returned; a later "S2" keeps S1 and returns false; null with null returns false.
     */
    private boolean setServerIdIfNew(String serverId) {
      String oldServerId = m_serverId;
      m_serverId = m_serverId != null ? m_serverId : serverId;
      return !AppLog.areEqual(oldServerId, m_serverId);
    }

    /**
     * Looks only one level down, at the direct pan id.
     */
    public boolean panMatchesReqId(String id) {
      return m_pan != null && AppLog.areEqual(m_pan.getReqId(), id);
    }

    void setIds(String rId, String serverId) {
      m_reqId = rId;
      m_serverId = serverId;
    }

    @Override
    public String toString() {
      return "TimeSeriesId [m_key=" + m_key + ", m_serverId=" + m_serverId + ", m_reqId=" + m_reqId + "]" +
          (m_pan != null ? ", pan:=" + m_pan : "");
    }
  }

  /**
   * Pairs one ResponseHandler with a copy of the id that was current at subscribe time. It applies
   * matched server messages to the manager's stored data, then publishes the UI copy to that
   * handler.
   */
  private static class TimeSeriesReplayProcessor {
    private TimeSeriesId id;
    private ResponseHandler handler;
    private final TimeSeriesManager manager;

    public ResponseHandler getHandler() {
      return handler;
    }

    public TimeSeriesId getId() {
      return id;
    }

    TimeSeriesReplayProcessor(TimeSeriesId id, TimeSeriesManager manager, ResponseHandler handler) {
      super();
      this.id = id;
      this.handler = handler;
      this.manager = manager;
    }

    /**
     * The message type is passed as the request id and the timestamp as the server id. A typed
     * message is a pan reply if it matches the current pan id, and a snapshot otherwise. An
     * untyped message is a tick. The method always returns true, which lets the listener stop
     * applying after the first matching processor.
     */
    boolean onMessage(StudyData e) {
      if (id.applyServerUpdate(e.getType(), e.getTimestamp())) {
        log.logInfo("bind to server id: " + this);
      }
      if (e.getType() != null) {
        TimeSeriesId pan = manager.findPanId(e.getType());
        if (pan != null) {
          applyPan(e, pan.getKey());
        }
        else {
          createSnapshot(e);
        }
      }
      else {
        onTickMessage(e);
      }
      return true;
    }

    public void setIds(String r, String s) {
      id.setIds(r, s);
    }

    /**
     * Failures for other requests are ignored. A failed pan only marks the stored data with the
     * error and keeps what was loaded. A failed main request records the error for its key, so a
     * later subscribe to that key gets it. In both cases the handler is told, with the pan key
     * when there was one.
     */
    boolean onFailure(String reason, String reqId, String serverId) {
      if (!matchesRequest(reqId, serverId)) {
        return false;
      }
      TimeSeriesId pan = manager.findPanId(reqId);
      if (pan != null) {
        trimData(reason);
      }
      else {
        rebindRequest(reason);
      }
      handler.onKeyChanged(id.getKey(), pan == null ? null : pan.getKey(), reason);
      return true;
    }

    /**
     * Wraps the current UI copy in a new ChartDataSource for this handler. Nothing is sent before
     * the first snapshot.
     */
    void publishData() {
      ChartDataSource response = manager.getUiCopy();
      if (response != null) {
        handler.onChartDataLoaded(id.getKey(), new ChartDataSource(response, null));
      }
    }

    @Override
    public String toString() {
      return "TimeSeriesReplayProcessor: #" + System.identityHashCode(this) + " " +
          handler.hashCode() + " " + id;
    }

    /**
     * Two processors are equal when their subscriptions match, including through pan ids, and
     * their handlers are equal. resubscribe relies on this through contains.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      TimeSeriesReplayProcessor other = (TimeSeriesReplayProcessor) obj;
      if (!id.matchesId(other.getId()) || !AppLog.areEqual(handler, other.handler)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }

    /**
     * Both checks go through the manager's current id. The processor must belong to the active
     * subscription, and the reply ids must match that subscription. Processors left over from an
     * older key therefore ignore every reply.
     */
    private boolean matchesRequest(String reqId, String serverId) {
      return manager.matchesId(id) && manager.matchesIds(reqId, serverId);
    }

    /**
     * The count never drops below what the data holds or the id requested. Example: 800 bars with
     * an id bar count of -1 gives 800, and with enforceMinBars set it becomes 1500.
     */
    private void applyBarCount(ChartDataSource data) {
      int expectedCount = Math.max(data.getBarCount(), id.getBarCount());
      expectedCount = ChartDataSource.enforceMinBars ? Math.max(expectedCount, 1500) : expectedCount;
      data.setBarCount(expectedCount);
      data.refresh();
    }

    /**
     * Only the first snapshot builds data. Once a UI copy exists, a later snapshot is not applied,
     * and the listener just republishes the current copy.
     */
    private void createSnapshot(StudyData e) {
      ChartDataSource response = manager.getUiCopy();
      if (response == null) {
        response = new ChartDataSource(e, id.getKey(), UpdateType.SNAPSHOT);
        // The range comes from the data's own bar count and start bar, before applyBarCount
        // enlarges the count.
        response.setRange(response.getBarCount(), response.getStartBar());
        applyBarCount(response);
        manager.applyServerData(response, id, UpdateType.SNAPSHOT);
      }
    }

    private void rebindRequest(String reason) {
      manager.storeError(id, reason);
    }

    /**
     * Merges the reply into the stored data in place, in the pan key's direction, then stores it
     * again with a fresh PAN_BACK UI copy. A pan reply that arrives before any snapshot is
     * dropped.
     */
    private void applyPan(StudyData e, TimeSeriesKey key) {
      ChartDataSource data = manager.getStoredData();
      if (data == null) {
        log.logWarn("Pan ignored - no data in storage! id=" + id + "; key=" + key);
        return;
      }
      ChartDataSource updates = new ChartDataSource(e, key, UpdateType.PAN_BACK);

      data.merge(updates, key.getPanMode());
      manager.applyServerData(data, id, UpdateType.PAN_BACK);
    }

    private void trimData(String error) {
      ChartDataSource data = manager.getStoredData();
      if (data != null) {
        data.setError(error);
      }
    }

    /**
     * Returns without applying when isNewTick holds for the incoming number.
     */
    private void onTickMessage(StudyData e) {
      Long incomingTickNum = e.getLastUpdate();
      Long currentTickNum = manager.getLastTickNum();
      if (currentTickNum != null && manager.isNewTick(incomingTickNum)) {
        return;
      }
      // Example: with current 41, incoming 42 is applied, while 44 or a missing number logs a
      // mismatch and resubscribes. With no current tick, any non-null number is accepted.
      if (incomingTickNum == null || currentTickNum != null && currentTickNum + 1 != incomingTickNum) {
        log.logWarn("Tick num mismatch! incoming:" + incomingTickNum + " current:" + currentTickNum + " Rerequest chart!");
        manager.resubscribe(this);
        return;
      }
      ChartDataSource data = manager.getStoredData();
      if (data == null) {
        log.logWarn("Tick ignored - no data in storage! id=" + id);
        return;
      }
      FixDateHolder holder = data.getFixDateHolder();
      TimeSeriesTickData tick = new TimeSeriesTickData(e, id.getKey(), holder);
      data.applyTick(tick);
      manager.onTick(data, incomingTickNum);
    }
  }

  /**
   * Only getInstance creates the manager.
   */
  private TimeSeriesManager() {
    super();
  }

  private static TimeSeriesManager m_instance;

  /**
   * Per-key store of loaded data. setStoredData fills it when needsMoreHistory holds, and
   * subscribeKey reads it before sending any request.
   */
  private LruCache m_cache = new LruCache(5);
  /**
   * Last failure reason per key, kept until clear or clearAll. It is handed to a handler
   * subscribing to that key when no cached data exists.
   */
  private Map<TimeSeriesKey, String> m_errors = new HashMap<TimeSeriesKey, String>();

  /**
   * Active subscription id; processors compare against it to decide whether a reply is theirs.
   */
  private TimeSeriesId m_id;
  /**
   * Working data that pans and ticks change in place; m_uiData is the copy that publishData wraps
   * again for each handler.
   */
  private ChartDataSource m_data;
  private ChartDataSource m_uiData;
  /**
   * Number of the last applied tick. The listener copies it into m_processedTickNum after each
   * message, and isNewTick compares the two.
   */
  private Long m_lastTickNum;
  private Long m_processedTickNum;
  /**
   * Set when a request is sent and reset by any typed reply or failure. While it is set, a new pan
   * request is refused.
   */
  private boolean m_waitingForData;
  private final Object m_lock = new Object();

  /**
   * Copy-on-write, so the listener can loop over the list while handlers are added or removed.
   */
  private CopyOnWriteArrayList<TimeSeriesReplayProcessor> m_processors = new CopyOnWriteArrayList<TimeSeriesReplayProcessor>();

  private final MessageListener m_messageListener = new MessageListener() {
   
    // Every matching processor republishes, but only the first one applies the message to the
    // shared data, so a snapshot or tick is not applied twice.
    @Override
    public void onMessage(StudyData e) {
      boolean result = false;
      if (e.getType() != null) {
        // Any typed reply ends the wait, even one that no processor accepts.
        m_waitingForData = false;
      }
      for (TimeSeriesReplayProcessor t : m_processors) {
        if (t.matchesRequest(e.getType(), e.getTimestamp())) {
          if (!result) {
            result |= t.onMessage(e);
          }
          t.publishData();
        }
      }
      if (result == false) {
        log.logWarn("Processor for incoming not found! request:" + e.getType() + " serverId:" + e.getTimestamp());
      }

      // Marks the current last tick as processed, whether or not this message was a tick.
      m_processedTickNum = m_lastTickNum;
    }
   
    // Every processor sees the failure, and each matching one handles it and notifies its own
    // handler.
    @Override
    public void onFailure(String rawMessage, String requestId, String serverNodeId, Integer id) {
      m_waitingForData = false;
      boolean result = false;
      for (TimeSeriesReplayProcessor t : m_processors) {
        result |= t.onFailure(rawMessage, requestId, serverNodeId);
      }
      if (result == false) {
        log.logWarn("Processor for failure not found! request:" + requestId + " serverId:" + serverNodeId);
      }
    }
  };

  private Long getLastTickNum() {
    return m_lastTickNum;
  }

  private ChartDataSource getStoredData() {
    return m_data;
  }

  private ChartDataSource getUiCopy() {
    return m_uiData;
  }

  private static Control getConnection() {
    return Control.getInstance();
  }

  /**
   * The first call creates the single instance. Any later call logs an alert but returns that same
   * instance.
   */
  public static TimeSeriesManager getInstance() {
    if (m_instance != null) {
      AppLog.logAlert("Duplicate TimeSeriesManager init call!");
    }
    else {
      m_instance = new TimeSeriesManager();
    }
    return m_instance;
  }

  /////////////////////////////////////////////////
  // client interface
  /////////////////////////////////////////////////
  //clear everything including the cache
  public void clearAll() {
    clearState(true, true);
  }

  // clear everything, reporting processors still registered
  public void clear() {
    clearState(false, true);
  }

  /**
   * clearProcs affects only the warning: when it is false, more than one remaining processor is
   * logged as fatal, yet the list is cleared either way. m_waitingForData is left unchanged.
   */
  private void clearState(boolean clearProcs, boolean clearCache) {
    if (clearCache) {
      m_cache.clear();
      m_errors.clear();
    }
    if (!clearProcs) {
      if (m_processors.size() > 1) {
        log.logFatal("non zero on clear" + m_processors);
      }
    }
    m_processors.clear();
    synchronized (m_lock) {
      m_data = null;
      m_uiData = null;
      m_id = null;
      m_lastTickNum = null;
      m_processedTickNum = null;
      log.logWithFlag("Clear", true);
    }
  }

  /**
   * Builds a key with a fixed pan template and no bar limit; the -1 makes buildRequestAt omit the
   * max bars field.
   */
  public void subscribe(ContractSpec contract, String exchangePrefix, Boolean useRegularStudies, Subscriber subscriber, ResponseHandler rl) {
    String panTemplate = "%c/%t";
    TimeSeriesKey key = new TimeSeriesKey(contract, panTemplate, exchangePrefix, useRegularStudies);
    subscribeKey(key, -1, subscriber, rl);
  }

  /**
   * Cached data or a cached error goes to the handler first. Then, under the lock, the method
   * either reuses the current subscription, sends a new request, or adopts the cached data as the
   * active subscription, and registers the handler's processor. Publishing, unsubscribing and
   * sending happen after the lock is released. A pan always counts as new work, since only a
   * repeated non-pan key is treated as existing.
   */
  public void subscribeKey(TimeSeriesKey key, int barCount, Subscriber subscriber, ResponseHandler rl) {
    boolean sendNewRequest = !hasSubscription(key, barCount, subscriber);
    boolean pan = key.getPanMode().isActive();
    ChartRequest requestNecessary = null;
    boolean sendUnsubscribe = false;
    ChartDataSource cache = (ChartDataSource) m_cache.get(key);
    if (cache != null) {
      rl.onChartDataLoaded(key, cache);
      log.logWithFlag("cached data returned to processor " + key + " " + rl, true);
    }
    else {
      String cacheError = m_errors.get(key);
      if (cacheError != null) {
        rl.onKeyChanged(key, null, cacheError);
        log.logWithFlag("cached error '" + cacheError + "' returned to processor " + key + " " + rl, true);
      }
    }
    TimeSeriesReplayProcessor processor = null;
    synchronized (m_lock) {
      // "chachedData" is the request id of data served from the cache
      if (m_id != null && !AppLog.areEqual(m_id.getReqId(), "chachedData")) {
        sendUnsubscribe = true;
      }
      if (!sendNewRequest && !pan) {
        sendUnsubscribe = false;
      }
      else if (cache == null) {
        // A pan asked for while an earlier request is unanswered is refused. The handler gets a
        // key-changed callback, and no processor is registered.
        if (pan && m_waitingForData) {
          AppLog.debug("ignoring pan - waitingForData");
          rl.onKeyChanged(key, null, "...");
          return;
        }
        AppLog.warn("requesting " + barCount + " chart bars; isPan=" + pan + "; " + key);
        // The pan start date is read from the current UI copy. sendSubscribe then takes the
        // request id from the built message and either replaces m_id or, for a pan, attaches a pan
        // id to it.
        requestNecessary = ChartRequest.buildRequestAt(key, subscriber, barCount, calculatePanStartTime(key));
        sendSubscribe(requestNecessary, barCount, subscriber, key);
        sendUnsubscribe = false;
      }
      else {
        // Cached data becomes the active subscription under the marker request id. It is stored as
        // both data and UI copy without going back into the cache.
        setKeyData("chachedData", barCount, subscriber, key);
        setStoredData(m_id, cache, cache, false);
      }
      // add subscription
      processor = createProcessor(rl);
    }
    // Cached data was already handed over above, so only the other branches publish here. A fresh
    // request publishes nothing, because setKeyData has just cleared the UI copy.
    if (cache == null && processor != null) {
      processor.publishData();
    }
    if (sendUnsubscribe) {
      sendUnsubscribe(false);
    }
    if (requestNecessary != null) {
      WatchlistProcessor t = new WatchlistProcessor(m_messageListener);
      // Set before sending, so a pan asked for before the reply arrives is refused.
      m_waitingForData = true;
      getConnection().send(requestNecessary, t);
    }

    log.logWithFlag("Subscribe response processors count:" + m_processors.size(), true);
  }

  /**
   * A handler has at most one processor, so its old one is replaced. Existing processors for the
   * same subscription take the new ids, so replies to the newest request reach them too. m_id must
   * be non-null here, and every path in subscribeKey that calls this has set it.
   */
  private TimeSeriesReplayProcessor createProcessor(ResponseHandler rl) {
    TimeSeriesReplayProcessor old = null;
    for (TimeSeriesReplayProcessor proc : m_processors) {
      if (AppLog.areEqual(proc.getHandler(), rl)) {
        old = proc;
        break;
      }
    }
    if (old != null) {
      m_processors.remove(old);
    }
    TimeSeriesId newId = m_id.copy();

    TimeSeriesReplayProcessor result = new TimeSeriesReplayProcessor(newId, this, rl);
    for (TimeSeriesReplayProcessor iter : m_processors) {
      if (newId.matchesId(iter.getId())) {
        iter.setIds(newId.getReqId(), newId.getServerId());
      }
    }
    m_processors.add(result);
    log.logWithFlag("Added processor for " + result, true);
    return result;
  }

  private void sendSubscribe(Message2 requestNecessary, int barCount, Subscriber subscriber, TimeSeriesKey key) {
    String reqId = MessageFields.REQUEST_ID.readFrom(requestNecessary);
    setKeyData(reqId, barCount, subscriber, key);
  }

  /**
   * A pan key with an active subscription only attaches a pan id to m_id, keeping data and tick
   * state for the merge. Any other key, or a pan with no current id, replaces m_id and drops the
   * data, the UI copy and both tick counters.
   */
  private void setKeyData(String reqId, int barCount, Subscriber subscriber, TimeSeriesKey key) {
    synchronized (m_lock) {
      TimeSeriesId idPan = key.getPanMode().isActive() && m_id != null ?
           new TimeSeriesId(barCount, key, subscriber, reqId) : null;
      if (idPan != null) {
        m_id.setPan(idPan);
      }
      else {
        m_id = new TimeSeriesId(barCount, key, subscriber, reqId);
        m_data = null;
        m_uiData = null;
        m_lastTickNum = null;
        m_processedTickNum = null;
      }
      log.logWithFlag("setKeyData reqId:" + reqId + " key:" + key, true);
    }
  }

  /**
   * For a backward pan, returns the date of the first bar in the UI copy. A forward pan, a non-pan
   * key, a missing id or a missing UI copy gives null, and a pan request built with null goes out
   * without pan fields.
   */
  private String calculatePanStartTime(TimeSeriesKey key) {
    String startTime = null;
    if (key != null && key.getPanMode().isActive()) {
      TimeSeriesId id;
      synchronized (m_lock) {
        id = m_id;
      }
      if (id == null) {
        AppLog.logAlert("Pan ignored due to global key is null: " + key);
        return startTime;
      }
      PanDirection panMode = key.getPanMode();
      ChartDataSource uiCopy = getUiCopy();

      if (uiCopy != null) {
        if (panMode.isBackward()) {
          startTime = uiCopy.getStartBar().getDateStr();
        }
      }
      else {
        AppLog.debug("calculatePanStartTimeIfNecessary() error: uiCopy is null; key=" + key);
      }
    }
    return startTime;
  }

  /**
   * The server unsubscribe and the state reset happen only when no processors remain after
   * removal; the cache and error map are kept.
   */
  public void unsubscribe(ResponseHandler rl) {
    boolean removeResult = removeProcessor(rl);
    if (removeResult) {
      sendUnsubscribe(true);
    }
  }

  private void sendUnsubscribe(boolean clearIfNothingLeft) {
    ChartRequest request = ChartRequest.createEmpty();
    WatchlistProcessor t = new WatchlistProcessor(m_messageListener);
    getConnection().send(request, t);
    if (clearIfNothingLeft) {
      clearState(false, false);
    }
  }

  /**
   * Does nothing for a processor that is no longer registered, matched through equals. For a
   * non-pan key, sendSubscribe replaces m_id and drops the stored data and tick numbers. Every
   * processor holding the old request id then gets the new id and a null server id, so the next
   * reply binds it again.
   */
  private void resubscribe(TimeSeriesReplayProcessor replayProcessor) {
    if (m_processors.contains(replayProcessor)) {
      TimeSeriesId id = replayProcessor.getId();
      String oldReqId = id.getReqId();
      ChartRequest request = ChartRequest.buildRequest(id.getKey(), id.getSubscriber(),
          id.getBarCount());
      int barCount = id.getBarCount();
      Subscriber subscriber = id.getSubscriber();
      sendSubscribe(request, barCount, subscriber, id.getKey());

      String newId = null;
      synchronized (m_lock) {
        newId = m_id.getReqId();
      }
      for (TimeSeriesReplayProcessor replay : m_processors) {
        if (AppLog.areEqual(replay.getId().getReqId(), oldReqId)) {
          replay.setIds(newId, null);
          log.logWithFlag("resubscribe " + replay + " new req id:" + newId, true);
        }
      }
      WatchlistProcessor t = new WatchlistProcessor(m_messageListener);
      getConnection().send(request, t);
    }
  }

  //return true if subscriber removal leave us with no subscribers
  private boolean removeProcessor(ResponseHandler rl) {
    // Also returns true when the handler had no processor and the list was already empty.
    TimeSeriesReplayProcessor old = null;
    for (TimeSeriesReplayProcessor iter : m_processors) {
      if (AppLog.areEqual(iter.getHandler(), rl)) {
        old = iter;
        break;
      }
    }
    if (old != null) {
      m_processors.remove(old);
      log.logWithFlag("processor removed unsubscribe " + old + " total proc:" + m_processors.size(), true);
    }
    return m_processors.size() == 0;
  }

  /**
   * Example: with last 7 and processed 6, an incoming 7 gives true. Once the listener sets
   * processed to 7, the same 7 gives false.
   */
  boolean isNewTick(Long incomingTickNum) {
    return incomingTickNum != null && AppLog.areEqual(incomingTickNum, m_lastTickNum) &&
      !AppLog.areEqual(incomingTickNum, m_processedTickNum);
  }

  /**
   * Also true when the pan id matches, since matchesSubscription follows the pan chain.
   */
  boolean hasSubscription(TimeSeriesKey key, int barCount, Subscriber subscriber) {
    synchronized (m_lock) {
      return m_id != null && m_id.matchesSubscription(key, barCount, subscriber);
    }
  }

  boolean matchesIds(String reqId, String serverId) {
    synchronized (m_lock) {
      return m_id != null && m_id.matchesIds(reqId, serverId);
    }
  }

  public boolean matchesId(TimeSeriesId id) {
    synchronized (m_lock) {
      return m_id != null && m_id.matchesId(id);
    }
  }

  /**
   * Returns the pan id only when reqId equals the pan's own request id, so main-request replies
   * are never treated as pans.
   */
  private TimeSeriesId findPanId(String reqId) {
    synchronized (m_lock) {
      return m_id != null && m_id.panMatchesReqId(reqId) ? m_id.getPan() : null;
    }
  }

  /**
   * Stores the data plus a new UI copy tagged with updateType, then binds the processor id's
   * server id onto the active id chain. The store is skipped when the processor's subscription is
   * no longer active.
   */
  private void applyServerData(ChartDataSource data, TimeSeriesId id, UpdateType updateType) {
    setStoredData(id, data, new ChartDataSource(data, updateType), true);
    synchronized (m_lock) {
      if (m_id != null) {
        m_id.applyServerUpdate(id.getReqId(), id.getServerId());
        log.logWithFlag("Server id set:" + id.getServerId(), true);
      }
      else {
        log.logWarn("Server id not set!" + id.getServerId());
      }
    }
  }

  private void storeError(TimeSeriesId id, String reason) {
    m_errors.put(id.getKey(), reason);
  }

  /**
   * Writes for an id from an older subscription are dropped. With clearOldDiscrete set, the data
   * is also cached by key when needsMoreHistory holds; ticks store through onTick and never reach
   * the cache.
   */
  void setStoredData(TimeSeriesId id, ChartDataSource data, ChartDataSource uiCopy, boolean clearOldDiscrete) {
    synchronized (m_lock) {
      if (m_id == null || !m_id.matchesId(id)) {
        return;
      }
      m_data = data;
      m_uiData = uiCopy;
      if (clearOldDiscrete && needsMoreHistory(data)) {
        m_cache.put(id.getKey(), data);
      }
    }
  }

  /**
   * The label and bar type come from the manager's active key, not the data's key. The thresholds
   * work out to 50400 and 25200 seconds. A label period of exactly 50400 seconds fails the strict
   * check, while a bar size of exactly 25200 seconds passes.
   */
  boolean needsMoreHistory(ChartDataSource data) {
    if (!data.isIncomplete() && !data.getKey().getPanMode().isActive()) {
      TimeSeriesKey key = null;
      synchronized (m_lock) {
        key = m_id == null ? null : m_id.getKey();
      }
      if (key == null) {
        return false;
      }
      String symbol = key.getLabel();
      String barType = key.getBarCount();
      // long enough span (over 14 hours) or bar size (at least 7 hours)
      return AppLog.isNotEmpty(symbol) && (barType == null || "l".equals(barType))
          && AmountAdapter.periodSeconds(symbol) > 60 * 60 * 14L
          || AppLog.isNotEmpty(barType) && AmountAdapter.barSizeSeconds(barType) >= 60 * 60 * 7L;
    }
    return false;
  }

  //tick processor callback
  private void onTick(ChartDataSource data, Long incomingTickNum) {
    synchronized (m_lock) {
      m_data = data;
      m_uiData = new ChartDataSource(data, UpdateType.TICK);
      m_lastTickNum = incomingTickNum;
      log.logInfo("tick" + incomingTickNum);
    }
  }
}
