/*
 * Receives raw server data on a dispatcher thread and routes each parsed message to the component
 * waiting for it. doWork moves bytes from the write buffer into the read buffer and lets the base
 * class split them into messages, which arrive at handleText. Each message then passes through
 * processFixMessage and routeMessage, which offer it first to the registered MessageHandlers. When
 * no handler takes it, the target is chosen by request id (commandsById, web tab requests) or,
 * when there is none, by message type and subtype among the processor fields. registerCommand and
 * registerProcessor fill those tables, setPeer moves them into a replacement dispatcher, and one
 * FixTimeoutManager slot resets a command whose reply does not arrive in time.
 */
package session;

import account.AccountOnDemandGroup;
import account.PendingAccountHandler;

import alerts2.AlertDetailsProcessor;
import alerts2.AlertSubscriptionListener;

import atws.shared.util.UiUtils;

import app.auth.AuthResponseHandler;
import app.auth.AuthService;
import app.auth.AuthController;

import booktrader.BookTraderProcessor;

import bulletins.MessageDispatcher;
import bulletins.Notice;

import closing.CloseAllPositionsPrompt;
import callbacks.CurrencyPreviewPrompt;

import com.connection.auth2.MobileAuthParams;
import com.connection.certificate.CertificateStatus;
import com.connection.connect.BaseDispatcher;
import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageBuffer;
import atws.shared.log.ConnectionLog;
import com.connection.util.ServerResponse;
import com.connection.util.XorCodec;

import app.control.AllowedFeaturesUpdateHandler;
import app.control.Control;
import app.control.Defaults;
import app.control.LoginError;

import app.core.AppLog;
import app.core.AsyncLogger;
import app.core.Scheduler;
import app.core.SinkHolder;
import app.core.StringUtils;

import app.currency.cache.CashPositionsSubscription;

import handlers.Checkable;
import handlers.MessageListener;
import handlers.StatusListener;
import handlers.Typed;

import holdings.PortfolioProcessor;
import app.fix.RecentQuotesCounters;

import market.MarketDataProcessor;
import dispatch.PromptDispatcher;
import request.RequestFilter;
import dispatch.RolloverHandler;

import messages.GroupedFieldMap;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

import app.news.NewsDetailsCallbackAdapter;

import app.order.LightOrdersCommand;
import app.order.OrderCallback;
import app.order.OrdersCommand;
import app.order.PositionSubscription;

import pdf.PdfAdapter;

import app.portfolio.OrderCode;
import app.portfolio.PortfolioMessageHandler;

import app.prompt.PromptRequest;
import message.RolloverMessage;

import app.orders.OrderUpdateForwarder;

import study.WatchlistProcessor;

import web.request.TabRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Overrides BaseDispatcher's hooks for stream processing, text and byte messages, secure-connect
 * events and peer hand-over; drainPending and processSecureMsg are inherited and called from here.
 */
public class Dispatcher extends BaseDispatcher {
    /**
     * When true, doWork logs the byte count of every chunk it takes from the write buffer.
     */
    public static boolean debugEnabled;

    /**
     * Handlers queued by addPendingHandler before a Dispatcher exists; the next constructor moves
     * them into its own list and sets this to null, so each queued handler attaches to exactly one
     * instance.
     */
    private static List<MessageHandler> pendingHandlers;

    /**
     * handle returns TRUE to consume the message and stop all routing, FALSE to stop asking later
     * handlers while routeMessage still routes normally, and null to pass the message on to the
     * next handler.
     */
    public interface MessageHandler {
        Boolean handle(String msgType, String requestId, MessageProxy message);
    }

    /**
     * Tags whose values logMessage hides before logging; the first one present in a message
     * triggers a single parse of the message's original text.
     */
    private static final List<MessageFields.FieldValueParser> decryptTags =
            Arrays.asList(MessageFields.SECURE_VALUE, MessageFields.SECURE_KEY, MessageFields.MASKED_AMOUNT);

    /**
     * Subset of decryptTags for which logMessage calls UiUtils.formatWithCurrency on the whole
     * logged strings instead of StringUtils.replaceEncrypted on each value.
     */
    private static final List<MessageFields.FieldValueParser> decryptTagsOnly = Arrays.asList(MessageFields.MASKED_AMOUNT);

    /**
     * While Message2.validating is set, messages of these types are logged as toDebugString output
     * in place of both raw and decoded text.
     */
    private static final List<String> ignoredMessageTypes = Arrays.asList(
            "j", "k", "l", "m", "q", "c", "s", "E"
    );


    /**
     * Request id to the listener that sent that request; filled by registerCommand and read by
     * routeByRequestId, findProcessor, logStats and the timeout code. Being a Hashtable, each
     * single call is synchronized.
     */
    private final Hashtable<String, MessageListener> commandsById = new Hashtable<>();
    /**
     * Command type (from Typed.getType) to the latest request id of that type, so registerCommand
     * can evict the older command when a new one of the same type is registered.
     */
    private final Hashtable<String, String> commandRequestIds = new Hashtable<>();

    /**
     * Filled under LightOrdersCommand.getRequestKey but looked up by the message's SERVER_ID in
     * routeLightOrders, so a command only gets replies whose server id equals its request key.
     */
    private Map<String, LightOrdersCommand> lightOrdersCommands = Collections.synchronizedMap(new HashMap<String ,LightOrdersCommand>());
    /**
     * Tab title to tab token to TabRequest; routeByRequestId consults it for "JP" replies whose
     * request id has no entry in commandsById.
     */
    private HashMap<String, HashMap<String, TabRequest>> webDrivenCommands = new HashMap<>();

    /**
     * Receives "u" messages with subtype R, O or L that carry a request id; setPeer replaces it
     * with the source dispatcher's instance.
     */
    private Heartbeat streamProcessor = new Heartbeat();

    /**
     * routeMessage calls logStats once this is more than five minutes old, and logStats resets it.
     */
    private long lastStatsTime = System.currentTimeMillis();
    /**
     * Largest single-message processing time in milliseconds seen so far; recordProcessingTime
     * only raises it and nothing in this class lowers it.
     */
    private int maxProcessingTime;
    /**
     * Null whenever no handler is registered, which lets routeMessage skip dispatchToHandlers with
     * one null check; removeMessageHandler restores null once the list empties.
     */
    private List<MessageHandler> messageHandlers;

    /**
     * Passes name + "secureConnect" to the base class as the secure-connect name, then takes over
     * any handlers queued statically before this instance existed.
     */
    public Dispatcher(String name, MessageBuffer buffer, ConnectionParams params) {
        super(name, buffer, params, name + "secureConnect");
        // Initial plainMode comes from the connection parameters; onSecureConnect later sets it to
        // false.
        plainMode.set(params.isSecureConnect());
        if (pendingHandlers != null) {
            for (MessageHandler handler: pendingHandlers) {
                addMessageHandler(handler);
            }
            // Clearing and nulling the static list means a later addPendingHandler starts a fresh
            // list meant for the next dispatcher instead of re-adding these.
            pendingHandlers.clear();
            pendingHandlers = null;
        }
    }

    //
    // PROCESSORS ALL-IN-ONE FIELD
    //

    private boolean maskNextBuffer;
    private boolean startMarkerPending;

    /**
     * Each processor slot below holds at most one instance; registerProcessor fills the slot
     * matching the listener's class, replacing any earlier one, and the routing methods read the
     * slots.
     */
    private AuthService loginProcessor;
    private PortfolioProcessor portfolioProcessor;
    private PortfolioMessageHandler uPortfolioProcessor;
    private MarketDataProcessor marketDataProcessor;
    /**
     * Set only through setScannerProcessor; routeMessage gives it market data without a request id
     * whose SERVER_ID does not start with 'Q', before marketDataProcessor is considered.
     */
    private MarketDataProcessor scannerProcessor;
    private OrdersCommand ordersProcessor;
    private AlertSubscriptionListener alertsProcessor;
    private AlertDetailsProcessor alertDetailsProcessor;
    private OrderCallback orderStatusProcessor;
    private OrderUpdateForwarder tradesProcessor;
    private BookTraderProcessor bookTraderProcessor;
    private AuthResponseHandler readOnlyAccessProcessor;
    private MessageDispatcher notifyProcessor;
    private RolloverHandler rolloverProcessor;
    private CloseAllPositionsPrompt closeAllPositionsPrompt;
    private CurrencyPreviewPrompt currencyPreviewPrompt;

    /**
     * Receives news messages with an empty server id; set by registerProcessor for adapters whose
     * news id is empty.
     */
    private NewsDetailsCallbackAdapter defaultNewsProcessor;
    /**
     * Receives non-"R" news subtypes whose server id equals this adapter's news id.
     */
    private NewsDetailsCallbackAdapter newsProcessor;
    /**
     * Receives "R" news subtype messages; registerProcessor stores adapters here when getWantsPdf
     * is true.
     */
    private NewsDetailsCallbackAdapter newsProcessorR;
    private PdfAdapter marketProcessor;
    private WatchlistProcessor watchlistProcessor;
    private RecentQuotesCounters cashOrderProcessor;
    private PositionSubscription accountProcessor;
    private CashPositionsSubscription cashPositionsProcessor;

    //
    // END
    //

    public void setLoginProcessor(AuthService loginProcessor) {
        // loginProcessor serves login replies in processLogin, secure bytes in handleSecureBytes,
        // ServerResponse objects in handleMessage and on-demand account messages in routeMessage.
        this.loginProcessor = loginProcessor;
    }

    public void setNotifyProcessor(MessageDispatcher notifyProcessor) {
        this.notifyProcessor = notifyProcessor;
    }

    public void setRolloverProcessor(RolloverHandler rolloverProcessor) {
        this.rolloverProcessor = rolloverProcessor;
    }

    public void setReadOnlyAccessProcessor(AuthResponseHandler processor) {
        readOnlyAccessProcessor = processor;
    }

    /**
     * Only setter for scannerProcessor; registerProcessor stores every MarketDataProcessor in
     * marketDataProcessor instead.
     */
    public void setScannerProcessor(MarketDataProcessor processor) {
        scannerProcessor = processor;
    }

    //
    // TIMEOUT TIMER
    //

    /**
     * Watches for a lapsed reply to a fix message;
     * started via startFixTimeout.
     */
    private FixTimeoutManager fixTimeoutManager = new FixTimeoutManager();

	/**
	 * notifies the dispatcher that the fix message it is listening
	 *   for has return (i.e. we have the reply we wanted)
	 */
	public void notifyCallback() {
		// Cancels whatever timer is pending, for any command id; routeMessage instead uses
		// cancelTimeoutFor, which only cancels when the reply's request id matches.
		this.fixTimeoutManager.cancelTimeout();
	}

	/**
	 * Dispatcher thread loop: waits for incoming data and processes
	 * all complete messages found in the buffer.
	 */
	@Override
	public void doWork() {
		AppLog.info("Dispatcher.started");
		long startTime;
        // The reading side fills this buffer; its monitor guards every check in the wait loop
        // below, and awaitData waits on it.
        MessageBuffer writeBuffer = getWriteBuffer();
        // The OUT label lets the inner wait loop leave the whole thread loop on a stop request or
        // interrupted wait.
        OUT:
        while (isAlive() && isRunning()) {
			int dataLength;
            synchronized (writeBuffer) {
                while (true) {
					// Check buffer
					if (writeBuffer.getLength() != 0) {
						dataLength = writeBuffer.getLength();
						if (debugEnabled) {
							logDebug("Dispatcher.got data: " + dataLength + " bytes");
						}
						// Copying into the read buffer lets the lock be released before parsing;
						// clearing and setComplete(true) tell the filling side its data was taken.
						getReadBuffer().append(writeBuffer.getData(), dataLength);
						writeBuffer.clear();
						writeBuffer.setComplete(true);
						break;
					}
					// With no data left and the decrypted flag set, the flag is reset and every
					// thread waiting on writeBuffer is woken.
					if (writeBuffer.isDecrypted()) {
						writeBuffer.setDecrypted(false);
						ConnectionLog.logWarning("Dispatcher - all dispatched - notify");
						writeBuffer.notifyAll();
					}
					if (Control.isAuthenticating()) {
						logDebug("Dispatcher: no data - WAITing...");
					}
					// If the buffer was empty
					// check to see if we have an abort request
					// If so, get out of here....
					if (isStopRequested()) {
						if (AppLog.isEnabled()) {
							logInfo("Dispatcher.flushAndDie");
						}
						break OUT;
					}
					// A false result from awaitData is treated as an interruption and ends the
					// thread, just as a stop request does.
					if (!writeBuffer.awaitData()) {
						if (AppLog.isEnabled()) {
							logInfo("Dispatcher.interrupted");
						}
						break OUT;
					}
				}
			}

			// if we are here, we have data to parse out
			startTime = System.currentTimeMillis();
			// The heartbeat time is refreshed each time a chunk is taken, before any message in it
			// is processed.
			Control.getInstance().setHeartbeat(startTime);


			// Process received data and announce about new messages
			// Process all whatever complete messages are found in buffer
			// collecting data
			try {
				// drainPending parses the read buffer and returns the number of messages it
				// handled; more than one means several messages came in a single chunk.
				int msgMax = drainPending();
				if (msgMax > 1) {
					if (AppLog.isTraceEnabled()) {
						AppLog.warn("Dispatcher: " + msgMax + " messages processed in one chunk");
					}
				}
				long endTime = System.currentTimeMillis();
				long pt = (endTime - startTime);
				// Only chunks that took over a second are logged, with their byte size and message
				// count.
				if (pt > 1000) {
					AppLog.debug("Dispatching time: " + pt + "ms" +
							", data size: " + dataLength + ", msgProcessed: " + msgMax);
				}
			} catch (Throwable e) {
				AppLog.logError("Exception during dispatching: " + AsyncLogger.describeThrowable(e), e);
			}

			synchronized (writeBuffer) {
				// Resets the completion flag set when the data was taken, under the same lock the
				// filling side uses.
				writeBuffer.setComplete(false);
			}
		}
		
		if (AppLog.isEnabled()) {
			AppLog.info("Dispatcher thread finished");
		}
	}


    @Override
    protected boolean processFixStream(MessageBuffer writeBuffer) {
        byte[] data = writeBuffer.getData();
        if (startMarkerPending) {
            data[0] = (byte) '@';
            startMarkerPending = false;
        }
        return super.processFixStream(writeBuffer);
    }

    @Override
    protected boolean processCompressedMsg(byte[] inCache, int amount, boolean msgCompressed) {
        if (maskNextBuffer) {
            int len = inCache.length;
            for (int i = 0; i < len; i += 10) {
                inCache[i] = (byte)0xFF;
            }
            maskNextBuffer = false;
        }
        return super.processCompressedMsg(inCache, amount, msgCompressed);
    }

    /**
     * Keeps a running maximum; e.g. times 12, 340, 90 leave 340.
     */
    private void recordProcessingTime(int pt) {
        if (pt > maxProcessingTime) {
            maxProcessingTime = pt;
        }
    }


    @Override
    protected void handleSecureBytes(byte[] bytes, MobileAuthParams.Encoding encoding) {
        // Secure bytes and their encoding go straight to loginProcessor with no parsing here.
        loginProcessor.onSecretBytes(bytes, encoding);
    }

    @Override
    protected void handleBytes(byte[] bytes, int offset, int length) {
        AppLog.logAlert("---------Dispatcher.processOutOfBandMsg not implemented yet");
    }

    @Override
    protected void handleText(String text, boolean selectorRead) {
        // Fields 91 and 90 are read as request id and subtype for processSecureMsg, which gets the
        // first chance at the message; only when it returns false is normal routing done.
        MessageProxy proxy = new MessageProxy(text, selectorRead);
        String requestId = proxy.getField(91);
        String subType = proxy.getField(90);

        try {
            if (!processSecureMsg(requestId, subType)) {
                processFixMessage(proxy);
            }
        } catch (SecurityException e) {
            // A SecurityException from either path is logged and reported through
            // onSecureConnectError, which hands LoginError.SECURE_CONNECT_FAILED to the listener.
            AppLog.logError("Dispatcher.processFixMsg: failed", e);
            onSecureConnectError();
        }
    }

    @Override
    protected void disconnect(String reason) {
        // Delegates to Control, passing true along with the reason.
        Control.getInstance().disconnect(reason, true);
    }

    /**
     * Times the whole routing of one message and feeds the result to recordProcessingTime;
     * messages of type "i" are routed without the info line.
     */
    private void processFixMessage(MessageProxy message) {
        long startTime = System.currentTimeMillis();
        String msgType = message.getField(35);
        if (AppLog.isEnabled()) {
            if (!"i".equals(msgType)) {
                logInfo("Received fix msg. MSGTYPE=" + msgType);
            }
        }

        routeMessage(msgType, message);

        long endTime = System.currentTimeMillis();
        long processingTime = (endTime - startTime);

        // Messages slower than 100 ms are reported only while authentication is in progress.
        if (Control.isAuthenticating()) {
            if (processingTime > 100) {
                logDebug("Dispatcher message processed in: " + processingTime + " ms");
            }
        }

        recordProcessingTime((int) processingTime);
    }

    /**
     * Request id and subtype come from the standard field tags; the flags computed here feed both
     * shouldForward and the routing checks below.
     */
    private void routeMessage(String msgType, MessageProxy message) {
        String reqId = message.getField(MessageFields.REQUEST_ID.getTag());
        String subType = message.getField(MessageFields.SUB_TYPE.getTag());
        boolean isMarketData = MessageTypes.isCodeI(msgType);
        boolean isBulletin = MessageTypes.isCodeY(msgType);
        boolean isUH = MessageTypes.isUHOrder(msgType, subType);
        // Only messages that shouldForward rejects are logged here.
        if (!shouldForward(msgType, subType, reqId, isMarketData, isBulletin, isUH)) {
            logMessage(message);
        }

        // Handlers see every message first, heartbeats included; only a TRUE result ends routing,
        // while FALSE or no answer lets the checks below run.
        if (messageHandlers != null && dispatchToHandlers(msgType, reqId, message)) {
            return;
        }

        // Without a request id the target is chosen by type and subtype alone; the checks run in
        // order and the first match wins, so scanner data is tested before general market data.
        if (reqId == null) {
            // Market data whose SERVER_ID starts with 'Q', or any market data when no scanner
            // processor is set, falls through to marketDataProcessor.
            if (scannerProcessor != null && isMarketData && 'Q' != message.getField(MessageFields.SERVER_ID.getTag()).charAt(0)) {
                if (AppLog.isTraceEnabled()) {
                    logDebug(" messageType=ScannerMarketDataMessage");
                }
                scannerProcessor.onMessage(message);
            } else if (marketDataProcessor != null && isMarketData) {
                if (Control.isAuthenticating()) {
                    logDebug(" messageType=MarketDataMessage");
                }
                marketDataProcessor.onMessage(message);
            } else if ("o".equals(msgType)) {
                if (AppLog.isTraceEnabled()) {
                    logDebug(" messageType=PortfolioMessage");
                }
                // Both "o" and "x" messages go to the same portfolioProcessor.
                portfolioProcessor.onMessage(message);
            } else if ("x".equals(msgType)) {
                if (AppLog.isTraceEnabled()) {
                    logDebug(" messageType=FXPortfolioMessage");
                }
                portfolioProcessor.onMessage(message);
            } else if (OrderCode.isKnownCode(msgType)) {
                routeUPortfolio(message);
            } else if ("l".equals(msgType)) {
                routeOrders(message);
            } else if ("ll".equals(msgType)) {
                routeLightOrders(message);
            } else if ("j".equals(msgType)) {
                routeTrades(message);
            } else if ("m".equals(msgType)) {
                if (AppLog.isEnabled()) {
                    logInfo(" messageType=OrderStatusMessage");
                }
                orderStatusProcessor.onMessage(message);
            } else if ("A".equals(msgType)) {
                if (AppLog.isEnabled()) {
                    logInfo(" messageType=LoginMessage");
                }
                processLogin(message);
            } else if ("u".equals(msgType)) {
                if (AppLog.isEnabled()) {
                    logInfo(" messageType=NotifyMessage");
                }
                notifyProcessor.dispatch(message);
            } else if ("t".equals(msgType) && AppLog.isEqual("l", subType)) {
                routeAlerts(message);
            } else if ("t".equals(msgType) && AppLog.isEqual("d", subType)) {
                if (AppLog.isEnabled()) {
                    logInfo(" messageType=AlertsMessage; subtype = AlertDetails");
                }
                alertDetailsProcessor.onMessage(message);
            } else if (isBulletin) {
                routeBookTrader(message);
            } else if ("E".equals(msgType)) {
                if (AppLog.isTraceEnabled()) {
                	logDebug(" messageType=ReadOnlyAccessKeyMessage");
                }
                readOnlyAccessProcessor.onReadOnlyKey(message);
            } else if ("F".equals(msgType)) {
                if (AppLog.isEnabled()) {
                    logInfo(" messageType=ContractRollReply");
                }
                // The rollover reply is wrapped in a RolloverMessage; without a rollover processor
                // it is only logged at debug level.
                if (rolloverProcessor != null) {
                    rolloverProcessor.processRollReply(new RolloverMessage(message));
                } else {
                    AppLog.debug("No rolloverProcessor set to process: " + message.getDecoded());
                }
            } else if (isSpecialZType(msgType, subType)) {
                routeNews(message, subType);
            } else if (PdfAdapter.isCommand(msgType)) {
                marketProcessor.onMessage(message);
            } else if ("w".equals(msgType)) {
                watchlistProcessor.onMessage(message);
            } else if ("CO".equals(msgType)) {
                cashOrderProcessor.onMessage(message);
            } else if ("AP".equals(msgType)) {
                accountProcessor.onMessage(message);
            } else if ("CP".equals(msgType)) {
                routeCashPositions(message);
            } else if ("NA".equals(msgType)) {
                PendingAccountHandler.handlePendingAccountChange(message);
            } else if ("AF".equals(msgType)) {
                AllowedFeaturesUpdateHandler.onAllowedFeaturesUpdated(message);
            } else if (AccountOnDemandGroup.isOnDemandKey(msgType)) {
                // On-demand account keys go to loginProcessor.processMessage, the same call used
                // for failed login replies.
                loginProcessor.processMessage(message);
            } else {
                AppLog.debug("--------- Message without requestId: " + message.getDecoded());
            }

        } else {

            // Heartbeats, stream updates and news are checked before the timeout is touched, so
            // none of them cancels a pending FIX timeout.
            if (isUH) {
                // heartbeat request from the server: reply right away
                respondHeartbeat(reqId, message);
            } else if (AppLog.isEqual(msgType, "u")
                    && (AppLog.isEqual(subType, "R") || AppLog.isEqual(subType, "O") || AppLog.isEqual(subType, "L"))) {
                // Subtypes R, O and L of "u" go to the stream processor along with their request
                // id.
                streamProcessor.handleIncoming(message, subType, reqId);
            } else if (isSpecialZType(msgType, subType)) {
                routeNews(message, subType);
            } else {
                // The timer is cancelled only if it was started for this exact request id; then
                // "R" messages go to routePrompt and all others to the request-id table.
                this.fixTimeoutManager.cancelTimeoutFor(reqId);
                if ("R".equals(msgType)) {
                    routePrompt(message, subType);
                } else {
                    routeByRequestId(msgType, message, reqId);
                }
            }
        }

        // Stats are checked only when a message arrives, so a quiet period longer than five
        // minutes logs nothing until the next message.
        if (System.currentTimeMillis() - lastStatsTime > 300000 /* 5*60*1000*/) { // 5 mins
            logStats(false);
		}
	}


    /**
     * Finds the listener for a reply; for "JP" replies that have no id entry, the web tab table is
     * tried by SUB_TYPE as title and INSTANCE_ID as token.
     */
    private void routeByRequestId(String msgType, MessageProxy message, String reqId) {
        MessageListener messageListener = commandsById.get(reqId);
        boolean processed = false;
        if (messageListener == null && "JP".equals(msgType)) {
            String tabTitle = MessageFields.SUB_TYPE.get(message.getFieldMap());
            String tabToken = MessageFields.INSTANCE_ID.get(message.getFieldMap());
            HashMap<String, TabRequest> requests = webDrivenCommands.get(tabTitle);
            if (requests != null) {
                if (tabToken != null) {
                    messageListener = requests.get(tabToken);
                } else {
                    // No instance given: use the first registered one
                    Object[] keys = requests.keySet().toArray();
                    if (keys.length > 0) {
                        messageListener = requests.get(keys[0]);
                    }
                }
            }
        }

        // With no listener, "d" goes to orderStatusProcessor.handleOrderUpdate, which reports
        // whether it handled it, and known portfolio codes go to routeUPortfolio; anything else is
        // logged at debug level.
        if (messageListener == null) {
            if (orderStatusProcessor != null && "d".equals(msgType)) {
                processed = orderStatusProcessor.handleOrderUpdate(message);
            } else if (OrderCode.isKnownCode(msgType)) {
                AppLog.info("processing portfolio command with unknown request id [" + reqId + "]");
                routeUPortfolio(message);
                processed = true;
            }

            if (!processed) {
                AppLog.debug("can't find processor for request id [" + reqId + "]");
            }
        } else {
            // Listeners that are not Checkable are one-shot and are removed before onMessage, so
            // one that re-registers under the same id inside onMessage keeps the new entry.
            if (!(messageListener instanceof Checkable)) {
                commandsById.remove(reqId);
            }

            messageListener.onMessage(message);
            //check if this is a command with validateMessage
            if ((messageListener instanceof Checkable.Validator) && ((Checkable.Validator) messageListener).isValid()) {
                commandsById.remove(reqId);
            }
            // Yields after each delivered reply so other threads get a chance to run.
            Thread.yield();
        }
    }

    /**
     * Chooses a prompt target by subtype: "C" closes all positions, "T" or "B" previews currency,
     * "R" or empty is a rollover or notice, "M" a general prompt; other subtypes are dropped.
     */
    private void routePrompt(MessageProxy message, String subType) {
        if (AppLog.isTraceEnabled()) {
            logDebug(" messageType=PromptRequest");
        }
        if ("C".equals(subType)) {
            if (closeAllPositionsPrompt != null) {
                closeAllPositionsPrompt.onMessage(message);
            } else {
                AppLog.debug("Received close all positions prompt, but command is null!");
            }
        } else if ("T".equals(subType) || "B".equals(subType)) {
            if (currencyPreviewPrompt != null) {
                currencyPreviewPrompt.onMessage(message);
            } else {
                AppLog.debug("Received close currency preview prompt, but command is null!");
            }
        } else if ("R".equals(subType) || AppLog.isEmpty(subType)) {
            // ROLLOVER_PROMPT is read with true as the fallback argument; a true result shows a
            // PromptRequest and then calls rolloverProcessor.processPrompt, while false turns the
            // message into a Notice for notifyProcessor.
            if (AppLog.toBoolean(MessageFields.ROLLOVER_PROMPT.get(message.getFieldMap()), true)) {
                if (rolloverProcessor != null) {
                    PromptRequest promptRequest = new PromptRequest(message);
                    AppLog.info("Got PromptMessage: " + promptRequest);
                    PromptDispatcher.getInstance().show(promptRequest);
                    rolloverProcessor.processPrompt();
                } else {
                    AppLog.debug("No rolloverProcessor set to process: " + message.getDecoded());
                }
            } else {
                notifyProcessor.onNotice(Notice.fromMessage(message));
            }
        } else if ("M".equals(subType)) {
            notifyProcessor.onPrompt(new PromptRequest(message));
        }
    }

    /**
     * Decides whether a message goes to a sink instead of being logged. During authentication the
     * first test is false, so, for example, a market data message is forwarded only through the
     * tab-name or sink rules below.
     */
    private boolean shouldForward(String msgType, String subType, String reqId, boolean isMarketData, boolean isBulletin, boolean UH) {
        boolean forwardMessage = !Control.isAuthenticating() && (isMarketData
                || isBulletin
                || MessageTypes.isResendRequest(msgType, subType, reqId)
                || MessageTypes.isUOrder(msgType, subType)
                || MessageTypes.isRejectCode(msgType, reqId)
                || MessageTypes.isCodeGr(msgType)
                || (MessageTypes.isCodeW(msgType) && AppLog.isEmpty(reqId)));

        if (!forwardMessage) {
            // A subtype naming a web tab forwards the message even while authentication is in
            // progress.
            forwardMessage = TabRequest.isTabName(subType);
        }

        // With a default sink set, UH heartbeats are forwarded only if the sink asks for
        // heartbeats, and "l" or "ll" messages only if it asks for orders.
        if (!forwardMessage && SinkHolder.DEFAULT_SINK.isSet()) {
            // heartbeat data is forwarded only if the sink asks for it
            forwardMessage = SinkHolder.DEFAULT_SINK.forwardsHeartbeats() && UH;
            if (!forwardMessage) {
                boolean isPortfolioOrDetail = AppLog.isEqual("l", msgType)
                        || AppLog.isEqual("ll", msgType);
                forwardMessage = SinkHolder.DEFAULT_SINK.forwardsOrders() && isPortfolioOrDetail;
            }
        }
        return forwardMessage;
    }

    /**
     * Builds the two log strings from the decoded and original text, hides values of the tags in
     * decryptTags, marks checked messages, and writes them through logLongString.
     */
    private void logMessage(MessageProxy message) {
        String decodedData = message.getDecoded();
        String originalData = message.getOriginal();

        GroupedFieldMap groupedFields = message.getFieldMap();

        String msgType = groupedFields.getString(35);
        if (Message2.validating && ignoredMessageTypes.contains(msgType)) {
            decodedData = message.toDebugString();
            originalData = decodedData;
        } else {
            GroupedFieldMap originalFields = null;
            // originalFields is parsed at most once per message, and only when at least one tag in
            // decryptTags is present in the decoded fields.
            for (MessageFields.FieldValueParser fieldValueParser : decryptTags) {
                int tag = fieldValueParser.getTag();
                if (!groupedFields.hasField(tag)) {
                    continue;
                }

                if (originalFields == null) {
                    originalFields = MessageParser.parseGroups(originalData);
                }

                // Values are taken from the original text, and each non-empty value is processed
                // in both strings, so one tag with two values changes each string twice.
                for (String value : originalFields.getStrings(tag)) {
                    if (AppLog.isNotEmpty(value)) {
                        if (decryptTagsOnly.contains(fieldValueParser)) {
                            decodedData = UiUtils.formatWithCurrency(decodedData);
                            originalData = UiUtils.formatWithCurrency(originalData);
                        } else {
                            decodedData = StringUtils.replaceEncrypted(decodedData, value);
                            originalData = StringUtils.replaceEncrypted(originalData, value);
                        }
                    }
                }
            }
        }

        // Messages reporting isChecked get a "[DECRYPTED]:" prefix on both strings before logging.
        if (message.isChecked()) {
            decodedData = "[DECRYPTED]:" + decodedData;
            originalData = "[DECRYPTED]:" + originalData;
        }

        // The original text is always logged; the decoded text is logged as well only when its
        // length differs, and otherwise prettyPrint adds a formatted copy of the original.
        logLongString(originalData);
        if (originalData.length() != decodedData.length()) {
            logLongString(AppLog.prettyPrint ? AppLog.formatMessage(decodedData) : decodedData);
        } else if (AppLog.prettyPrint) {
            logLongString(AppLog.formatMessage(originalData));
        }
    }

    /**
     * Writes the string in pieces of at most 4000 characters; e.g. 9500 characters go out as
     * 0-4000, 4000-8000 and 8000-9500, and an empty string writes nothing.
     */
    private void logLongString(String string) {
        int length = string.length();
        for (int i = 0; i < length; ) {
            int to = i + 4000;
            AppLog.logWithFlag(string.substring(i, to > length ? length : to), true); // logged in chunks of 4000 chars
            i = to;
        }
    }

    /**
     * This and the similar route helpers below deliver to their slot when it is set and otherwise
     * log the message at info level and drop it.
     */
    private void routeBookTrader(MessageProxy message) {
        if (AppLog.isTraceEnabled()) {
            logDebug(" msgType=BookTraderMessage;");
        }
        if (bookTraderProcessor != null) {
            bookTraderProcessor.onMessage(message);
        } else {
            logInfo("BookTraderMessage msg comes while unsubscribed: " + message);
        }
    }

    private void routeAlerts(MessageProxy message) {
        if (AppLog.isEnabled()) {
            logInfo(" msgType=AlertsMessage; subtype = RequestAlerts");
        }
        if (alertsProcessor != null) {
            alertsProcessor.onMessage(message);
        } else {
            logInfo("AlertsMessage msg comes while unsubscribed: " + message);
        }
    }

    private void routeTrades(MessageProxy message) {
        if (AppLog.isEnabled()) {
            logInfo(" msgType=TradesMessage");
        }
        if (tradesProcessor != null) {
            tradesProcessor.onMessage(message);
        } else {
            logInfo("TradesMessage msg comes while unsubscribed: " + message);
        }
    }

    private void routeOrders(MessageProxy message) {
        if (AppLog.isEnabled()) {
            logInfo(" msgType=OrdersMessage");
        }
        if (ordersProcessor != null) {
            ordersProcessor.onMessage(message);
        } else {
            logInfo("OrdersMessage msg comes while unsubscribed: " + message);
        }
    }

    /**
     * Light order replies are matched by their SERVER_ID against lightOrdersCommands; an empty id
     * or an id without a command is logged and dropped.
     */
    private void routeLightOrders(MessageProxy message) {
        if (AppLog.isEnabled()) {
            logInfo(" msgType=LightOrdersMessage");
        }

        String serverId = message.getFieldMap().getString(MessageFields.SERVER_ID.getTag());
        if (AppLog.isNotEmpty(serverId)) {
            LightOrdersCommand lightOrdersCommand = lightOrdersCommands.get(serverId);
            if (lightOrdersCommand != null) {
                lightOrdersCommand.onMessage(message);
            } else {
                logInfo("LightOrdersMessage for unknown serverId=" + serverId + ": " + message);
            }
        } else {
            logInfo("LightOrdersMessage without serverId: " + message);
        }
    }

    private void routeUPortfolio(MessageProxy message) {
        if (AppLog.isTraceEnabled()) {
            logDebug(" msgType=UPortfolioMessage");
        }
        if (uPortfolioProcessor != null) {
            uPortfolioProcessor.onMessage(message);
        } else {
            logInfo("UPortfolio msg comes while unsubscribed - ignored: " + message);
        }
    }

    /**
     * A message with a server id goes to newsProcessorR for subtype "R" or newsProcessor
     * otherwise, and only when that id equals the processor's news id; with no such processor it
     * is dropped without logging.
     */
    public void routeNews(MessageProxy message, String newsType) {
        String feedId = message.getField(MessageFields.SERVER_ID.getTag());
        if (AppLog.isNotEmpty(feedId)) {
            NewsDetailsCallbackAdapter processor = AppLog.isEqual(newsType, "R")
                    ? newsProcessorR
                    : newsProcessor;
            if (processor != null) {
                if (AppLog.isEqual(feedId, processor.getNewsId())) {
                    processor.onMessage(message);
                } else {
                    AppLog.debug("News omitted for serverId:" + feedId + " current serverId:" + processor.getNewsId() + " subType:" + newsType);
                }
            }
        } else {
            // Messages with an empty server id go to defaultNewsProcessor.
            defaultNewsProcessor.onMessage(message);
        }
    }

    private void routeCashPositions(MessageProxy message) {
        if (AppLog.isEnabled()) {
            logInfo(" msgType=CashPositionsMessage");
        }

        if (cashPositionsProcessor != null) {
            cashPositionsProcessor.onMessage(message);
        } else {
            logInfo("CashPositionsMessage msg comes while unsubscribed: " + message);
        }
    }

    /**
     * True only for type "Z" with subtype P, R or C, the news messages handed to routeNews.
     */
    private static boolean isSpecialZType(String msgType, String subType) {
        return "Z".equals(msgType) &&
                (AppLog.isEqual("P", subType) || AppLog.isEqual("R", subType) || AppLog.isEqual("C", subType));
    }

    private static void logInfo(String message) {
        AppLog.info(message);
    }

    private static void logDebug(String message) {
        // Messages passed to logDebug are written at warn level.
        AppLog.warn(message);
    }

    /**
     * Replies to a server heartbeat request with a heartbeat carrying the same request id, and
     * only then takes the server time from the request if the field is present.
     */
    private static void respondHeartbeat(String reqId, MessageProxy message) {
        if (AppLog.isEnabled()) {
            logInfo("Got heartbeat request from server - sending response...");
        }
        SessionStatus heartbeat = SessionStatus.createHeartbeat(reqId);
        Control.getInstance().sendMessage(heartbeat, null);

        // Also extract and set the server time from it
        GroupedFieldMap fields = message.getFieldMap();
        if (fields.hasField(MessageFields.SERVER_TIME.getTag())) {
            long timestamp = MessageFields.SERVER_TIME.getValue(fields);
            Control.getInstance().setServerTime(timestamp);
        }
    }

    /**
     * onLoginReply is always called first. A successful two-factor reply yields only a token.
     * Otherwise a subtype of "F" goes to processMessage; a salt means a secret challenge; a
     * matching request filter means a filtered login; and any other reply applies web name, auth
     * request, relay message and MACML secret before passing the secret on.
     */
    private void processLogin(MessageProxy message) {
        if (loginProcessor != null) {
            loginProcessor.onLoginReply();
            GroupedFieldMap fields = message.getFieldMap();
            Boolean is2faSuccess = MessageFields.TWO_FACTOR_SUCCESS.get(fields);
            if (is2faSuccess != null && is2faSuccess) {
                String token = MessageFields.TWO_FACTOR_TOKEN.getValue(fields);
                loginProcessor.onTwoFactorToken(token);
            } else {
                String salt = MessageFields.SALT.getValue(fields);
                String secret = MessageFields.SECRET.getValue(fields);
                String mobileSecret = MessageFields.MOBILE_SECRET.get(fields);
                RequestFilter requestFilter = RequestFilter.from(MessageFields.REQUEST_FILTER.get(fields));
                Map<String, String> tokens = AuthController.parseTokenNames(MessageFields.TOKEN_NAMES.get(fields));
                String authResult = MessageFields.SUB_TYPE.getValue(fields);
                if (AppLog.equalsIgnoreEmpty(authResult, "F")) {
                    loginProcessor.processMessage(message);
                } else if (AppLog.isNotEmpty(salt)) {
                    Integer otpLifetime = MessageFields.OTP_LIFETIME.get(fields);
                    String otpTimeToken = MessageFields.OTP_TIME_TOKEN.get(fields);
                    // With a salt, the mobile secret takes priority; the hex secret is used only
                    // when no mobile secret is present, and is decoded to bytes together with the
                    // OTP lifetime and time token.
                    if (AppLog.isNotEmpty(mobileSecret)) {
                        loginProcessor.onMobileSecret(mobileSecret, tokens, salt, otpLifetime);
                    } else if (AppLog.isNotEmpty(secret)) {
                        byte[] secretBytes = XorCodec.hexToBytes(secret);
                        loginProcessor.onSecret(salt, secretBytes, otpLifetime, otpTimeToken);
                    }
                } else if (requestFilter != null && requestFilter.matches(Defaults.FILTER_CODE.intValue())) {
                    loginProcessor.onFilteredLogin();
                } else {
                    String webName = MessageFields.WEB_NAME.get(fields);
                    if (AppLog.isNotEmpty(webName)) {
                        Control.getInstance().setWebName(webName);
                        loginProcessor.setWebName(webName);
                    }
                    String authRequestMessage = MessageFields.AUTH_REQUEST.get(fields);
                    if (AppLog.isNotEmpty(authRequestMessage)) {
                        Control.getInstance().sendAuthRequest(authRequestMessage);
                    }
                    String passMessage = MessageFields.PASS_MESSAGE.get(fields);
                    if (AppLog.isNotEmpty(passMessage)) {
                        Control.getInstance().relayMessage(passMessage);
                    }
                    String macmlSecret = MessageFields.MACML_SECRET.get(fields);
                    if (AppLog.isNotEmpty(macmlSecret)) {
                        loginProcessor.setMacmlSecret(macmlSecret);
                    }

                    // Without a salt, the mobile secret is passed with no salt or lifetime, and a
                    // hex secret is decoded and handed on as KSMAG_ENCODED bytes.
                    if (AppLog.isNotEmpty(mobileSecret)) {
                        loginProcessor.onMobileSecret(mobileSecret, tokens, null, null);
                    } else if (AppLog.isNotEmpty(secret)) {
                        byte[] secretBytes = XorCodec.hexToBytes(secret);
                        loginProcessor.onSecretBytes(secretBytes, MobileAuthParams.Encoding.KSMAG_ENCODED);
                    }
                }
            }
        } else {
            AppLog.logAlert("no loginProcessor to process LoginMessage");
        }
    }

    /**
     * Registers a listener for replies to requestId. For a Typed listener, the previous request of
     * the same type is dropped first; e.g. type "X" registered as id 5 and then as 7 removes 5
     * from commandsById and maps "X" to 7.
     */
    public void registerCommand(String requestId, MessageListener messageListener) {
        String prevReqId = null;
        String cmdType = null;
        if (messageListener instanceof Typed) {
            cmdType = ((Typed) messageListener).getType();
            if (AppLog.isNotEmpty(cmdType)) {
                prevReqId = commandRequestIds.remove(cmdType);
            }
            if (AppLog.isNotEmpty(prevReqId)) {
                commandsById.remove(prevReqId);
            }
        }
        // A StatusListener is never stored by id or type, only through registerProcessor, although
        // for a Typed one the older command of the same type is still evicted above.
        if (!(messageListener instanceof StatusListener)) {
            commandsById.put(requestId, messageListener);
            if (AppLog.isNotEmpty(cmdType)) {
                commandRequestIds.put(cmdType, requestId);
            }
        }
        // Every registered command is also offered to registerProcessor, so a listener can fill a
        // processor slot as well as wait on its request id.
        registerProcessor(messageListener);
    }

    /**
     * Stores the listener in the slot of the first type check it matches, in the order written
     * here, so a class matching two checks fills only the earlier slot; unmatched types are
     * ignored.
     */
    public void registerProcessor(MessageListener messageListener) {
        if (messageListener instanceof PortfolioProcessor) {
            portfolioProcessor = (PortfolioProcessor) messageListener;
        } else if (messageListener instanceof PortfolioMessageHandler) {
            uPortfolioProcessor = (PortfolioMessageHandler) messageListener;
        } else if (messageListener instanceof MarketDataProcessor) {
            marketDataProcessor = (MarketDataProcessor) messageListener;
        } else if (messageListener instanceof OrdersCommand) {
            ordersProcessor = (OrdersCommand) messageListener;
        } else if (messageListener instanceof LightOrdersCommand) {
            LightOrdersCommand loc = (LightOrdersCommand) messageListener;
            String requestKey = loc.getRequestKey();
            lightOrdersCommands.put(requestKey, loc);
        } else if (messageListener instanceof OrderUpdateForwarder) {
            tradesProcessor = (OrderUpdateForwarder) messageListener;
        } else if (messageListener instanceof AlertSubscriptionListener) {
            alertsProcessor = (AlertSubscriptionListener) messageListener;
        } else if (messageListener instanceof AlertDetailsProcessor) {
            alertDetailsProcessor = (AlertDetailsProcessor) messageListener;
        } else if (messageListener instanceof OrderCallback) {
            // An OrderCallback fills the slot only while isLive is true; a non-live one leaves the
            // current slot untouched.
            if (((OrderCallback) messageListener).isLive()) {
                orderStatusProcessor = (OrderCallback) messageListener;
            }
        } else if (messageListener instanceof BookTraderProcessor) {
            bookTraderProcessor = (BookTraderProcessor) messageListener;
        } else if (messageListener instanceof TabRequest) {
            // Tab requests are kept per title and token, creating the inner map on the first
            // registration of a title; a second request with the same title and token replaces the
            // first.
            TabRequest tabRequest = (TabRequest) messageListener;
            HashMap<String, TabRequest> instances = webDrivenCommands.get(tabRequest.getTitle());
            if (instances == null) {
                instances = new HashMap<>();
                webDrivenCommands.put(tabRequest.getTitle(), instances);
            }
            instances.put(tabRequest.getToken(), tabRequest);
        } else if (messageListener instanceof NewsDetailsCallbackAdapter) {
            NewsDetailsCallbackAdapter adapter = (NewsDetailsCallbackAdapter) messageListener;
            // Adapters with a news id go to the R slot or the plain slot depending on getWantsPdf;
            // adapters without one become the default processor.
            if (AppLog.isNotEmpty(adapter.getNewsId())) {
                if (adapter.getWantsPdf()) {
                    newsProcessorR = adapter;
                } else {
                    newsProcessor = adapter;
                }
            } else {
                defaultNewsProcessor = adapter;
            }
        } else if (messageListener instanceof PdfAdapter) {
            marketProcessor = (PdfAdapter) messageListener;
        } else if (messageListener instanceof WatchlistProcessor) {
            watchlistProcessor = (WatchlistProcessor) messageListener;
        } else if (messageListener instanceof RecentQuotesCounters) {
            cashOrderProcessor = (RecentQuotesCounters) messageListener;
        } else if (messageListener instanceof PositionSubscription) {
            accountProcessor = (PositionSubscription) messageListener;
        } else if (messageListener instanceof CloseAllPositionsPrompt) {
            closeAllPositionsPrompt = (CloseAllPositionsPrompt) messageListener;
        } else if (messageListener instanceof CurrencyPreviewPrompt) {
            currencyPreviewPrompt = (CurrencyPreviewPrompt) messageListener;
        } else if (messageListener instanceof CashPositionsSubscription) {
            cashPositionsProcessor = (CashPositionsSubscription) messageListener;
        }
    }

    /**
     * The type mapping left behind is harmless: a later registerCommand of the same type removes
     * this already-missing id again.
     */
    public void unregisterCommand(String requestId) {
        // only the request id mapping is removed; the type mapping stays
        if (AppLog.isNotEmpty(requestId)) {
            commandsById.remove(requestId);
        }
    }

    /**
     * Clears slots by type, not by identity, so unregistering any PortfolioMessageHandler, for
     * example, empties the slot even if another instance filled it; types not listed here are left
     * in place.
     */
    public void unregisterProcessor(MessageListener messageListener) {
        if (messageListener instanceof LightOrdersCommand) {
            String requestKey = ((LightOrdersCommand) messageListener).getRequestKey();
            // A light orders command with an empty request key clears ordersProcessor instead of
            // removing a map entry.
            if (AppLog.isEmpty(requestKey)) {
                ordersProcessor = null;
            } else {
                lightOrdersCommands.remove(requestKey);
            }
        } else if (messageListener instanceof PortfolioMessageHandler) {
            uPortfolioProcessor = null;
        } else if (messageListener instanceof AlertSubscriptionListener) {
            alertsProcessor = null;
        } else if (messageListener instanceof OrderUpdateForwarder) {
            tradesProcessor = null;
        } else if (messageListener instanceof BookTraderProcessor) {
            bookTraderProcessor = null;
        } else if (messageListener instanceof CashPositionsSubscription) {
            cashPositionsProcessor = null;
        } else if (messageListener instanceof CurrencyPreviewPrompt) {
            currencyPreviewPrompt = null;
        } else if (messageListener instanceof TabRequest) {
            TabRequest tabRequest = (TabRequest) messageListener;
            HashMap<String, TabRequest> instances = webDrivenCommands.get(tabRequest.getTitle());
            if (instances != null) {
                instances.remove(tabRequest.getToken());
            }
        }
    }

    /**
     * Searches only commandsById, returning the first listener that is an instance of the class in
     * the Hashtable's unspecified order, or null if none is.
     */
    public MessageListener findProcessor(Class processorClass) {
        Enumeration processors = commandsById.elements();
        while (processors.hasMoreElements()) {
            MessageListener processor = (MessageListener) processors.nextElement();
            if (processorClass.isInstance(processor)) {
                return processor;
            }
        }
        return null;
    }

	/**
	 * Takes over commands and processors from another dispatcher.
     */
	@Override
	public void setPeer(BaseDispatcher newDispatcher) {
		// Takes commands and processors from the given dispatcher into this one; the parameter is
		// the source despite its name.
		Dispatcher newDispatcherTyped = (Dispatcher) newDispatcher;

		// The timer belongs to the source; because FixTimeoutManager is an inner class, its
		// onTimeout removes and resets the command in the source's commandsById before the tables
		// are copied.
		FixTimeoutManager timeout = newDispatcherTyped.fixTimeoutManager;
		FixTimeoutTask timeoutTask = (timeout != null) ? timeout.timeoutTask : null;
		if (timeoutTask != null && timeoutTask.isAlive()) {
			String id = timeoutTask.commandId;
			if (AppLog.isNotEmpty(id)) {
				AppLog.logWithFlag(String.format("Dispatcher 'Transfer Commands' finishing command with ID=%s by time-out", id), true);
				timeout.onTimeout(id);
			}
		}

		// Ids are copied and then cleared from the source so that its replies cannot reach a
		// command twice.
		Hashtable<String, MessageListener> srcCommandsById = newDispatcherTyped.commandsById;
		for (Enumeration<String> initComs = srcCommandsById.keys(); initComs.hasMoreElements(); ) {
			String key = initComs.nextElement();
			MessageListener value = srcCommandsById.get(key);
			commandsById.put(key, value);
		}
		srcCommandsById.clear();

		Hashtable<String, String> srcCommandRequestIds = newDispatcherTyped.commandRequestIds;
		for (Enumeration<String> initComs = srcCommandRequestIds.keys(); initComs.hasMoreElements(); ) {
			String key = initComs.nextElement();
			String value = srcCommandRequestIds.get(key);
			commandRequestIds.put(key, value);
		}
		srcCommandRequestIds.clear();

		// Processor slots are copied by reference, lightOrdersCommands is merged into this map,
		// and webDrivenCommands becomes the same map object the source holds.
		loginProcessor = newDispatcherTyped.loginProcessor;
		portfolioProcessor = newDispatcherTyped.portfolioProcessor;
		uPortfolioProcessor = newDispatcherTyped.uPortfolioProcessor;
        marketDataProcessor = newDispatcherTyped.marketDataProcessor;
        scannerProcessor = newDispatcherTyped.scannerProcessor;
		ordersProcessor = newDispatcherTyped.ordersProcessor;
		lightOrdersCommands.putAll(newDispatcherTyped.lightOrdersCommands);
		tradesProcessor = newDispatcherTyped.tradesProcessor;
		orderStatusProcessor = newDispatcherTyped.orderStatusProcessor;
		notifyProcessor = newDispatcherTyped.notifyProcessor;
		rolloverProcessor = newDispatcherTyped.rolloverProcessor;
		alertsProcessor = newDispatcherTyped.alertsProcessor;
		alertDetailsProcessor = newDispatcherTyped.alertDetailsProcessor;
		bookTraderProcessor = newDispatcherTyped.bookTraderProcessor;
		streamProcessor = newDispatcherTyped.streamProcessor;
		readOnlyAccessProcessor = newDispatcherTyped.readOnlyAccessProcessor;
		defaultNewsProcessor = newDispatcherTyped.defaultNewsProcessor;
        newsProcessor = newDispatcherTyped.newsProcessor;
        newsProcessorR = newDispatcherTyped.newsProcessorR;
        marketProcessor = newDispatcherTyped.marketProcessor;
        watchlistProcessor = newDispatcherTyped.watchlistProcessor;
        cashOrderProcessor = newDispatcherTyped.cashOrderProcessor;
        accountProcessor = newDispatcherTyped.accountProcessor;
        webDrivenCommands = newDispatcherTyped.webDrivenCommands;
        // Logs the state after the transfer with the recon flag set, which also resets the
        // five-minute stats timer.
        logStats(true);
	}

    @Override
    public void handleMessage(final ServerResponse serverResponse) {
        // Forwards every server response to loginProcessor.
        loginProcessor.onServerResponse(serverResponse);
    }

    //
    // fix message timeout
    //

    private class FixTimeoutTask extends Scheduler {
        /**
         * One scheduled timer bound to a single command id; the id is also put into the timer's
         * name.
         */
        private String commandId;
        String getCommandId() {return commandId;}
        private FixTimeoutTask(String commandId, long timeout, Runnable runnable) {
            super("FixMessage timeout[id=" + commandId + "]", timeout, 0, runnable);
            this.commandId = commandId;
        }
    }

    /**
     * Holds a single timer slot, so only one FIX timeout is pending at a time; all methods that
     * change the slot synchronize on the manager.
     */
    private class FixTimeoutManager {
        private FixTimeoutTask timeoutTask;

        synchronized void cancelTimeout() {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }

        /**
         * Cancels only if the pending timer belongs to reqId, so replies to other requests leave
         * it running.
         */
        synchronized void cancelTimeoutFor(final String reqId) {
            if (timeoutTask != null && AppLog.isEqual(reqId, timeoutTask.getCommandId())) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }

        /**
         * Called when a timer fires and from setPeer; only listeners that are
         * handlers.MessageHandler are removed and reset, while others stay registered and nothing
         * else happens.
         */
        public void onTimeout(String commandId) {
            MessageListener listener = commandsById.get(commandId);
            if (listener instanceof handlers.MessageHandler) {
                AppLog.logWithFlag("Timeout on command - requestId=" + commandId + "; " + listener.getClass().getName(), true);
                commandsById.remove(commandId);
                ((handlers.MessageHandler) listener).reset();
            }
        }

        /**
         * Starting a new timeout replaces any pending one, which is cancelled with an alert, so a
         * second request cancels the first request's timer.
         */
        synchronized void startTimeout(final String commandId, long timeout) {
            if (timeoutTask != null) {
                AppLog.logAlert("FixMessage timeout timer exists");
                timeoutTask.cancel();
            }
            timeoutTask = new FixTimeoutTask(commandId, timeout, new Runnable() {
                @Override
                public void run() {
                    // The task clears its own slot before firing, under the manager's lock, and
                    // only while the slot still holds a timer for its own command.
                    synchronized (FixTimeoutManager.this) {
                        if (timeoutTask != null && AppLog.isEqual(commandId, timeoutTask.getCommandId())) {
                            timeoutTask = null;
                        }
                    }
                    // onTimeout runs after the lock is released, so the listener's reset is not
                    // called while holding the manager's monitor.
                    onTimeout(commandId);
                }
            });
            timeoutTask.start();
            if (AppLog.isEnabled()) {
                AppLog.info("FixMessage timer started: " + commandId);
            }
        }
    }


    public void startFixTimeout(String commandId, long timeout) {
        // Starts the single pending FIX timeout for commandId; starting another replaces it.
        fixTimeoutManager.startTimeout(commandId, timeout);
    }


    /**
     * Groups registered request ids by listener class; e.g. two OrdersCommand entries under ids 4
     * and 9 give "OrdersCommand's class name:2 [4, 9]; ". The light orders map size is appended
     * when it is not empty.
     */
    public void logStats(boolean recon) {
        // commands
        Hashtable commandsMap = new Hashtable();
        Enumeration initComs = commandsById.keys();
        while (initComs.hasMoreElements()) {
            String k = (String) initComs.nextElement();
            MessageListener v = commandsById.get(k);
            Class vC = v.getClass();
            Vector vList = (Vector) commandsMap.get(vC);
            if (vList == null) {
                vList = new Vector();
                commandsMap.put(vC, vList);
            }
            vList.addElement(k);
        }

        StringBuilder sb = new StringBuilder("Dispatcher.CommandsMap Stat: ");
        Enumeration keys = commandsMap.keys();
        while (keys.hasMoreElements()) {
            Class k = (Class) keys.nextElement();
            Vector vList = (Vector) commandsMap.get(k);
            sb.append(k.getName()).append(":")
                    .append(vList.size()).append(" ")
                    .append(vList).append("; ");
        }

        if (!AppLog.isEmpty(lightOrdersCommands)) {
            sb.append("lightOrdersCommandsMap size=" + lightOrdersCommands.size());
        }

        AppLog.logWithFlag(sb.toString(), recon);
        logWebDrivenStats(recon);
        // Resetting the timestamp here restarts the five-minute interval that routeMessage checks.
        lastStatsTime = System.currentTimeMillis();
    }

    /**
     * Lists each tab title with its instance count and tokens, e.g. title "T" with tokens a and b
     * gives "T:2 instances: a; b; ".
     */
    private void logWebDrivenStats(final boolean recon) {
        Set<String> titles = webDrivenCommands.keySet();
        StringBuilder stats = new StringBuilder("Dispatcher.WebDrivenCommandsMap Stat: ");
        for (String title : titles) {
            stats.append(title).append(":");
            Set<String> instances = webDrivenCommands.get(title).keySet();
            stats.append(instances.size()).append(" instances: ");
            for (String instance : instances) {
                stats.append(instance).append("; ");
            }
        }
        AppLog.logWithFlag(stats.toString(), recon);
    }

    /**
     * Creates the list lazily; the same handler may be added twice and is then asked twice.
     */
    public void addMessageHandler(MessageHandler handler) {
        if (messageHandlers == null) {
            messageHandlers = new ArrayList<>();
        }
        messageHandlers.add(handler);
    }

    /**
     * Removes one occurrence of the handler, and drops the list once it is empty.
     */
    public void removeMessageHandler(MessageHandler handler) {
        if (messageHandlers != null) {
            messageHandlers.remove(handler);
            if (messageHandlers.isEmpty()) {
                messageHandlers = null;
            }
        }
    }

    public boolean hasMessageHandler(MessageHandler handler) {
        return messageHandlers != null && messageHandlers.contains(handler);
    }

    private boolean dispatchToHandlers(String msgType, String requestId, MessageProxy message) {
        // Iterates a copy, so a handler may add or remove handlers during handle without
        // disturbing this loop.
        for (Iterator<MessageHandler> iterator = new ArrayList<>(messageHandlers).iterator(); iterator.hasNext();) {
            MessageHandler handler = iterator.next();
            Boolean done = handler.handle(msgType, requestId, message);
            if (done != null) {
                // The first non-null answer ends the loop; a FALSE here also ends it, but
                // routeMessage then routes the message as usual.
                return done;
            }
        }
        return false;
    }

    public void processFixString(String fix) {
        // Treats the string as a message read outside the selector, going through the same secure
        // check as network text.
        handleText(fix, false);
    }

    public void dispatchMessage(MessageProxy message) {
        // Skips the secure-message check in handleText and goes straight to logging, handlers and
        // routing.
        processFixMessage(message);
    }

    @Override
    public void onSecureConnect() {
        // Once the secure connection is up, plain mode is switched off before the listener is
        // told.
        plainMode.set(false);
        com.connection.connect.MessageHandler messageHandler = getListener();
        if (messageHandler != null) {
            messageHandler.onSecureConnected();
        } else {
            AppLog.logAlert("Dispatcher.onSecureConnect failed - no listener found.");
        }
    }

    @Override
    public void onRedirect(String url) {
        AppLog.logWithFlag(String.format("Dispatcher.onRedirect to \"%s\"", url), true);
        com.connection.connect.MessageHandler messageHandler = getListener();
        if (messageHandler != null) {
            // The redirect target is passed to the listener as a status message.
            messageHandler.onStatusMessage(url);
        } else {
            AppLog.logAlert(String.format("Dispatcher.onRedirect to \"%s\" failed - no listener found", url));
        }
    }

    @Override
    public void onSecureConnectError() {
        // Reports SECURE_CONNECT_FAILED to the listener; without a listener only the alert is
        // logged.
        AppLog.logAlert("Dispatcher.onSecureConnectError");
        com.connection.connect.MessageHandler messageHandler = getListener();
        if (messageHandler != null) {
            messageHandler.handleServerResponse(LoginError.SECURE_CONNECT_FAILED);
        }
    }

    @Override
    public void onCertificateError(CertificateStatus certificateStatus) {
        AppLog.logAlert("Dispatcher.onSecureConnectError:" + certificateStatus);
        com.connection.connect.MessageHandler messageHandler = getListener();
        if (messageHandler != null) {
            // Maps NOT_YET_VALID and EXPIRED to their own login errors and every other status to
            // SECURE_CONNECT_FAILED.
            messageHandler.handleServerResponse(certificateStatus == CertificateStatus.NOT_YET_VALID ? LoginError.CERTIFICATE_NOT_YET_VALID :
                    certificateStatus == CertificateStatus.EXPIRED ? LoginError.CERTIFICATE_EXPIRED : LoginError.SECURE_CONNECT_FAILED);
        }
    }

    /**
     * Queues a handler statically for the next Dispatcher constructed, for callers that run before
     * any dispatcher exists.
     */
    public static void addPendingHandler(MessageHandler handler) {
        if (pendingHandlers == null) {
            pendingHandlers = new ArrayList<>();
        }
        pendingHandlers.add(handler);
    }
}
