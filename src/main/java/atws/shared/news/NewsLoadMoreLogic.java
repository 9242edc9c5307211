/*
 * Feeds a NewsController from a NewsStorage one page at a time through AbstractOrdersLogic's
 * row-update machinery. subscribe clears the model's rows and requests the first page; loadMore
 * requests the page after the last non-empty row and shows the Load More row as in progress until
 * updateItems arrives. A synthetic Load More row is added after each load while the storage's
 * isComplete is true and the model has no row limit, and taken out again before each update.
 * DateComparator orders rows newest first, which keeps that row, whose id is an old date, at the
 * end. The scroll position is saved before each update and restored after a data refresh by
 * finding the same row by news id.
 */
package atws.shared.news;

import static atws.shared.text.Texts.string;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import app.core.AppLog;
import app.core.DateTimeUtils;
import app.core.ObjectComparator;
import app.core.OrderBookBase;
import app.core.Predicate;
import app.core.RowFilter;

import atws.shared.ui.table.TableHolder;

import app.orders2.AbstractOrdersLogic;
import app.orders2.UiHost;
import app.table.Row;
import app.table.TableModel;

import app.news.NewsDataRecord;
import app.news.NewsStorage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NewsLoadMoreLogic extends AbstractOrdersLogic {

  private static final ObjectComparator comparator = new DateComparator();
  private final String symbol;
  private final NewsStorage newsStorage;
  private final NewsController newsModel;
  private final int pageSize;
  /**
   * Synthetic Load More row built over a record made from null; its symbol and headline are the
   * label text set in the constructor.
   */
  private final NewsRow loadMoreRow = new NewsRow(new NewsDataRecord(null)) {
    public String getSymbolText() {
      return symbol;
    }

    public String getNewsId() {
      // return some date in the past to always set "Load More" row at the end of the list
      return "19800101-00:00:00";
    }

    public String getSymbol() {
      return getSymbolText();
    }

    public CharSequence getHeadlineText() {
      return getSymbolText();
    }

    public boolean isHeader() {
      return true;
    }
  };

  @Override
  protected ObjectComparator getComparator(List<Row> updateRecords) {
    return comparator;
  }

  /**
   * The storage is looked up by the model's identifier and contract spec, and symbolId is resolved
   * to the Load More label once.
   */
  public NewsLoadMoreLogic(NewsController newsModel, UiHost uiHost, int symbolId, int pageSize) {
    // The third argument is true only when the model has no code prefix.
    super(newsModel, uiHost, AppLog.isEmptyText(newsModel.getCodePrefix()));
    this.newsStorage = getAccountService().getNewsStorage(newsModel.getIdentifier(), newsModel.getContractSpec());
    this.newsModel = newsModel;
    this.symbol = string(symbolId);
    this.pageSize = pageSize;
  }

  @Override
  protected OrderBookBase getSource() {
    return newsStorage;
  }

  @Override
  protected void onItemsLoaded(final List<Row> updateRecords) {
    // The Load More row is added only when the model has no row limit and the storage still has more
    // pages.
    if (newsModel.getRowLimit() == TableModel.NO_INDEX) {
      if (newsStorage.isComplete()) {
        updateRecords.add(loadMoreRow);
      }
    }
  }

  @Override
  protected void onBeforeUpdate(final List<Row> updateRecords) {
    // Removed before every update and added back in onItemsLoaded only while more pages are
    // reported.
    updateRecords.remove(loadMoreRow);
  }

  public void loadMore() {
    AppLog.logWithFlag("News loadMore", true);

    // isComplete is the storage's flag that another page can be requested; without it there is
    // nothing to load.
    if (!newsStorage.isComplete()) {
      AppLog.logAlert("loadMore failed - NewsStorage doesn't contain 'LoadMore' flag.");
      return;
    }
    NewsRow lastRow = findLastNewsRow();
    String type = lastRow == null ? null : lastRow.getSymbol();
    String timeStamp = lastRow != null ? lastRow.getTimestamp() : null;
    int rowCount = newsModel.getRows().size();
    // findLastNewsRow skips selected rows, so with exactly one row and no result that row is an
    // empty placeholder and the request still goes out with null type and timestamp; in any other
    // case with no usable row it only logs.
    if (lastRow == null && rowCount != 1) {
      AppLog.logAlert("LoadMore failed, no last news row found");
    } else {
      // type is the last row's news id and timeStamp its display time.
      newsStorage.requestNewsFor(getOrdersListener(), type, timeStamp, pageSize, newsModel.getCodePrefix());
      setLoadMoreState(true);
    }
  }

  /**
   * Marks the Load More row paused and notifies through the base class; nothing happens while that
   * row is not in use.
   */
  public void pauseLoadMoreRow() {
    if (!newsStorage.isComplete()) {
      return;
    }
    loadMoreRow.setState(NewsRow.RowState.IN_PAUSE);
    notifyChanged(false);
  }

  public NewsRow getLoadMoreRow() {
    // null whenever the storage reports no further pages, matching when onItemsLoaded leaves the
    // row out.
    return newsStorage.isComplete() ? loadMoreRow : null;
  }

  /**
   * Scans a copy of the rows from the end and returns the last row that is not selected, meaning
   * not empty, or null.
   */
  private NewsRow findLastNewsRow() {
    List<Row> list = new ArrayList<Row>();
    list.addAll(newsModel.getRows());
    for (int i = list.size() - 1; i >= 0; i--) {
      NewsRow row = (NewsRow) list.get(i);
      if (row.isSelected()) {
        // this row is empty - ignore it
        continue;
      }
      return row;
    }
    return null;
  }

  private void setLoadMoreState(boolean state) {
    List<Row> list = new ArrayList<Row>();
    list.addAll(newsModel.getRows());
    // true shows the row as in progress, false as finished; an update event is fired over the
    // model's row count so the list redraws the row.
    loadMoreRow.setState(state ? NewsRow.RowState.IN_PROGRESS : NewsRow.RowState.FINISHED);
    newsModel.fireRangeEvent(TableModel.EVENT_UPDATE, newsModel.getRowCount());
  }

  @Override
  public void subscribe() {
    super.subscribe();
    // Rows are cleared in a posted task before the first page is requested; a null storage is
    // caught only after that.
    refreshListOnUi();
    if (newsStorage == null) {
      AppLog.logAlert("News subscribeData failed:storage is null.");
      return;
    }
    newsStorage.requestNews(getOrdersListener(), pageSize, newsModel.getCodePrefix());
  }

  @Override
  public void unsubscribe() {
    super.unsubscribe();
    if (newsStorage == null) {
      AppLog.logAlert("News un-subscribeData failed:storage is null.");
      return;
    }
    newsStorage.unsubscribe();
  }

  public void refreshListOnUi() {
    dispatcher.post2(new Runnable() {
      @Override
      public void run() {
        // The filter is set to the model's subtitle in the same task that clears the rows.
        getModel().setFilter(getModel().getSubtitle());
        getModel().clearRows();
      }
    });
  }

  @Override
  protected int indexOf(final Object key) {
    // Matches rows by getSymbol, which is the news id for data rows and the label text for the
    // Load More row.
    return getModel().getRows().findFirst(new Predicate() {
      @Override
      public boolean test(Object object) {
        return AppLog.sameValue(((NewsRow) object).getSymbol(), key);
      }
    });
  }

  @Override
  public void updateItems(List updateRecords, boolean sorted) {
    // The scroll position is captured before the base class replaces the rows, and the Load More
    // row leaves its in-progress state.
    saveScrollPosition();
    setLoadMoreState(false);
    super.updateItems(updateRecords, sorted);
  }

  @Override
  protected boolean isChanged(RowFilter filter, Row row) {
    // Reports no row as changed by the filter.
    return false;
  }

  private NewsRow savedRow;
  private int savedOffset;

  @Override
  protected void notifyChanged(boolean dataRefreshEvent) {
    // Data refresh events go to the model and then to restoreScrollPosition instead of the base
    // class; all other events keep the base behaviour.
    if (dataRefreshEvent) {
      newsModel.onDataRefreshed();
      restoreScrollPosition();
    } else {
      super.notifyChanged(dataRefreshEvent);
    }
  }

  /**
   * Saves the first visible row and its pixel offset only when the host activity is a
   * ContractActions with a list view and the list is scrolled past row 0. Example: first visible
   * position 3 and child top -20 save row 3 and -20; after the refresh the row with the same news
   * id is selected 20 pixels above the top. savedRow is reset first so a list at the top restores
   * nothing.
   */
  private void saveScrollPosition() {
    savedRow = null;
    TableHolder holder = newsModel.getListener();
    Activity parent = holder != null ? holder.getActivity() : null;
    if (!(parent instanceof ContractActions)) {
      return;
    }
    List<Row> rows = getModel().getRows();
    ListView listView = ((ContractActions) parent).getListView();
    if (listView == null) {
      return;
    }
    int pos = listView.getFirstVisiblePosition();
    if (pos > 0) {
      savedRow = pos >= 0 && pos < rows.size() ? (NewsRow) rows.get(pos) : null;
      View view = savedRow != null ? listView.getChildAt(0) : null;
      if (view != null) {
        savedOffset = view.getTop();
      }
    }
  }

  private void restoreScrollPosition() {
    TableHolder holder = newsModel.getListener();
    Activity parent = holder != null ? holder.getActivity() : null;
    if (!(parent instanceof ContractActions))
      return;
    if (savedRow == null) {
      return;
    }
    ListView listView = ((ContractActions) parent).getListView();
    if (listView == null) {
      return;
    }
    int index = indexOf(savedRow.getSymbol());
    if (index >= 0) {
      listView.setSelectionFromTop(index, savedOffset);
    }
  }

  /**
   * Orders rows newest first by the date parsed from getNewsId. Rows with an empty id sort after
   * rows with one; an id that fails to parse counts as time 0. The calendar is shared by every
   * comparison of this one static comparator.
   */
  private static class DateComparator implements ObjectComparator {
    private final Calendar calendar = Calendar.getInstance();

    public int compare(Object object, Object object1) {
      String id = ((NewsRow)object).getNewsId();
      boolean idEmpty = AppLog.isEmptyText(id);
      String id1 = ((NewsRow)object1).getNewsId();
      boolean idEmpty1 = AppLog.isEmptyText(id1);
      if (idEmpty) {
        return idEmpty1 ? 0 : 1;
      }
      if (idEmpty1) {
        return -1;
      }
      long time = 0, time1 = 0;
      Date orderDate = null, orderDate1 = null;
      try {
        orderDate = DateTimeUtils.parseDate(id, calendar);
      } catch (Exception e) {}
      try {
        orderDate1 = DateTimeUtils.parseDate(id1, calendar);
      } catch (Exception e) {}
      if (orderDate != null) {
        time = orderDate.getTime();
      }
      if (orderDate1 != null) {
        time1 = orderDate1.getTime();
      }
      if (time < time1) {
        return 1;
      } else if (time == time1) {
        return 0;
      } else {
        return -1;
      }
    }
  }

  /**
   * Always reports this logic as not subscribable.
   */
  @Override
  public boolean isSubscribable() {
    return false;
  }
}
