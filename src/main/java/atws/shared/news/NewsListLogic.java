/*
 * Drives a news headline list: it wires the provider's list view to a NewsHeadlineAdapter over the
 * storage's NewsController, reacts to taps, long taps and scrolling, and builds the dialogs the
 * provider asks for. A tap on a headline makes it the model's selected row, then shows the PDF
 * dialog for PDF-flagged rows or opens the details screen for the rest. A long tap fetches the
 * story's details, caches them in the model and shows the related-tickers dialog. The model is the
 * shared state: selected row, cached details, saved list state, and the pause and resume that the
 * scroll listener toggles near the Load More row.
 */
package atws.shared.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.NewsFileManager;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.util.UiUtils;

import app.prompt.ContractSpec;

import app.core.AppLog;

import app.news.NewsDetailsCollector.NewsDetailsProxy;
import atws.shared.news.NewsFragmentBase.NewsDetailsCallback;
import app.news.NewsTickerData;

import java.util.ArrayList;
import java.util.List;

public class NewsListLogic {
  private final NewsController model;
  private final ContractActions provider;
  private final NewsStorageProvider dataSource;

  private NewsHeadlineAdapter adapter;

  public NewsListLogic(final ContractActions provider) {
    this.provider = provider;
    this.dataSource = provider.getNewsStorage();
    this.model = dataSource.getTableModel();
    ListView listView = provider.getListView();
    Activity activity = provider.getActivity();
    adapter = createAdapter(activity, model, provider);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(clickListener);
    listView.setOnItemLongClickListener(longClickListener);
    listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
    activity.registerForContextMenu(listView);
    UiUtils.bindEmptyViewToView(provider.getNewsContainer(), listView, adapter);
    // restoreState posts its work to the list view, so the saved scroll state is applied only
    // after this constructor has set the adapter.
    restoreState();
    adapter.bind();
    startListenScroll();
  }

  public BindableTableAdapter getAdapter() {
    return adapter;
  }

  public ContractActions getProvider() {
    return provider;
  }

  public void startListenScroll() {
    AppLog.warn("NewsListViewLogic.startListenScroll provider=" + provider);
    ListView listView = provider.getListView();
    listView.setOnScrollListener(scrollListener);
    listView.setOnTouchListener(scrollListener);
  }

  /**
   * The adapter's helper model is a fresh NewsController over the same storage, not the model
   * passed in.
   */
  protected NewsHeadlineAdapter createAdapter(Activity activity, NewsController model, ContractActions provider) {
    return new NewsHeadlineAdapter(activity, model) {
      @Override
      protected PausableTableModel createHelper(BindableTableAdapter tableAdapter) {
        return new NewsController(dataSource);
      }
    };
  }

  /**
   * Decides when a scroll at the bottom of the list should resume the model. onScroll arms it once
   * the last row is a Load More header that is not in progress. While armed, a finger drag pauses
   * the model; the model is resumed and the state cleared on the next idle or fling after a drag,
   * when the finger lifts during a drag, or after two idle or fling changes without a drag.
   */
  public class ScrollTouchListener implements View.OnTouchListener, AbsListView.OnScrollListener {
    /**
     * Counts idle or fling changes since the listener was armed.
     */
    private int stepCount;
    private boolean armed;
    private boolean userScrolling;

    public void onScrollStateChanged(AbsListView view, int scrollState) {
      if (armed) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
          stepCount++;
          // Example: armed by a scroll with no drag, the first idle change gives stepCount 1 and
          // nothing happens; the second gives 2 and resumes the model.
          if (userScrolling || stepCount == 2) {
            resetAndRefresh();
          }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
          userScrolling = true;
          model.pause();
        }
      }
    }

    private void resetAndRefresh() {
      resetState();
      model.resume();
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // lastItem is one past the last visible position: with first 10, visible 5 and total 15 it
      // is 15, so row 14 is the end of the list. Every item is cast to NewsRow.
      int lastItem = firstVisibleItem + visibleItemCount;
      if (totalItemCount > 0 && lastItem == totalItemCount) {
        NewsRow newsRow = (NewsRow)view.getItemAtPosition(lastItem - 1);
        if (newsRow.isHeader() && !newsRow.getState().isInProgress()) {
          armed = true;
        }
      }
    }

    private void resetState() {
      stepCount = 0;
      armed = false;
      userScrolling = false;
    }

    public boolean onTouch(View view, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_UP && userScrolling && armed) {
        resetAndRefresh();
      }
      // Returning false leaves the event to the list view, so scrolling still works.
      return false;
    }
  }

  private final ScrollTouchListener scrollListener = new ScrollTouchListener();

  /**
   * Rows of empty records are marked selected by NewsRow; for those the long tap is not consumed.
   */
  private final android.widget.AdapterView.OnItemLongClickListener longClickListener = new android.widget.AdapterView.OnItemLongClickListener() {
    public boolean onItemLongClick(android.widget.AdapterView<?> adapterView, View view, int pos, long id) {
      NewsRow newsRow = (NewsRow) adapter.getItem(pos);
      if (newsRow.isSelected()) {
        return false;
      }
      showRelatedTickers(newsRow);
      return true;
    }
  };

  private final android.widget.AdapterView.OnItemClickListener clickListener = new android.widget.AdapterView.OnItemClickListener() {
    public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int index, long id) {
      NewsRow newsRow = (NewsRow) adapter.getItem(index);
      // A header row is the Load More row; resetting the scroll listener here stops a
      // half-finished gesture from resuming the model a second time.
      if (newsRow.isHeader()) {
        // Load More item was clicked
        if (!newsRow.getState().isInProgress()) {
          model.resume();
          scrollListener.resetState();
        }
        return;
      }
      if (newsRow.isSelected()) {
        // this row is empty
        return;
      }
      provider.onItemClick(view, index);
      // The cached details are cleared so the PDF and tickers paths cannot reuse another story's
      // details.
      model.setSelectedRow(newsRow);
      model.setNewsDetails(null);
      // getSymbol gives the record's news id and getDescription its provider.
      String newsId = newsRow.getSymbol();
      String source = newsRow.getDescription();
      if (AppLog.isEmptyText(source)) {
        source = newsRow.getDescription();
      }
      // Rows with the PDF flag set go through the PDF dialog, whose confirm action is
      // openInPdfReader.
      if (newsRow.isImportant()) {
        provider.showDialog(getPdfDialogId());
      } else {
        String title = newsRow.getBodyText();
        openNewsDetails(newsId, source, title);
      }
    }
  };

  /**
   * Stores the list view's instance state in the model, where restoreState reads it back; nothing
   * is saved without storage or a list view.
   */
  public void saveState() {
    ListView listView = provider.getListView();
    if (dataSource == null || listView == null) {
      return;
    }
    model.setSavedState(listView.onSaveInstanceState());
  }

  public void restoreState() {
    ListView listView = provider.getListView();
    if (listView == null) {
      return;
    }
    // Posted to the list view's queue, so the restore runs after the current call returns.
    listView.post(new Runnable() {
      @Override
      public void run() {
        Parcelable parcelable = null;
        if (dataSource != null) {
          parcelable = model.getSavedState();
        }
        if (parcelable != null) {
          provider.getListView().onRestoreInstanceState(parcelable);
        }
      }
    });
  }

  /**
   * The contract's spec string is preferred as context; the subscription key name is used only
   * when there is no contract and the storage is a BaseSubscription; with neither, no context
   * extra is added.
   */
  private void openNewsDetails(String newsId, String source, String title) {
    Intent intent = new Intent();
    intent.putExtra("atws.act.order.orderId", newsId);
    intent.putExtra("atws.news.source", source);
    intent.putExtra("atws.activity.transparent", true);
    final ContractSpec contract = provider.getRecordData();
    if (contract != null) {
      intent.putExtra("atws.activity.conidExchange", contract.getSpecString());
    } else if (dataSource instanceof BaseSubscription) {
      intent.putExtra("atws.subscription.key", ((BaseSubscription)dataSource).getKey().getName());
    }
    if (AppLog.isNotEmptyText(title)) {
      // The extra is set only when the title has text.
      intent.putExtra("atws.activity.title", title);
    }
    provider.showNews(intent);
  }

  /**
   * Swaps the tickers dialog's adapter for one built from the currently cached details, so a
   * reused dialog does not show the previous story's tickers; other dialog ids are ignored.
   */
  public void updateDialogAdapter(int id, Dialog dialog) {
    if (id == getTickersDialogId()) {
      AlertDialog ad = (AlertDialog) dialog;
      ArrayAdapter<NewsTickerData> adapter = NewsDialogs.createTickersAdapter(getRelatedTickers(), provider.getActivity());
      ad.getListView().setAdapter(adapter);
    }
  }

  /**
   * Returns a copy of the cached details' tickers, or null when nothing is cached, which
   * buildTickerList turns into an empty list.
   */
  protected List<NewsTickerData> getRelatedTickers() {
    NewsDetailsProxy details = model.getNewsDetails();
    return details == null ? null : new ArrayList<>(details.getTickers());
  }

  /**
   * The PDF dialog is built only while a row is selected; unknown ids and a PDF request with no
   * selection give null.
   */
  public Dialog createDialog(int id) {
    if (id == getTickersDialogId()) {
      return NewsDialogs.createTickersDialog(getRelatedTickers(), provider.getRecordData(), provider.getActivity());
    }
    if (id == getPdfDialogId() && model.getSelectedRow() != null) {
      final Runnable openPdfAction = new Runnable() {
        public void run() {
          openInPdfReader();
        }
      };
      return NewsDialogs.createPdfDialog(provider.getActivity(), openPdfAction, null, null);
    }
    return null;
  }

  /**
   * With details cached, the story is saved and opened at once. Otherwise the details are
   * requested for later, and the callback only stores them in the model and hands them to the
   * storage as pending; this method does not open the file in that case.
   */
  private void openInPdfReader() {
    final NewsRow newsRow = model.getSelectedRow();
    if (newsRow == null) {
      AppLog.logAlert("openInPdfReader failed: News Row is null");
      return;
    }
    
    NewsDetailsProxy cachedNewsDetails = model.getNewsDetails();
    if (cachedNewsDetails == null) {
      dataSource.requestDetailsLater(newsRow.getSymbol(), new NewsDetailsCallback() {
        @Override
        public void run() {
          NewsDetailsProxy details = getResult();
          NewsListLogic.this.model.setNewsDetails(details);
          NewsListLogic.this.dataSource.setPendingDetails(details);
        }
      });
    } else {
      NewsFileManager.saveAndOpenNews(cachedNewsDetails, provider.getActivity());
    }
  }

  private void showRelatedTickers(NewsRow newsRow) {
    NewsRow selectedRow = model.getSelectedRow();
    // Long-pressing a row other than the current selection makes it the selection and drops the
    // cached details; the news id check below still guards the cache when nothing was selected
    // yet.
    if (newsRow == null || selectedRow != null && !newsRow.getSymbol().equalsIgnoreCase(selectedRow.getSymbol())) {
      model.setSelectedRow(newsRow);
      model.setNewsDetails(null);
    }
    final String newsId = newsRow.getSymbol();
    NewsDetailsProxy details = model.getNewsDetails();
    // Cached details are reused only when their news id matches this row; a non-empty ticker list
    // shows the dialog, an empty one a toast.
    if (details != null && AppLog.sameText(details.getNewsId(), newsId)) {
      if (details.getTickers().size() > 0) {
        provider.showDialog(getTickersDialogId());
      } else {
        Toast.makeText(provider.getActivity(), StringIds.NO_RELATED_TICKERS, Toast.LENGTH_LONG).show();
      }
    } else {
      // Otherwise the details are fetched and cached first, and the callback makes the same
      // dialog-or-toast choice.
      dataSource.requestDetails(newsId, new NewsDetailsCallback() {
        @Override
        public void run() {
          NewsDetailsProxy details = getResult();
          model.setNewsDetails(details);
          if (details.getTickers().size() > 0) {
            provider.showDialog(getTickersDialogId());
          } else {
            Toast.makeText(provider.getActivity(), StringIds.NO_RELATED_TICKERS, Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  }

  /**
   * Dialog ids come from the provider, so each host chooses its own.
   */
  protected int getTickersDialogId() {
    return provider.getTickersDialogId();
  }

  protected int getPdfDialogId() {
    return provider.getPdfDialogId();
  }
}
