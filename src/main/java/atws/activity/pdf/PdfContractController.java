/*
 * A process-wide singleton that sends PDF requests through one shared request service and caches
 * the replies: expiries, order details, forecast, positions and performance. Replies arrive
 * through the PdfMessageHandler callbacks. Each callback posts to the controller's Handler,
 * updates the cached field there, then notifies the current listener only if it subscribes to that
 * event type. Each request method replaces the listener, so only the most recent caller receives
 * updates. Contract requests made before login are parked in pendingRequest and sent by
 * sendPendingRequest.
 */
package atws.activity.pdf;

import android.os.Handler;

import app.auth.UserCredentials;
import app.control.Control;
import app.core.AppLog;

import atws.app.ClientManager;
import atws.app.SubscriptionManager;

import com.connection.connect.ServerMode;

import messages.MessageProxy;

import pdf.ChartData;
import pdf.OrderMessageParser;
import pdf.Payload;
import pdf.PdfContractChangeReply;
import pdf.PdfExpiry;
import pdf.PdfForecastType;
import pdf.PdfMessageHandler;
import pdf.PdfModification;
import pdf.PdfOrderData;
import pdf.PdfRequestService;
import pdf.QuoteData;
import pdf.StrategyResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfContractController implements PdfMessageHandler {

  private static PdfContractController instance;
  /**
   * Set by requestDetails and requestContractData, and cleared when order data arrives.
   */
  private boolean isSingleRequest;
  private String symbol;
  private String selectedSymbol;
  private PdfOrderData details;
  private ChartData positions;
  private QuoteData performance;
  private StrategyResults forecast;
  private List<PdfExpiry> contracts = new ArrayList<PdfExpiry>();
  /**
   * Taken from reply.isStock() on each contract change; requestForecast uses it to gate the
   * inclusion of current positions.
   */
  private boolean isDelayed;
  /**
   * Holds only the latest contract symbol waiting for login, so a newer request replaces an older
   * one.
   */
  private String pendingRequest;
  /**
   * Volatile because callers set it while posted runnables read it on the handler's thread.
   */
  private volatile PdfTypeSubscriber listener;
  /**
   * Bound to the Looper of the thread that creates the controller; every reply update runs there.
   */
  private final Handler handler = new Handler();

  public String getSymbol() {
    return symbol;
  }

  public List<PdfExpiry> getContracts() {
    return contracts;
  }

  public String getSelectedSymbol() {
    return selectedSymbol;
  }

  public boolean isSingleRequest() {
    return isSingleRequest;
  }

  public PdfOrderData getDetails() {
    return details;
  }

  public StrategyResults getForecast() {
    return forecast;
  }

  public QuoteData getPerformance() {
    return performance;
  }

  public ChartData getPositions() {
    return positions;
  }

  public void setListener(PdfTypeSubscriber listener) {
    this.listener = listener;
  }

  private static Control getSettings() {
    return Control.getInstance();
  }

  private static final PdfRequestService requestService = new PdfRequestService();

  private static PdfRequestService getRequestService() {
    return requestService;
  }

  /**
   * getInstance returns null until this has run once.
   */
  public static void createInstance() {
    if (instance == null) {
      instance = new PdfContractController();
    }
  }

  public static PdfContractController getInstance() {
    return instance;
  }

  private PdfContractController() {
    // Registers as the handler for every reply from the shared service.
    getRequestService().register(this);
  }

  public void disconnect() {
    getRequestService().clear();
    clearState();
    // Dropping the listener means replies already queued on the handler notify no one.
    listener = null;
  }

  public void clearState() {
    resetState(false);
  }

  public void resetState(boolean clearState) {
    symbol = null;
    // contracts becomes null rather than empty, so getContracts can return null until the next
    // contract change.
    contracts = null;
    selectedSymbol = null;
    clearDetails();
    if (clearState)
      getRequestService().reset();
  }

  /**
   * Symbol and contracts are kept, so the contract screen can still show its expiries.
   */
  public void clearDetails() {
    details = null;
    forecast = null;
  }

  public void sendPendingRequest() {
    // The PDF subscription is told about the login before any parked request is sent.
    PdfDatesPresenter subscription = (PdfDatesPresenter) SubscriptionManager.getSubscription(SubscriptionManager.PDF_SUBSCRIPTION_KEY);
    if (subscription != null) {
      subscription.onLoggedIn();
    }
    String symbol = this.pendingRequest;
    if (symbol != null) {
      // The field is cleared before sending, so a request delayed again is stored afresh.
      pendingRequest = null;
      AppLog.logWithFlag("Delayed PDF contract request start:" + symbol, true);
      sendContractRequest(symbol);
    }
  }

  public void requestContract(String symbol, PdfTypeSubscriber listener) {
    this.listener = listener;
    sendContractRequest(symbol);
  }

  private void sendContractRequest(String symbol) {
    // while not logged in, the request is kept until the login completes
    if (!ClientManager.initAlertService().isPaused() || !getSettings().isConnected()) {
      // With no session, one is started with empty credentials in PROB_LAB mode.
      if (!ClientManager.initAlertService().hasSession()) {
        ClientManager.initAlertService().handleMessageFrom(UserCredentials.EMPTY, ServerMode.PROB_LAB);
      }
      pendingRequest = symbol;
      AppLog.logWithFlag("Delaying PDF contract request till login done:" + symbol, true);
    }
    else {
      // Previous contract state is cleared before the new request, so old expiries are not shown
      // against the new symbol.
      clearState();
      this.symbol = symbol;
      pendingRequest = null;
      getRequestService().requestContract(symbol);
    }
  }

  public void requestStrategies(String symbol, Payload _callback, final PdfTypeSubscriber listener) {
    this.listener = listener;
    List<String> conidExchanges = new ArrayList<String>();
    conidExchanges.add(symbol);
    // The single symbol is wrapped in a list, and the current selected expiry is sent along with
    // it.
    getRequestService().requestStrategies(conidExchanges, _callback, selectedSymbol);
  }

  @Override
  public void handleCommand(final String id, final String errorMessage, final Integer requestId, final boolean isWarning, final MessageProxy m_messageProxy) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Errors reach the listener without the isSubscribed check that notifyListener applies.
        PdfTypeSubscriber listener = PdfContractController.this.listener;
        if (listener != null)
          listener.onError(id, errorMessage, requestId, isWarning, m_messageProxy);
      }
    });
  }

  @Override
  public void handleContractChange(final PdfContractChangeReply reply) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // The cached list is a fixed-size view of the reply array; performance is cleared because
        // it belongs to the previous contract.
        contracts = Arrays.asList(reply.getExpiries());
        symbol = reply.getUserSymbol();
        isDelayed = reply.isStock();
        performance = null;
        for (PdfExpiry contract : contracts) {
          // If several expiries are flagged default, the last one wins; if none is, selectedSymbol
          // keeps its earlier value.
          if (contract.isDefaultExpiry()) {
            selectedSymbol = contract.getExpiry();
          }
        }
        notifyListener("PU");
      }
    });
  }

  @Override
  public void handleOrderData(final PdfOrderData data) {
    // Set in the posted update, like the other fields, so it is written on the handler's
    // thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        isSingleRequest = false;
        details = data;
        notifyListener("PM_PC");
      }
    });
  }

  @Override
  public void handleStatus(final StrategyResults results) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        forecast = results;
        notifyListener(StrategyResults.EVENT_TYPE);
      }
    });
  }

  @Override
  public void handleUpdate(final ChartData data) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        positions = data;
        notifyListener("PP");
      }
    });
  }

  @Override
  public void handleEvent(final QuoteData data) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        performance = data;
        notifyListener(QuoteData.EVENT_TYPE);
      }
    });
  }

  @Override
  public void handleError(final OrderMessageParser parser) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        notifyListener(OrderMessageParser.EVENT_TYPE);
      }
    });
  }

  public void requestDetails(PdfTypeSubscriber listener, String leagId, boolean isBuy) {
    this.listener = listener;
    // The leg id is stored as selectedSymbol and sent as the detail key.
    this.selectedSymbol = leagId;
    details = null;
    isSingleRequest = true;
    getRequestService().requestDetails(selectedSymbol, isBuy);
    // The posted notification lets the listener react to the cleared details; the reply updates
    // them again when it arrives.
    handler.post(new Runnable() {
      @Override
      public void run() {
        notifyListener("PM_PC");
      }
    });
  }

  public void requestContractData(PdfModification modification, PdfTypeSubscriber listener) {
    this.listener = listener;
    isSingleRequest = true;
    // Only a reset modification discards cached details.
    if (modification.isReset()) {
      details = null;
    }
    getRequestService().requestContractData(modification);
  }

  public void requestForecast(PdfTypeSubscriber listener, boolean withMargin,
                              final int id, boolean includeCurrentPositions, Payload callback) {
    this.listener = listener;
    // Current positions are included only when the last contract reply was a stock, e.g. isDelayed
    // false turns true into false.
    includeCurrentPositions = isDelayed & includeCurrentPositions;
    forecast = null;
    getRequestService().requestForecast(withMargin, id, PdfForecastType.MyForecast, includeCurrentPositions, callback);
  }

  private void notifyListener(String type) {
    // The volatile field is read once, so the null check and the calls use the same object.
    PdfTypeSubscriber listener = this.listener;
    if (listener != null && listener.isSubscribed(type)) {
      listener.onUpdate(type);
    }
  }
}
