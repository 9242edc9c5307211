/*
 * Wires up the book trader screen. It finds the scroll view and the BookTraderTable in the root
 * view, creates a BookTraderAdapter over the callback's model, and registers a
 * BookTraderRowsObserver that rebuilds the table's child rows from the adapter. Tapping a bid or
 * ask cell opens a row action or an order screen. A seek bar picks one of the configured font
 * sizes, and a template row is re-measured to set one row height shared by all rows. Touches on
 * the scroll view and cell focus record a last-touch time in the callback, which scrollToRow reads
 * to hold off automatic scrolling for five seconds.
 */
package atws.shared.activity.booktrader;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core.AppLog;
import app.core.NumberFormats;
import app.status.TradeRow;

import atws.shared.localization.AppResources.ArrayIds;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.ResourceIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.orders.OrdersTradesTab;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.util.OrderTradesIntentBuilder;
import atws.shared.util.UiUtils;

public class BookTraderPanel {
  private final BookTraderHost host;
  private View rootView;
  private BookTraderRowsObserver rowsObserver;
  private BookTraderCallback callback;
  protected ScrollView scrollView;
  protected BookTraderTable table;
  protected BookTraderAdapter adapter;
  protected float[] fontSizes;
  private View rowTemplate;
  private int rowHeight;
  /**
   * Index into fontSizes; the constructor replaces this default with the saved setting, clamped to
   * the array's bounds.
   */
  protected int fontIndex = 1;

  protected static final int ROW_INDEX_KEY = ResourceIds.book_trader_index_key;

  private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (hasFocus) {
        // Focus counts as a touch and restarts the five-second window in which scrollToRow leaves
        // the list alone.
        callback.setLastTouch(System.currentTimeMillis());
      }
    }
  };

  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      BookTraderModel model = adapter.getModel();
      if (model == null) {
        return;
      }
      // Any cell other than the bid text view is treated as the sell side.
      char side = v.getId() == ViewIds.text_bid ? 'B' : 'S';
      BookTraderLogic logic = model.getLogic();
      // The tag is the row index that bindRow stored when the row was added to the table.
      int index = (Integer) v.getTag(ROW_INDEX_KEY);
      // If this side already has an order on this row, the logic shows its row action. Otherwise
      // the tap starts an order, but only once rules are loaded and the row's value is non-empty
      // and does not start with '-'.
      if (logic.hasOrderSide(side, index)) {
        logic.showRowAction(side, index);
      } else {
        int order_index = logic.findFirstOrderRow(side);
        if (logic.isRulesLoaded()) {
          String entry_exchange_id = logic.getRowExchange(index);
          // not-null, non-empty, not starting with '-' character on rowExchange string
          if (AppLog.isNotEmpty(entry_exchange_id) && !entry_exchange_id.startsWith("-")) {
            final Intent intent;
            String exchange = logic.getExchange();
            // order_index is -1 when no row on this side holds an order. Otherwise that order
            // row's value becomes the base price and the tapped row's value becomes the new price.
            if (order_index != -1) {
              // If we have order in this particular side - redirect user to modify order by order modifier
              Long oderId = logic.getOrderPriceAt(side, order_index);
              intent = createIntent(host.getActivity(), Providers.getNavigation().getCurrentActivity());
              intent.putExtra("atws.act.order.orderId", oderId);
              intent.putExtra("atws.activity.booktrader.newPrice", entry_exchange_id);
              intent.putExtra("atws.activity.booktrader.basePrice", logic.getRowExchange(order_index));
            } else {
              // Otherwise open new order modifier screen with piece of information set as supplied.
              intent = createIntent(host.getActivity(), Providers.getNavigation().getBookTraderOrderEntryActivityClass());
              intent.putExtra("atws.activity.booktrader.toolId", logic.getSymbol());
              intent.putExtra("atws.activity.secType", getHostIntent().getStringExtra("atws.activity.secType"));
              intent.putExtra("atws.activity.booktrader.basePrice", entry_exchange_id);
              intent.putExtra("atws.activity.orderstrades.destination.tab", OrdersTradesTab.ORDERS.index());
              intent.putExtra("atws.contractdetails.data", (Parcelable) getHostIntent().getParcelableExtra("atws.contractdetails.data"));
              intent.putExtra("from_nav_menu", false);
            }
            // Both branches carry the side, as 'B' or 'S', and the logic's exchange.
            intent.putExtra("atws.act.contractdetails.orderSide", side);
            intent.putExtra("atws.activity.conidExchange", exchange);
            startIntent(intent);
          }
        }
      }
    }
  };

  protected View.OnClickListener getOnClickListener() {
    return clickListener;
  }

  protected void refreshRows() {
    // Recompute new row height.
    bindRow(rowTemplate, null, true);
    // The template is measured before the loop so that every visible row gets the new height as
    // its minimum. The chosen index is saved so that the next panel restores it.
    ApplicationSettings.instance.setBookTraderFont(fontIndex);
    for (int i = 0; i < table.getChildCount(); i++) {
      bindRow(table.getChildAt(i), null, false);
    }
    table.invalidate();
  }

  protected BookTraderRowsObserver createRowsObserver() {
    return new BookTraderRowsObserver();
  }

  protected Intent createIntent(Activity activit, Class<?> activityClass) {
    return new Intent(activit, activityClass);
  }

  protected void startIntent(Intent intent) {
    host.startActivity(intent);
  }

  public BookTraderPanel(BookTraderHost hostActivity, View root, LayoutInflater inflater, BookTraderCallback callback) {
    host = hostActivity;
    rootView = root;
    this.callback = callback;
    scrollView = (ScrollView) findRowView(ViewIds.row_container_scroll);
    table = (BookTraderTable) findRowView(ViewIds.row_container);
    scrollView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // While a finger is down the last touch is Long.MAX_VALUE, which makes the elapsed time in
        // isScrollAllowed negative and blocks automatic scrolling. On release the real time starts
        // the five-second wait. Returning false lets the scroll view still handle the event.
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            BookTraderPanel.this.callback.setLastTouch(Long.MAX_VALUE);
            break;
          case MotionEvent.ACTION_UP:
            BookTraderPanel.this.callback.setLastTouch(System.currentTimeMillis());
            break;
        }
        return false;
      }
    });
    rowsObserver = createRowsObserver();
    adapter = new BookTraderAdapter(host, callback.getModel());
    // Registering stores this observer in the adapter, which is how notifyRowsChanged reaches
    // updateRows.
    adapter.registerDataSetObserver(rowsObserver);
    findRowView(ViewIds.button_orders).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openOrders();
      }
    });
    TextView symbol = (TextView) findRowView(ViewIds.SYMBOL);
    if (symbol != null) {
      symbol.setText(UiUtils.getSymbolFromIntent(getHostIntent()));
      UiUtils.setContentDescriptionPair(symbol, symbol.getText().toString(), "SYMBOL");
    }
    TextView exchange = (TextView) findRowView(ViewIds.ADD_INFO);
    if (exchange != null) {
      exchange.setText(getHostIntent().getStringExtra("atws.activity.exchange"));
      UiUtils.setContentDescriptionPair(exchange, exchange.getText().toString(), "EXCHANGE");
    }
    fontSizes = AppResources.getDimensionArray(ArrayIds.booktrader_fonts);
    // A saved index outside the available sizes is pulled to the nearest end; 7 with four sizes
    // becomes 3.
    fontIndex = NumberFormats.clamp(ApplicationSettings.instance.getBookTraderFont(), 0, fontSizes.length - 1);
    // The template row is inflated with no parent and never shown; it exists only to measure
    // rowHeight.
    rowTemplate = inflater.inflate(LayoutIds.booktrader_row, null);
    bindRow(rowTemplate, null, true);
    setupSizeSeekBar();
  }

  private void setupSizeSeekBar() {
    SeekBar sizeSeekbar = (SeekBar) findRowView(ViewIds.size_seekbar);
    sizeSeekbar.setMax(fontSizes.length - 1);
    // Progress is set before the listener is attached, so setup does not trigger refreshRows.
    sizeSeekbar.setProgress(fontIndex);
    sizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        fontIndex = progress;
        refreshRows();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    UiUtils.forwardTouchEvents(sizeSeekbar, new View[] { findRowView(ViewIds.touch_expander_top), findRowView(ViewIds.touch_expander_bottom) });
  }

  /**
   * Applies the current font size to the ask, bid and price cells, tags the bid and ask cells with
   * index when it is not null, and gives the row rowHeight as its minimum height. With measure
   * true, the row is measured first and its height becomes the new rowHeight. After a font change,
   * the template must therefore be measured before other rows are bound.
   */
  public void bindRow(View row, Integer index, boolean measure) {
    bindCell(row, index, ViewIds.text_ask);
    bindCell(row, index, ViewIds.text_bid);
    FixedColumnTextView priceView = (FixedColumnTextView) row.findViewById(ViewIds.text_price);
    priceView.textSize(fontSizes[fontIndex]);
    priceView.setTextSize(fontSizes[fontIndex]);
    if (measure) {
      int spec = View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.AT_MOST);
      row.measure(spec, spec);
      rowHeight = row.getMeasuredHeight();
    }
    row.setMinimumHeight(rowHeight);
  }

  private void bindCell(View row, Integer index, int id) {
    FixedColumnTextView cell = (FixedColumnTextView) row.findViewById(id);
    cell.setOnClickListener(getOnClickListener());
    if (index != null) {
      cell.setTag(ROW_INDEX_KEY, index);
    }
    cell.textSize(fontSizes[fontIndex]);
    cell.setTextSize(fontSizes[fontIndex]);
    cell.setOnFocusChangeListener(focusListener);
  }

  public void resumeUpdates() {
    adapter.bind();
    // Rebuilding right after binding brings the table in line with rows that changed while updates
    // were paused.
    rowsObserver.onChanged();
  }

  public void pauseUpdates() {
    adapter.unbind();
  }

  public void scrollToRow(int rowIndex) {
    // Returns without scrolling when updates are off, when the index is past the adapter's rows,
    // when the row reports itself active, or when the user touched the list within the last five
    // seconds.
    if (!adapter.isActive()) {
      return;
    }
    if (rowIndex >= adapter.getCount()) {
      return;
    }
    TradeRow row = (TradeRow) adapter.getRows2().get(rowIndex);
    if (row.isActive()) {
      return;
    }
    if (!isScrollAllowed()) {
      return;
    }
    // Rows are rebuilt first so that a child view exists at rowIndex before its position is read.
    rowsObserver.onChanged();

    // Bring the row towards the middle when it is close to the visible edges.
    int scroll_y = scrollView.getScrollY();
    int height = scrollView.getHeight();
    int end = scroll_y + height;
    View table_row = table.getChildAt(rowIndex);
    int top = table_row.getTop();
    // A row counts as near an edge when its top is within two rows of the visible top or within
    // three rows of the visible bottom. Example: height 600, rowHeight 40, scroll 0 and top 1000
    // give 1000 > 480, so new_y = 1000 - 280 = 720. Then invisible_y = clamp(1000, -40, 600) =
    // 600, so the view first jumps to 600 and then smooth-scrolls to 720, limited by the table
    // height minus the view height.
    if (top < scroll_y + 2 * rowHeight || top > end - 3 * rowHeight) {
      int new_y = top - (height - rowHeight) / 2;
      int invisible_y = NumberFormats.clamp(top, scroll_y - rowHeight, end);
      if (top != invisible_y) {
        scrollView.scrollTo(0, invisible_y);
      }
      scroll_y = NumberFormats.clamp(new_y, 0, table.getHeight() - height);
      scrollView.smoothScrollTo(0, scroll_y);
    }
  }

  private boolean isScrollAllowed() {
    // A last touch of zero means none was recorded and allows scrolling; otherwise more than 5000
    // ms must have passed since it.
    return callback.getLastTouch() == 0 || System.currentTimeMillis() - callback.getLastTouch() > 5000;
  }

  public void openOrders() {
    Intent intent = new OrderTradesIntentBuilder(OrdersTradesTab.ORDERS).setContractData(getHostIntent().getParcelableExtra("atws.contractdetails.data"))
        .setSymbol(getHostIntent().getStringExtra("atws.activity.symbol"))
        .setConidExchange(adapter.getModel().getLogic().getExchange())
        .setFromNavMenu(false)
        .buildIntent(host.getActivity());
    host.startActivity(intent);
  }

  public Intent getHostIntent() {
    return host.getIntent();
  }

  public View findRowView(int id) {
    return rootView.findViewById(id);
  }

  /**
   * Rebuilds the table's children from the adapter on each data change, and refreshes selected
   * rows for partial updates. Both paths do nothing while the adapter is not active, and both keep
   * BookTraderTable's layout locked until the batch is done.
   */
  public class BookTraderRowsObserver extends DataSetObserver {
    @Override
    public void onChanged() {
      if (!adapter.isActive()) {
        return;
      }
      // Layout is suspended until the rows are refreshed.
      table.setLayoutLocked(true);
      try {
        int adapter_rows = adapter.getCount();
        int table_rows = table.getChildCount();
        // Surplus rows are removed from the last index down, so the indices still to be removed
        // stay valid.
        for (int i = table_rows - 1; i >= adapter_rows; i--) {
          table.removeViewAt(i);
        }
        // Refresh data in existing table rows.
        for (int i = 0; i < adapter_rows; i++) {
          adapter.getView(i, table.getChildAt(i), table);
        }

        // Add new rows if any.
        for (int i = table_rows; i < adapter_rows; i++) {
          View new_row = adapter.getView(i, null, table);
          Integer row_index = new Integer(i);
          // Only newly added rows go through bindRow, which tags their cells with their index and
          // applies the font and height; reused rows keep the tags from when they were added.
          bindRow(new_row, row_index, false);
          table.addView(new_row);
        }
      } finally {
        // Unlocking in finally keeps the table from staying locked if an adapter call throws.
        table.setLayoutLocked(false);
      }
      table.invalidate();
    }

    @Override
    public void onInvalidated() {
      onChanged();
    }

    /**
     * Each entry in index must name a row already in the table, because the existing child at that
     * position is passed to getView for reuse. No rows are added or removed here.
     */
    public void updateRows(int[] index) {
      if (!adapter.isActive()) {
        return;
      }
      table.setLayoutLocked(true);
      try {
        // Refresh data in existing table rows.
        for (int i = 0; i < index.length; i++) {
          adapter.getView(index[i], table.getChildAt(index[i]), table);
        }
      } finally {
        table.setLayoutLocked(false);
      }
      table.invalidate();
    }
  }
}
