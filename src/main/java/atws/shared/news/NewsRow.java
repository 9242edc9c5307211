/*
 * Wraps one NewsDataRecord as a row of the news list, mapping the record's fields onto the row's
 * accessors and building the headline text once, at construction. Rows of empty records are marked
 * selected, which the list logic treats as empty placeholders, and flagged records start
 * highlighted until clearHighlight is called. RowState tracks the Load More row's progress, and
 * the PDF and hot attributes are bits read from the record. getTimeAgo picks a time or date format
 * for the display time by the item's age.
 */
package atws.shared.news;

import android.text.format.DateUtils;

import atws.shared.util.UiUtils;

import app.core.AppLog;
import app.core.DateTimeUtils;

import app.table.Row;

import app.news.NewsDataRecord;
import app.news.NewsFlags;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NewsRow extends Row {
  private final NewsDataRecord data;
  private final CharSequence headline;
  private boolean highlighted3;
  private RowState state = RowState.NONE;
  private final long creationTime;
  /**
   * One Calendar shared by every row; getTimeAgo changes its time zone and time on each call.
   */
  private static final Calendar calendar = Calendar.getInstance();

  public String getSymbol() {
    return data.getNewsId();
  }

  public String getHeadline() {
    return data.getSource();
  }

  public String getDescription() {
    return data.getProvider();
  }

  public String getBodyText() {
    return data.getHeadline();
  }

  public String getTimestamp() {
    return data.getDisplayTime();
  }

  /**
   * The sort key used by DateComparator; it is null when the row has no record.
   */
  public String getNewsId() {
    return data != null ? data.getReceiptTime() : null;
  }

  public boolean isHeader() {
    return false;
  }

  public static enum RowState {
    NONE, FINISHED, IN_PROGRESS, IN_PAUSE; 
    public boolean isInProgress() {
      return this == IN_PROGRESS;
    }
    public boolean isPaused() {
      return this == IN_PAUSE;
    }
  }

  public boolean isImportant() {
    // The attributes may be null, which counts as not set; otherwise the PDF bit is masked out.
    return data.getAttributes() != null && (data.getAttributes() & NewsFlags.pdfFlag.value()) != 0;
  }

  public boolean isAlert() {
    return data.getAttributes() != null && (data.getAttributes() & NewsFlags.hotFlag.value()) != 0;
  }

  public boolean isHighlighted3() {
    return highlighted3;
  }

  public CharSequence getHeadlineText() {
    return headline;
  }

  public RowState getState() {
    return state;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public void clearHighlight() {
    highlighted3 = false;
  }

  /**
   * The headline is empty for an empty record, the raw HTML headline when UiUtils.isAlwaysEnabled
   * is true, and otherwise the headline prefixed with getTimeAgo. A parse failure is logged and
   * leaves it empty. The record must be non-null, since isEmpty is called on it.
   */
  public NewsRow(NewsDataRecord data) {
    this.creationTime = System.currentTimeMillis();
    this.data = data;
    CharSequence text = "";
    try {
      text = data.isEmpty() ? "" : (UiUtils.isAlwaysEnabled() ? UiUtils.fromHtmlText(this.data.getHeadline()): buildHeadline());
    } catch (Exception e) {
      AppLog.logError("Failed tuo parse headline '" + data, e);
    }
    this.headline = text;
    setSelected(data.isEmpty());
    highlighted3 = data.isFlagged();
  }

  public void setState(RowState state) {
    this.state = state;
  }

  private CharSequence buildHeadline() {
    return UiUtils.fromHtmlText(getTimeAgo() + " " + this.data.getHeadline());
  }

  public String getTimeAgo() {
    String orderDateTime = this.data.getDisplayTime();
    if (AppLog.isEmptyText(orderDateTime)) {
      return "";
    }
    Date now = new Date();
    Date orderDate = DateTimeUtils.parseDate(orderDateTime, calendar);
    calendar.setTimeZone(TimeZone.getDefault());
    // diff is in milliseconds; a display time in the future gives a negative diff.
    final long diff = now.getTime() - orderDate.getTime();
    calendar.setTime(now);
    int nowYear = calendar.get(Calendar.YEAR);
    int nowMonth = calendar.get(Calendar.MONTH) + 1;
    int nowDate = calendar.get(Calendar.DATE);
    calendar.setTime(orderDate);
    int orderYear = calendar.get(Calendar.YEAR);
    int orderDate0 = calendar.get(Calendar.DATE);
    // The year, month and day must all match for the item to count as the same day.
    boolean isSameDay = nowYear == orderYear && nowMonth == calendar.get(Calendar.MONTH) + 1 && nowDate == orderDate0;
    String timeAgo;
    // Examples: an item 3 minutes old, even from just before midnight, shows time with seconds; 2
    // hours old on the same day shows the time; 20 days old from last year gives formatDate with
    // true; 3 days old in the same year gives formatDateShort with false.
    if (isSameDay || diff < 5 * DateUtils.MINUTE_IN_MILLIS) {
      // if the order was between midnight and now we display just the time.
      if (diff < 5 * DateUtils.MINUTE_IN_MILLIS) {
        timeAgo = DateTimeUtils.formatTimeSeconds(orderDateTime, calendar);
      } else {
        timeAgo = DateTimeUtils.formatTime(orderDateTime, calendar);
      }
    } else if (orderYear < nowYear) {
      // Past 14 days the date formatters get true, otherwise false.
      if (diff > (DateUtils.DAY_IN_MILLIS * 14L)) {
        timeAgo = DateTimeUtils.formatDate(orderDateTime, calendar, true);
      } else {
        timeAgo = DateTimeUtils.formatDate(orderDateTime, calendar, false);
      }
    } else {
      if (diff > (DateUtils.DAY_IN_MILLIS * 14L)) {
        timeAgo = DateTimeUtils.formatDateShort(orderDateTime, calendar, true);
      } else {
        timeAgo = DateTimeUtils.formatDateShort(orderDateTime, calendar, false);
      }
    }
    return timeAgo;
  }

  public String toString() {
    return "NewsRow [" + data + "]";
  }
}
