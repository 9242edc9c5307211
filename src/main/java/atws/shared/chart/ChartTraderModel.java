/*
 * Keeps the horizontal lines drawn over a price chart for trading: lines for live orders, lines
 * for price alerts, and price lines for the order being entered, and routes touch gestures to
 * them. syncWithOrdersModel3 and onAlertsUpdate reconcile order and alert lines with incoming
 * snapshots, and onOeChange rebuilds the price lines from the order-entry data holder.
 * onTouchEvent sends down, pointer-up, move, up and cancel events to handlers that focus, press
 * and drag lines. m_lines is guarded by synchronizing on itself, and touch handling works on a
 * copy of the visible lines. Changes reach registered listeners through dispatchChange, where a
 * null line and null event mean a plain redraw.
 */
package atws.shared.chart;

import android.graphics.PointF;
import android.view.MotionEvent;

import account.Account;
import alerts2.AlertRecord;
import alerts2.AlertService;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import chart.ChartLine;
import app.control.ContractRecord;
import app.control.Control;
import app.control.MessageType;
import app.control.PriceRule;
import app.core.AppLog;
import app.core.ObjectList;
import app.core.SimulationToggle;
import messages.fields.MessageFields;
import app.order.ContractSummary;
import app.order.OrderRulesResponse;
import app.order.OrderStatuses;
import app.order.OrderType2;
import app.order.StatusListener;
import app.prompt.SecType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChartTraderModel {
    /**
     * Maps each order type that can be drawn to the prices it shows, in order; the first entry is
     * the dominant price, which onOeChange draws thick, focuses by default and guesses without a
     * side offset.
     */
    private static final Map<OrderType2, List<PriceType>> linePriceTypesByOrderType = new HashMap<>();

    /**
     * Set from outside to turn on the verbose logging that isDebug() also enables whenever a
     * simulator is present.
     */
    public static boolean debug = false;

    private final ChartView.ChartMode m_chartMode;
    private final List<ChartTraderLine> m_lines = new ArrayList<ChartTraderLine>();
    /**
     * May be replaced by setVisibleLines with the caller's own list; copyVisibleLines falls back
     * to m_lines when it is null, and removals here also change that caller's list.
     */
    private List<ChartTraderLine> m_visibleLines = new ArrayList<ChartTraderLine>();

    /**
     * Copy-on-write lets listeners add or remove themselves while dispatchChange is iterating,
     * without a ConcurrentModificationException.
     */
    private List<ChartTraderListener> m_listeners = new CopyOnWriteArrayList<ChartTraderListener>();
    /**
     * Divisor that turns the y scaler's source min and max into prices in guessPriceFromChart; it
     * is also handed to the drag methods of a line.
     */
    private long m_priceScale;
    /**
     * Replaced, not mutated, whenever a new price rule or order rules arrive; each new
     * PriceFormatter is given the previous one.
     */
    private PriceFormatter m_priceRule = new PriceFormatter(PriceRule.createDefault(), null);
    private ChartLine m_yScaler;
    /**
     * True only while notifyListeners runs, so that a listener calling back into onOeChange does
     * not rebuild the price lines in the middle of a gesture.
     */
    private boolean m_notifyingListeners;
    /**
     * Set on down when the touched line is movable and cleared on up or cancel; while set,
     * onOeChange re-adds this same object instead of creating a new line of its price type.
     */
    private ChartTraderLine m_draggingLine;
    private ChartTraderLine m_pressedLine;
    private final AlertService m_alertModel;
    private StatusListener m_alertListener;
    /**
     * Once onOeChange receives an edited order id it is stored here; its order lines are then
     * dropped and syncWithOrdersModel3 skips that order.
     */
    private Long m_editedOrderId;
    /**
     * Compared in onOeChange to detect an order type change, which moves focus back to the
     * dominant price line.
     */
    private OrderType2 m_lastOrderTypeToken;
    private boolean m_showLiveOrders;
    private ContractRecord m_quote;
    private OrderEntryDataHolder m_dataHolder;
    /**
     * When true, an auto limit line with UNKNOWN side is kept on the chart and order lines are
     * faded and locked.
     */
    private boolean m_priceLineEnabled = false;
    /**
     * The whole alert text must match: a token of word characters or dots, an optional space, > or
     * <, then =, an optional space, and a number captured as group 1, so "ABC >= 101.5" matches
     * with group 1 being 101.5.
     */
    private final Pattern m_alertPricePattern = Pattern.compile("[\\w\\.]+\\s?[\\>\\<]=\\s?(\\d+.?\\d*)");

    /**
     * Receives the line and the motion event when a gesture on a line completes, and null for both
     * on plain redraws and on cancel.
     */
    public static interface ChartTraderListener {
        public void onLineChanged(ChartTraderLine _focusedLine, MotionEvent _event);
    }

    static {
        linePriceTypesByOrderType.put(OrderType2.LIMIT, Arrays.asList(PriceType.limit));
        linePriceTypesByOrderType.put(OrderType2.STOP, Arrays.asList(PriceType.stop));
        // For two-price order types the first listed price is dominant, so a stop limit order
        // draws its stop line thick and focuses it first.
        linePriceTypesByOrderType.put(OrderType2.STOP_LIMIT, Arrays.asList(PriceType.stop, PriceType.limit));
        linePriceTypesByOrderType.put(OrderType2.MIT, Arrays.asList(PriceType.trigger));
        linePriceTypesByOrderType.put(OrderType2.LIT, Arrays.asList(PriceType.trigger, PriceType.limit));
        linePriceTypesByOrderType.put(OrderType2.TRAILING_STOP, Arrays.asList(PriceType.stop));

        // These types draw only one line: relative and limit-on-close use the limit price,
        // midprice uses the price cap.
        linePriceTypesByOrderType.put(OrderType2.RELATIVE, Arrays.asList(PriceType.limit));
        linePriceTypesByOrderType.put(OrderType2.LIMIT_ON_CLOSE, Arrays.asList(PriceType.limit));
        linePriceTypesByOrderType.put(OrderType2.MIDPRICE, Arrays.asList(PriceType.priceCap));
    }

    /**
     * The alert service comes from the Control singleton and is later read by onAlertsUpdate for
     * each alert id.
     */
    public ChartTraderModel(ChartView.ChartMode chartMode) {
        m_chartMode = chartMode;
        m_alertModel = Control.getInstance().newAccountTracker();
    }

    public long getPriceScale() {
        return m_priceScale;
    }

    public List<ChartTraderLine> getVisibleLines() {
        return m_visibleLines;
    }

    public PriceFormatter getPriceRule() {
        return m_priceRule;
    }

    public Long getEditedOrderId() {
        return m_editedOrderId;
    }

    public ChartView.ChartMode getChartMode() {
        return m_chartMode;
    }

    public void setQuote(ContractRecord quote) {
        m_quote = quote;
    }

    public void setPriceScale(long priceScale) {
        m_priceScale = priceScale;
    }

    /**
     * Stores the list reference itself, so syncWithOrdersModel3 and removeLine remove lines from
     * the caller's list too.
     */
    public void setVisibleLines(List<ChartTraderLine> lines) {
        m_visibleLines = lines;
    }

    public void setShowLiveOrders(boolean showLiveOrders) {
        m_showLiveOrders = showLiveOrders;
    }

    public static boolean supportsOrderType(OrderType2 orderTypeToken) {
        return linePriceTypesByOrderType.containsKey(orderTypeToken);
    }

    /**
     * Returns null for an order type that is not in the map; onOeChange and getLineLabels test for
     * that.
     */
    public static List<PriceType> getLinePriceTypes(OrderType2 orderTypeToken) {
        return linePriceTypesByOrderType.get(orderTypeToken);
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads change
     * m_lines.
     */
    public List<ChartTraderLine> getLines() {
        synchronized (m_lines) {
            return new ArrayList<ChartTraderLine>(m_lines);
        }
    }

    private List<ChartTraderLine> copyVisibleLines() {
        synchronized (m_lines) {
            return new ArrayList<ChartTraderLine>(m_visibleLines != null ? m_visibleLines : m_lines);
        }
    }

    public void syncWithOrdersModel3(List _ordersSnapshot, PriceRule priceRule) {
        if (priceRule != null) {
            m_priceRule = new PriceFormatter(priceRule, m_priceRule);
        }

        int lineCount = m_lines.size();
        int orderCount = _ordersSnapshot.size();
        // With no lines and no orders there is nothing to reconcile, and listeners are not told.
        if (lineCount == 0 && orderCount == 0) {
            return;
        }
        // Working on a copy keeps the caller's snapshot intact while matched rows are removed
        // below.
        List ordersSnapshot = new ArrayList(_ordersSnapshot);

        boolean isDebug = isDebug();
        if (isDebug) {
            AppLog.warn("syncWithOrdersModel() showLiveOrder=" + m_showLiveOrders + "; lines.num=" + lineCount + "; orders.num=" + orderCount);
        }
        // Hiding live orders empties the working snapshot, so the first pass removes every order
        // line and the second pass adds none.
        if (!m_showLiveOrders) {
            ordersSnapshot.clear();
            m_visibleLines.clear();
        }

        synchronized (m_lines) {
            for (ListIterator<ChartTraderLine> snapIterator = m_lines.listIterator(); snapIterator.hasNext(); ) {
                final ChartTraderLine line = snapIterator.next();

                if (line.getType() == LineType.order) {
                    Long lineOrderId = line.getOrderId();
                    boolean found = false;
                    for (int i = 0, n = ordersSnapshot.size(); i < n; ++i) {
                        final LiveOrderRow _orderRow = (LiveOrderRow) ordersSnapshot.get(i);
                        final ContractSummary contract = _orderRow.getData();
                        if (lineOrderId.equals(contract.getId())) {
                            String orderStatus = contract.getDisplayCode();
                            // Removing inside the index loop is fine because the loop breaks right
                            // after; the removal keeps the second pass from creating a duplicate
                            // line for this order.
                            ordersSnapshot.remove(i);
                            found = true;
                            if (isDisplayableStatus(orderStatus)) {
                                line.syncWithOrder(contract, m_priceRule);
                                if (isDebug) {
                                    AppLog.warn(" updated existing ChartTraderLine: " + line);
                                }
                            } else {
                                // A matched order whose status is no longer displayable counts as
                                // not found, so its line is removed below, and its row is already
                                // gone from the snapshot.
                                found = false;
                            }
                            break;
                        }
                    }
                    if (!found) {
                        if (isDebug) {
                            AppLog.warn(" existing line does not correspond to any displayable order - removing line: " + line);
                        }
                        snapIterator.remove();
                        m_visibleLines.remove(line);
                    }

                }
            }


            for (int index = 0, count = ordersSnapshot.size(); index < count; ++index) {
                LiveOrderRow _orderRow = (LiveOrderRow) ordersSnapshot.get(index);
                ContractSummary contract = _orderRow.getData();
                Long orderId = contract.getId();
                // The order being edited is shown by the price lines from onOeChange instead of an
                // order line.
                if (AppLog.isSameId(orderId, m_editedOrderId)) {
                    if (isDebug) {
                        AppLog.warn("   exclude currently edited order: orderId=" + orderId);
                    }
                    continue;
                }
                String orderStatus = contract.getDisplayCode();
                String orderType = contract.getSettlementCode();
                OrderType2 orderTypeToken = OrderType2.fromApiName(orderType);

                if (isDebug) {
                    AppLog.warn("  orderType=" + orderType + "; orderTypeToken: " + orderTypeToken + "; orderStatus=" + orderStatus);
                }
                if (orderTypeToken == null || !supportsOrderType(orderTypeToken) || !isDisplayableStatus(orderStatus)) {
                    continue;
                }

                ChartTraderLine line = new ChartTraderLine(LineType.order, orderId);
                // Order lines can be touched and dragged only in chart-trader mode; they are faded
                // in price-select mode and while the auto price line is on.
                line.setTouchable(m_chartMode == ChartView.ChartMode.chartTrader);
                line.setMovable(m_chartMode == ChartView.ChartMode.chartTrader);
                line.setFaded(m_chartMode == ChartView.ChartMode.priceSelect || (m_chartMode == ChartView.ChartMode.chartTrader && m_priceLineEnabled));

                // syncWithOrder reports whether the line could be filled from the order; only then
                // is it kept.
                if (line.syncWithOrder(contract, m_priceRule)) {
                    m_lines.add(line);
                    if (isDebug) {
                        AppLog.warn(" added new ChartTraderLine: " + line);
                    }
                } else if (isDebug) {
                    AppLog.warn(" ignored ChartTraderLine for order: " + _orderRow);
                }
            }
        }
        // Fires even when neither pass changed anything.
        fireChanged();
    }

    /**
     * Displayable means the status is active and also not inactive according to OrderStatuses.
     */
    private boolean isDisplayableStatus(String orderStatus) {
        return OrderStatuses.isActiveStatus(orderStatus) && !OrderStatuses.isInactive(orderStatus);
    }

    /**
     * Reconciles alert lines with a list of alert ids. A snapshot first drops every alert line, so
     * only the listed ids survive. For each id the matching alert line is searched, then the alert
     * record decides: no record removes the line, text matching m_alertPricePattern creates or
     * reloads the line, and other text removes it. This method does not notify listeners;
     * AlertListener does that after calling it.
     */
    public void onAlertsUpdate(ObjectList orderIds, boolean isSnapshot) {
        if (isDebug()) {
            AppLog.warn("onAlertsUpdate isSnapshot=" + isSnapshot + "; orderIds=" + orderIds);
        }
        synchronized (m_lines) {
            if (isSnapshot) {
                for (ListIterator<ChartTraderLine> it = m_lines.listIterator(); it.hasNext(); ) {
                    final ChartTraderLine line = it.next();
                    if (line.getType() == LineType.alert) {
                        it.remove();
                    }
                }
            }
            for (int a = 0, ac = orderIds.size(); a < ac; ++a) {
                Long _orderId = (Long) orderIds.get(a);
                ChartTraderLine _alertLine = null;
                // the iterator stays on the found line (or at the end) for the removal or insertion below
                ListIterator<ChartTraderLine> it = m_lines.listIterator();
                while (it.hasNext()) {
                    ChartTraderLine line = it.next();
                    if (line.getType() == LineType.alert && _orderId.equals(line.getOrderId())) {
                        _alertLine = line;
                        break;
                    }
                }
                // After the search the iterator's last returned element is the found line, so
                // it.remove() drops exactly that line; when nothing was found the iterator sits at
                // the end.
                final AlertRecord alert = (AlertRecord) m_alertModel.getAlertRecord(_orderId);
                if (alert == null) {
                    if (_alertLine != null) {
                        it.remove();
                    }
                } else {
                    String alertText = alert.getText();
                    Matcher alertMatcher = m_alertPricePattern.matcher(alertText);
                    if (alertMatcher.matches()) {
                        if (_alertLine == null) {
                            _alertLine = new ChartTraderLine(LineType.alert, _orderId);
                            _alertLine.loadFromMatcher(alert, alertMatcher);
                            // The iterator is exhausted when no line was found, so the new alert
                            // line is appended at the end of m_lines.
                            it.add(_alertLine);
                        } else {
                            _alertLine.loadFromMatcher(alert, alertMatcher);
                        }
                    } else if (_alertLine != null) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Price lines get ids -1, -2 and so on from this counter, shared by every instance, so price
     * line ids do not repeat within the process.
     */
    private static long s_nextPriceLineId = -1;

    /**
     * Builds a price line and appends it to m_lines, which puts it on top and makes hitTestLine
     * find it first. isThick marks the dominant price and dimmed marks a guessed price in
     * onOeChange; the auto line is added thick and not dimmed.
     */
    private ChartTraderLine addPriceLine(final MessageType side, final PriceType priceType, Double price, boolean isThick, boolean dimmed) {
        ChartTraderLine line = new ChartTraderLine(LineType.price, s_nextPriceLineId);
        s_nextPriceLineId--;
        line.setPriceAndText(price, m_priceRule);
        line.setPriceType(priceType);
        line.setPriceType(priceType);
        line.setSide(side);
        line.setThick(isThick);
        line.setDimmed(dimmed);

        synchronized (m_lines) {
            m_lines.add(line);
        }
        return line;
    }

    /**
     * Removes every price line, including the auto line with UNKNOWN side, while order and alert
     * lines stay.
     */
    private void removePriceLines() {
        synchronized (m_lines) {
            for (ListIterator<ChartTraderLine> it = m_lines.listIterator(); it.hasNext(); ) {
                final ChartTraderLine line = it.next();
                if (line.getType() == LineType.price) {
                    it.remove();
                }
            }
        }
    }

    // ========================================= two finger scroll start ===========================================
    private int m_activePointerId = -1; // The pointerId primary  (e.g., first finger down - last finger up)

    /**
     * Routes one motion event to the handlers, giving each a copy of the visible lines and the
     * line that is focused in that copy. Returns true when the event was used. Move and up need a
     * down point and return false without one; cancel resets the gesture through cancelTouch and
     * returns false.
     */
    boolean onTouchEvent(MotionEvent _ev, final PointF _downPoint) {
        int x = (int) _ev.getX();
        int y = (int) _ev.getY();

        if (isDebug()) {
            AppLog.warn("onTouchChartTrader x=" + x + "; y=" + y + "; downPoint=" + _downPoint + "; event=" + _ev);
        }

        List<ChartTraderLine> lines = copyVisibleLines();
        ChartTraderLine currentFocusedLine = findFocusedLine(lines);
        if (isDebug()) {
            AppLog.warn(" currentFocusedLine=" + currentFocusedLine);
        }

        int action = _ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                return processDown2(_ev, currentFocusedLine, lines);
            }
            case MotionEvent.ACTION_POINTER_UP: {
                return processPointerUp2(_ev);
            }

            case MotionEvent.ACTION_MOVE: {
                if (_downPoint != null) {
                    return processMove2(_ev, _downPoint, currentFocusedLine, lines);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (action == MotionEvent.ACTION_CANCEL) {
                    cancelTouch(currentFocusedLine);
                } else if (_downPoint != null) {
                    return processUp2(_ev, _downPoint, currentFocusedLine, lines);
                }
            }
        }
        return false;
    }

    /**
     * When the active finger lifts while another stays down, the other pointer becomes active so
     * move and up keep reading a finger that is still on screen. Example: with pointers at indexes
     * 0 and 1 and index 0 active, lifting it makes the pointer at index 1 active. Always returns
     * true.
     */
    private boolean processPointerUp2(MotionEvent _ev) { // ACTION_POINTER_UP: touch up
        boolean isDebug = isDebug();

        final int pointerIndex = _ev.getActionIndex();
        final int pointerId = _ev.getPointerId(pointerIndex);

        if (isDebug) {
            AppLog.warn(" processPointerUp() pointerIndex=" + pointerIndex + "; pointerId=" + pointerId + "; m_activePointerId=" + m_activePointerId);
        }

        if (pointerId == m_activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            m_activePointerId = _ev.getPointerId(newPointerIndex);

            if (isDebug) {
                AppLog.warn("  our active pointer going up;  newPointerIndex=" + newPointerIndex + "; m_activePointerId=" + m_activePointerId);
            }
        }
        return true;
    }

    /**
     * Decides which line gets focus on a down event and whether the touch starts a drag or a
     * bubble press. Returns true when some line ends up focused, so the caller treats the event as
     * handled.
     */
    private boolean processDown2(final MotionEvent _ev,
                                 final ChartTraderLine _currentFocusedLine,
                                 final List<ChartTraderLine> _lines) {
        boolean isDebug = isDebug();
        // Save the ID of this pointer
        m_activePointerId = _ev.getPointerId(0);
        if (isDebug) {
            AppLog.warn(" processDown() activePointerId=" + m_activePointerId + "; currentFocusedLine=" + _currentFocusedLine);
        }

        final float x = _ev.getX();
        final float y = _ev.getY();
        // If current line is still under finger it is new focused line
        ChartTraderLine newFocusedLine = _currentFocusedLine != null && _currentFocusedLine.isInsideAny(x, y) ? _currentFocusedLine : null;
        if (isDebug) {
            AppLog.warn("  newFocusedLine=" + newFocusedLine);
        }

        if (newFocusedLine == null) { // On Down if there is no _currentFocusedLine hit test line under finger position.
            final ChartTraderLine hitLine = hitTestLine(_lines, x, y);
            if (isDebug) {
                AppLog.warn("  hitLine=" + hitLine);
            }

            // Only touchable lines can take focus; when the hit line overlaps the current focused
            // line, focus stays where it is.
            if (hitLine != null && hitLine.isTouchable()) {
                if (!overlapsLines(_currentFocusedLine, hitLine)) {
                    newFocusedLine = hitLine;
                } else { // the hit line overlaps the current focused line, so the focus stays
                    if (isDebug) {
                        AppLog.warn("   BothPriceLinesAndOverlaps");
                    }
                    newFocusedLine = _currentFocusedLine;
                }
            }
        }

        final boolean focusChanged = _currentFocusedLine != newFocusedLine;
        if (isDebug) {
            AppLog.warn(" newFocusedLine=" + newFocusedLine + ";  focusChanged=" + focusChanged);
        }
        /** Here we check whether a user attempts to move a line or to drag a bubble. If
         * there is a new line to focus from previously selected - this is the first case. All other
         * lines are unfocused. If there is no new line to focus (newFocusedLine==null) then a user attempts to drag a bubble
         * for currentFocusedLine.
         *
         * Another thing to consider - when a new line is touched it should be <b>touched</b> to enable bubbles switching on
         * the <b>Up</b> action. But also we have to make sure that the line is <b>movable</b> before setting it <b>focused</b>.
         */
        boolean updated = false;
        if (focusChanged && newFocusedLine != null) {
            // Every line other than the new focus loses its touched state, and the new line is
            // focused only if it can be moved.
            for (ListIterator<ChartTraderLine> it = _lines.listIterator(); it.hasNext(); ) {
                final ChartTraderLine line = it.next();
                boolean touched = line == newFocusedLine;
                if (!touched && line.getType() == LineType.new_line) {
                    it.remove();
                } else {
                    line.setTouched(touched);
                    final boolean movable = line.isMovable();
                    line.setFocused(touched && movable);
                }
            }
            updated = true;
        }

        if (newFocusedLine != null) {
            // A touch on the line itself marks it pressed and, if movable, starts a drag;
            // otherwise the touch is treated as a bubble touch and only the hover is updated.
            if (newFocusedLine.isInside(x, y)) { // a user has touched line - maybe scrolls it.
                m_pressedLine = newFocusedLine;
                newFocusedLine.setTouched(true);
                if (newFocusedLine.isMovable()) {
                    m_draggingLine = newFocusedLine;
                    updated = true;
                }
            } else { // a user has touched a bubble
                if (newFocusedLine.isInsideAny(x, y)) {
                    m_pressedLine = newFocusedLine;
                    newFocusedLine.setTouched(true);
                }
                // The hover is updated on newFocusedLine, which may differ from
                // _currentFocusedLine and is not null here.
                newFocusedLine.updateBubbleHover(x, y);
                updated = true;
            }
        }

        if (updated) {
            fireChanged();
        }

        // A down that hits no touchable line and has no focused line under the finger returns
        // false.
        return (newFocusedLine != null);
    }

    /**
     * True only when both lines exist and their bounds intersect; a null line never overlaps.
     */
    private boolean overlapsLines(final ChartTraderLine line1, final ChartTraderLine line2) {
        return line1 != null && line2 != null && line1.getBounds().intersect(line2.getBounds());
    }

    /**
     * Handles a move of the active pointer. dy is measured from the down point, not from the
     * previous move, so onDrag always receives the total offset of the gesture. Example: down at y
     * 300 and a move to y 340 give dy 40 on every event at that position.
     */
    private boolean processMove2(final MotionEvent _ev, final PointF _downPoint,
                                 final ChartTraderLine _currentFocusedLine, final List<ChartTraderLine> _lines) {
        final int pointerIndex = _ev.findPointerIndex(m_activePointerId);
        final float x = _ev.getX(pointerIndex);
        final float y = _ev.getY(pointerIndex);
        final float dy = y - _downPoint.y;

        boolean isDebug = isDebug();
        if (isDebug) {
            AppLog.warn("  processMove() dy=" + dy + "; m_activePointerId=" + m_activePointerId + " -> pointerIndex=" + pointerIndex + "; currentFocusedLine=" + _currentFocusedLine);
        }

        // A pressed line with a known side stops being pressed once the finger leaves it; the auto
        // line, whose side is UNKNOWN, keeps its pressed state.
        if (m_pressedLine != null && m_pressedLine.getSide() != MessageType.UNKNOWN) {
            final ChartTraderLine pressedOn = hitTestLine(_lines, x, y);
            if (pressedOn != m_pressedLine) {
                m_pressedLine.setTouched(false);
                m_pressedLine = null;
            }
        }

        // While dragging, each move shifts the focused line and redraws; otherwise it redraws for
        // the bubble and updates the hover only if the focused line is touched.
        if (m_draggingLine != null && _currentFocusedLine != null) {
            _currentFocusedLine.onDrag(dy, m_priceScale, m_yScaler, m_priceRule);
            fireChanged();
            return true;
        } else if (_currentFocusedLine != null) {
            fireChanged();// update bubble
            if (_currentFocusedLine.isTouched()) {
                _currentFocusedLine.updateBubbleHover(x, y);
                return true;
            }
        }
        return false;
    }

    /**
     * Ends a gesture and frees the active pointer id; a pointer that can no longer be found falls
     * back to index 0. The result depends on the gesture: a drag is finished on the focused line,
     * a tap on a touched line is reported, and otherwise a bubble click is reported when the
     * focused line is touched with a hovered side. Each reported case calls finishLineDrag, which
     * notifies the listeners with the event and the line.
     */
    private boolean processUp2(final MotionEvent _ev, final PointF _downPoint,
                               final ChartTraderLine _currentFocusedLine, final List<ChartTraderLine> _lines) {
        boolean processed;
        if (_downPoint != null) {
            int pointerIndex = _ev.findPointerIndex(m_activePointerId);
            if (isDebug()) {
                AppLog.warn("   processUp() m_activePointerId=" + m_activePointerId + " -> pointerIndex=" + pointerIndex + "; currentFocusedLine=" + _currentFocusedLine);
            }
            if (pointerIndex == -1) {
                AppLog.info("  INVALID_POINTER_ID -> pointerIndex=0");
                pointerIndex = 0;
            }
            // Release our active pointer id
            m_activePointerId = -1;
            final float x = _ev.getX(pointerIndex);
            final float y = _ev.getY(pointerIndex);
            final float dy = y - _downPoint.y;
            final ChartTraderLine hitTestLine = hitTestLine(_lines, x, y);
            // Must be read before the loop below clears every touched flag, or a tap on a pressed
            // line could never be seen.
            final boolean pressedOn = hitTestLine != null && hitTestLine.isTouched();
            // cancel any touches been established.
            for (ChartTraderLine less : _lines) {
                less.setTouched(false);
            }
            if (m_draggingLine != null) {
                if (_currentFocusedLine != null) {
                    _currentFocusedLine.finishDrag(dy, m_priceScale, m_yScaler, m_priceRule);
                    // A line dimmed as a guessed price stops being dimmed once the user has
                    // dragged it to a price.
                    _currentFocusedLine.setDimmed(false);
                    processed = true;
                    finishLineDrag(_ev, _currentFocusedLine);
                } else {
                    processed = false;
                }
                // Cleared whether or not a focused line was present, so the next move does not
                // continue an old drag.
                m_draggingLine = null;
                return processed;
            } else if (pressedOn) {
                finishLineDrag(_ev, hitTestLine);
                if (_currentFocusedLine != null) {
                    // Passing -1, -1 is how the hover is reset after a gesture, here and in
                    // cancelTouch.
                    _currentFocusedLine.updateBubbleHover(-1, -1);
                }
                return true;
            } else if (_currentFocusedLine != null) { // otherwise check for bubble click
                _currentFocusedLine.updateBubbleHover(x, y);
                processed = _currentFocusedLine.isTouched() && _currentFocusedLine.getHoveredSide() != null;
                if (processed) {
                    finishLineDrag(_ev, _currentFocusedLine);
                }
                _currentFocusedLine.updateBubbleHover(-1, -1);
                return processed;
            }
        }
        return false;
    }

    /**
     * Order lines lose focus after the gesture while price lines keep it; the line is untouched
     * before listeners hear of it.
     */
    private void finishLineDrag(final MotionEvent _ev, final ChartTraderLine _newFocusedLine) {
        if (_newFocusedLine.getType() == LineType.order) {
            _newFocusedLine.setFocused(false);
        }
        _newFocusedLine.setTouched(false);
        notifyListeners(_ev, _newFocusedLine);
    }

    /**
     * Restores a line moved by a cancelled drag and tells listeners with a null line and event;
     * the reset runs even when no line is focused.
     */
    private void cancelTouch(final ChartTraderLine _currentFocusedLine) {
        m_activePointerId = -1;
        if (_currentFocusedLine != null) {
            _currentFocusedLine.cancelDrag(m_priceScale, m_yScaler, m_priceRule);
            _currentFocusedLine.setTouched(false);
            notifyListeners(null, null);
            _currentFocusedLine.updateBubbleHover(-1, -1);
        }
        m_draggingLine = null;
    }

    /**
     * The flag set around the dispatch makes onOeChange return early if a listener calls it back
     * while the event is handled.
     */
    private void notifyListeners(MotionEvent _event, final ChartTraderLine _newFocusedLine) {
        m_notifyingListeners = true;
        dispatchChange(_newFocusedLine, _event);
        m_notifyingListeners = false;
    }

    /**
     * Searches from the end because later lines are drawn on top, so the topmost line under the
     * point wins.
     */
    private ChartTraderLine hitTestLine(final List<ChartTraderLine> lines, float _x, float _y) {
        int lineCount = lines.size();
        for (int lineIndex = lineCount - 1; lineIndex >= 0; lineIndex--) { // reversed as last added line is higher
            final ChartTraderLine line = lines.get(lineIndex);
            if (line.isInsideAny(_x, _y)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Searches all lines, not only the visible ones; onOeChange uses this to keep the focused
     * price type.
     */
    ChartTraderLine getFocusedLine() {
        return findFocusedLine(getLines());
    }

    private ChartTraderLine findFocusedLine(final List<ChartTraderLine> lines) {
        for (int i = 0, n = lines.size(); i < n; i++) {
            ChartTraderLine line = lines.get(i);
            if (line.isFocused()) {
                return line;
            }
        }
        return null;
    }

    // ========================================= two fingers scroll end ===========================================

    public void subscribeForAlerts(final Account _acct) {
        m_alertListener = new AlertListener();
    }

    public void unsubscribeForAlerts() {
        if (m_alertListener != null) {
            AppLog.warn("unsubscribeForAlerts...");
            m_alertModel.unsubscribeAlerts();
        }
    }

    public void addListener(ChartTraderListener _listener) {
        m_listeners.add(_listener);
    }

    public void removeListener(ChartTraderListener _listener) {
        m_listeners.remove(_listener);
    }

    /**
     * A null line and null event tell listeners only to redraw.
     */
    private void fireChanged() {
        dispatchChange(null, null);
    }


    /**
     * Iterates the copy-on-write list, so listeners that change the list during the callback do
     * not affect this pass.
     */
    private void dispatchChange(final ChartTraderLine line, MotionEvent _event) {
        for (Iterator it = m_listeners.iterator(); it.hasNext(); ) {
            ChartTraderListener listener = (ChartTraderListener) it.next();
            listener.onLineChanged(line, _event);
        }
    }

    /**
     * In price-select mode the first scaler to arrive while there are no lines builds the price
     * lines from the data holder, since a missing price can only be guessed from the chart once
     * its scale is known.
     */
    void setYScaler(ChartLine _yScaler) {
        m_yScaler = _yScaler;
        if (m_chartMode == ChartView.ChartMode.priceSelect && m_lines.isEmpty()) {
            syncFromDataHolder();
        }
    }

    private void syncFromDataHolder() {
        if (isDebug()) {
            AppLog.warn(" sync with OE after getting chart response: m_dataHolder=" + m_dataHolder);
        }
        if (m_dataHolder != null) {
            onOeChange(m_dataHolder, null, null);
        }
    }

    /**
     * Rebuilds the price lines from the order-entry data. The formatter is updated from the
     * holder's price format and then from the order rules. Nothing else happens without a price
     * format or during listener notification. Then every price line is removed and one is added
     * for each price type of the current order type; a missing price is guessed from the chart and
     * drawn dimmed. Example: a stop limit order with stop 95 and no limit adds a guessed, dimmed
     * limit line and then a thick stop line at 95.
     */
    public void onOeChange(OrderEntryDataHolder _dataHolder, Long _editedOrderId, OrderRulesResponse _orderRules) {
        m_dataHolder = _dataHolder;
        final PriceRule priceRule = _dataHolder.getPriceFormat();
        if (priceRule != null) {
            m_priceRule = new PriceFormatter(priceRule, m_priceRule);
        }
        if (_orderRules != null) {
            m_priceRule = new PriceFormatter(_orderRules, m_priceRule);
        }
        boolean isDebug = isDebug();

        if (priceRule == null) {
            if (isDebug) {
                AppLog.debug("ChartTraderModel.onOeChange() IGNORED - since priceRule==null");
            }
            return;
        }

        if (m_notifyingListeners) {
            return;
        }

        if (m_editedOrderId == null && _editedOrderId != null) {
            synchronized (m_lines) { // drop the lines of the order being edited
                for (ListIterator<ChartTraderLine> it = m_lines.listIterator(); it.hasNext(); ) {
                    final ChartTraderLine line = it.next();
                    if (AppLog.isSameId(line.getOrderId(), _editedOrderId)) {
                        it.remove();
                    }
                }
            }
            // Only the first edited id is taken; while one is stored, later ids passed here do not
            // drop lines again.
            m_editedOrderId = _editedOrderId;
        }

        ChartTraderLine currentFocusedLine = getFocusedLine();
        PriceType currentFocusedLinePriceType = currentFocusedLine != null ? currentFocusedLine.getPriceType() : null;

        removePriceLines();

        final Object limitPriceObj = _dataHolder.getLimitPrice();
        final Object stopPriceObj = _dataHolder.getStopPrice();
        final Object triggerPriceObj = _dataHolder.getTriggerPrice();
        final Object priceCapObj = _dataHolder.getPriceCap();

        char sideChar = _dataHolder.getSide();
        MessageType side = MessageType.fromCode(sideChar);

        OrderType2 orderTypeToken = _dataHolder.getCurrentOrderType();
        if (isDebug) {
            AppLog.warn("ChartTraderModel.onOeChange() limitPriceObj=" + limitPriceObj + "; stopPriceObj=" + stopPriceObj +
                    "; triggerPriceObj=" + triggerPriceObj + "; priceCapObj=" + priceCapObj + "; sideChar=" + sideChar + "; side=" + side + "; orderTypeToken=" + orderTypeToken +
                    "; focusedLinePriceType=" + currentFocusedLinePriceType + "; focusedLine=" + currentFocusedLine);
        }

        // Read before m_lastOrderTypeToken is overwritten, so a change is seen exactly once.
        boolean orderTypeChanged = m_lastOrderTypeToken != orderTypeToken;
        m_lastOrderTypeToken = orderTypeToken;

        final List<PriceType> linePriceTypes = getLinePriceTypes(orderTypeToken);
        if (isDebug) {
            AppLog.warn(" linePriceTypes=" + linePriceTypes);
        }
        if (linePriceTypes != null) {
            // Focus goes to the dominant price when the order type changed or no price line was
            // focused; otherwise the focused price type survives the rebuild.
            if (orderTypeChanged || currentFocusedLinePriceType == null) {
                currentFocusedLinePriceType = linePriceTypes.get(0);
                if (isDebug) {
                    AppLog.warn(" autofocus primary line: " + currentFocusedLinePriceType);
                }
            }

            for (int ii = linePriceTypes.size() - 1; ii >= 0; ii--) { // reverted order because new lines are being added to the end and we need higher z-order
                boolean dominant = ii == 0;
                final PriceType linePriceType = linePriceTypes.get(ii);

                Double linePrice = null;
                switch (linePriceType) {
                    case limit:
                        linePrice = (Double) limitPriceObj;
                        break;
                    case priceCap:
                        linePrice = (Double) priceCapObj;
                        break;
                    case stop:
                        linePrice = (Double) stopPriceObj;
                        break;
                    case trigger:
                        linePrice = (Double) triggerPriceObj;
                        break;
                }
                if (isDebug) {
                    AppLog.warn("  linePriceType=" + linePriceType + "; linePrice=" + linePrice);
                }
                boolean isGuessedPrice = false;
                if (isPriceEmpty(linePrice)) {
                    Double guessedPrice = guessPriceFromChart(ii == 0, side);
                    if (guessedPrice != null) {
                        linePrice = guessedPrice;
                        isGuessedPrice = true;
                    }
                }
                if (!isPriceEmpty(linePrice)) {
                    // Re-adding the same object keeps the active drag working on a line that is
                    // still in m_lines; it keeps its own focus state.
                    if (m_draggingLine != null && m_draggingLine.getPriceType() == linePriceType) { // line was destroyed while dragging
                        synchronized (m_lines) {
                            m_lines.add(m_draggingLine);
                        }
                        if (isDebug) {
                            AppLog.warn("       re-add dragged line " + m_draggingLine);
                        }
                    } else {
                        final ChartTraderLine line = addPriceLine(side, linePriceType, linePrice, dominant, isGuessedPrice);
                        if (currentFocusedLinePriceType == linePriceType) {
                            line.setFocused(true);
                        }
                        if (isDebug) {
                            AppLog.warn("       add line " + line);
                        }
                    }
                }
            }
            fireChanged();
        } else {
            // An unsupported order type leaves no price lines, since they were removed above, and
            // listeners are not told.
            AppLog.logAlert("unsupported ChartTraderLineOrderType: orderTypeToken=" + orderTypeToken);
        }
    }

    /**
     * A price counts as empty when it is null or unset, or equal to the PriceRule minimum marker.
     */
    private boolean isPriceEmpty(final Double linePrice) {
        return AppLog.isNullOrUnset(linePrice) || PriceRule.isMin(linePrice);
    }

    /**
     * Guesses a price for an empty line. The quote's last price is tried first, then
     * getIndexName() when it is empty, with a leading C removed before parsing. Failing that, the
     * middle of the chart's visible range is used: source min 10000, max 12000 and price scale 100
     * give (22000 / 100) / 2 = 110. A non-dominant price is then moved halfway toward the bottom
     * of the range when side.isBoolean() is true, and toward the top otherwise. Returns null when
     * neither a quote price nor a scaler is available.
     */
    private Double guessPriceFromChart(boolean isDominantPrice, MessageType _side) {
        boolean isDebug = isDebug();

        if (isDebug) {
            AppLog.warn("       guess the price from chart isDominantPrice=" + isDominantPrice + "; side=" + _side + "; m_lastYScaler=" + m_yScaler);
        }

        Double price = null;
        String priceStr = null;
        if (m_quote != null) {
            priceStr = m_quote.getLastPrice();
            if (isDebug) {
                AppLog.warn("        lastPriceStr=" + priceStr);
            }
            if (AppLog.isEmptyText(priceStr)) {
                priceStr = m_quote.getIndexName();
                if (isDebug) {
                    AppLog.warn("        closePriceStr=" + priceStr);
                }
            }
            if (AppLog.hasText(priceStr) && priceStr.startsWith("C")) {
                priceStr = priceStr.substring(1);
                if (isDebug) {
                    AppLog.warn("         cut C prefix; lastPriceStr=" + priceStr);
                }
            }
        }

        if (AppLog.hasText(priceStr)) {
            price = m_priceRule.parsePrice(priceStr);
            if (isDebug) {
                AppLog.warn("          parsed price=" + price);
            }
        }

        if (isPriceEmpty(price) && m_yScaler != null) {
            double min = m_yScaler.getSrcMin();
            double max = m_yScaler.getSrcMax();
            if (isDebug) {
                AppLog.warn("        min=" + min + "; max=" + max);
            }
            price = ((min + max) / m_priceScale) / 2;
            if (isDebug) {
                AppLog.warn("         chart mid price=" + price);
            }
            price = m_priceRule.normalizePrice(price);
            if (isDebug) {
                AppLog.warn("          after  apply price rule step: price=" + price);
            }
        }

        if (!isDominantPrice && !isPriceEmpty(price) && m_yScaler != null) {
            double min = m_yScaler.getSrcMin();
            double max = m_yScaler.getSrcMax();
            if (isDebug) {
                AppLog.warn("        min=" + min + "; max=" + max);
            }

            double nonDominantPrice = price;

            // With no known side the non-dominant price stays equal to the dominant guess.
            if (_side == null || _side == MessageType.UNKNOWN) {
                // do nothing
            } else {
                if (_side.isBoolean()) {
                    // Example: price 110 and source min 10000 with scale 100 give (100 + 110) / 2
                    // = 105, before the price step is applied.
                    nonDominantPrice = ((min / m_priceScale) + price) / 2;
                } else {
                    nonDominantPrice = ((max / m_priceScale) + price) / 2;
                }
            }

            if (isDebug) {
                AppLog.warn("           nonDominantPrice=" + nonDominantPrice);
            }

            price = m_priceRule.normalizePrice(nonDominantPrice);
        }
        return price;
    }

    /**
     * Focuses the last price line of the given type and unfocuses every other line, marking it as
     * pressed. If no such line exists nothing changes, but listeners are still told.
     */
    public void focusPriceLine(final PriceType _focusPriceType) {
        synchronized (m_lines) {
            ChartTraderLine toFocus = null;
            for (ListIterator<ChartTraderLine> it = m_lines.listIterator(); it.hasNext(); ) {
                final ChartTraderLine line = it.next();
                if (line.getType() == LineType.price && line.getPriceType() == _focusPriceType) {
                    toFocus = line;
                }
            }
            if (toFocus != null) {
                for (ListIterator<ChartTraderLine> it = m_lines.listIterator(); it.hasNext(); ) {
                    final ChartTraderLine line = it.next();
                    line.setFocused(line == toFocus);
                }
                m_pressedLine = toFocus;
            }
        }
        fireChanged();
    }

    public static boolean isDebug() {
        return SimulationToggle.hasSimulator() || debug;
    }

    /**
     * Resets every order line in place without notifying listeners; placeAutoLimitLine calls it
     * before adding the auto line.
     */
    public void resetOrderLines() {
        synchronized (m_lines) {
            for (ListIterator<ChartTraderLine> it = m_lines.listIterator(); it.hasNext(); ) {
                final ChartTraderLine line = it.next();
                if (line.getType() == LineType.order) {
                    line.reset();
                }
            }
        }
    }

    /**
     * Rounds with the current formatter, which onOeChange and syncWithOrdersModel3 may have
     * replaced.
     */
    public double applyPriceStep(double price) {
        return m_priceRule.normalizePrice(price);
    }

    public String formatPrice(double price) {
        return m_priceRule.formatPrice(price);
    }

    /**
     * Feeds alert updates into onAlertsUpdate and then redraws; errors are only logged.
     */
    private class AlertListener implements StatusListener {
        @Override
        public void onStatus(ObjectList orderIds, boolean _isSnapshot) {
            if (ChartTraderModel.isDebug()) {
                AppLog.warn("AlertListener.ordersChanged() isSnapshot=" + _isSnapshot + "; orderIds=" + orderIds);
            }
            onAlertsUpdate(orderIds, _isSnapshot);
            fireChanged();
        }

        @Override
        public void onError(String error) {
            AppLog.logAlert("AlertListener.requestFailed() message=" + error);
        }
    }

    /**
     * Charts can trade a contract only when it is present and is not a combo, a bond or an index.
     */
    public static boolean isSupportedContract(ContractRecord _contract) {
        if (_contract == null) {
            return false;
        }
        boolean isComboContract = _contract.getContract().isCombo();
        SecType secType = SecType.forCode(_contract.getSecTypeCode());
        boolean isBondContract = SecType.BOND == secType;
        boolean isIndexContract = SecType.INDEX == secType;
        if (isDebug()) {
            AppLog.warn("ChartTraderModel.isSupportedContract() isCombo=" + isComboContract + "; isBond=" + isBondContract + "; isIndex=" + isIndexContract);
        }
        return !(isComboContract || isBondContract || isIndexContract);
    }

    /**
     * Returns one field parser per drawn price, in the order of the price types: limit and price
     * cap use LIMIT_PRICE, stop and trigger use STOP_PRICE. Example: a stop limit order gives
     * STOP_PRICE then LIMIT_PRICE. An unsupported type gives an empty list.
     */
    public static ArrayList<MessageFields.FieldValueParser> getLineLabels(OrderType2 orderTypeToken) {
        final List<PriceType> linePriceTypes = getLinePriceTypes(orderTypeToken);

        ArrayList<MessageFields.FieldValueParser> fieldParsers = new ArrayList<MessageFields.FieldValueParser>();
        if (linePriceTypes != null) {
            for (PriceType type : linePriceTypes) {
                switch (type) {
                    case limit:
                        fieldParsers.add(MessageFields.LIMIT_PRICE);
                        break;
                    case priceCap:
                        fieldParsers.add(MessageFields.LIMIT_PRICE);
                        break;
                    case stop:
                        fieldParsers.add(MessageFields.STOP_PRICE);
                        break;
                    case trigger:
                        fieldParsers.add(MessageFields.STOP_PRICE);
                        break;
                }
            }
        }
        return fieldParsers;
    }

    /**
     * onOeChange already notifies listeners when it rebuilds lines, so this fires again only when
     * an auto line was newly placed.
     */
    public void refreshFromModel() {
        syncFromDataHolder();
        if (tryAutoPlace()) {
            fireChanged();
        }
    }

    /**
     * Places the auto line if enabled but does not notify listeners.
     */
    public void refreshAutoPlace() {
        tryAutoPlace();
    }

    private boolean tryAutoPlace() {
        return m_priceLineEnabled && placeAutoLimitLine();
    }

    /**
     * Adds a focused, thick limit line with UNKNOWN side at the guessed dominant price, but only
     * when no auto line exists and a price could be guessed. Returns true when a line was added.
     */
    private boolean placeAutoLimitLine() {
        final ChartTraderLine line = findAutoLine();
        if (line == null) {
            Double price = guessPriceFromChart(true, MessageType.UNKNOWN);
            if (price != null) {
                resetOrderLines();
                addPriceLine(MessageType.UNKNOWN, PriceType.limit, price, true, false).setFocused(true);
                return true;
            }
        }
        return false;
    }

    private void removeAutoLine() {
        ChartTraderLine line = findAutoLine();
        if (line != null) {
            removeLine(line);
        }
    }

    private ChartTraderLine findAutoLine() {
        for (final ChartTraderLine line : getLines()) {
            if (line.getType() == LineType.price && line.getSide() == MessageType.UNKNOWN) {
                return line;
            }
        }
        return null;
    }

    /**
     * Turning the auto line on places it and fades and locks the order lines; turning it off
     * removes it and makes order lines touchable and movable again. No listeners are told here;
     * toggleAutoPriceLine does that.
     */
    public void setAutoPriceLine(boolean isPlace) {
        m_priceLineEnabled = isPlace;
        if (isPlace) {
            placeAutoLimitLine();
        } else {
            removeAutoLine();
        }
        setOrderLinesEditable(isPlace);
    }

    /**
     * Removes the line from both lists, since m_visibleLines may be a separate list that also
     * holds it.
     */
    private void removeLine(ChartTraderLine line) {
        synchronized (m_lines) {
            m_lines.remove(line);
            m_visibleLines.remove(line);
        }
    }

    public void toggleAutoPriceLine() {
        setAutoPriceLine(!m_priceLineEnabled);
        fireChanged();
    }

    /**
     * A true argument fades order lines and stops them from being touched or moved; false reverses
     * that. Works on a copy of the lines.
     */
    private void setOrderLinesEditable(boolean isEditable) {
        for (ChartTraderLine line : getLines()) {
            if (line.getType() == LineType.order) {
                line.setFaded(isEditable);
                line.setTouchable(!isEditable);
                line.setMovable(!isEditable);
            }
        }
    }
}
