/*
 * Wraps one news message as a table row keyed by news id. Each getter reads its field from the
 * held message, returning "" (or 0 for attributes) when there is no message. The flagged state
 * lives only on this object.
 */
package app.news;

import app.core.AppLog;
import app.core.RowFilter;

import messages.Message2;
import messages.fields.MessageFields;

public class NewsDataRecord extends RowFilter {

	public String getNewsId() {
		return message != null ? MessageFields.NEWS_ID.get(message) : "";
	}

	public String getHeadline() {
		return message != null ? MessageFields.NEWS_HEADLINE.get(message) : "";
	}

	public Long getAttributes() {
		return message != null ? MessageFields.NEWS_ATTRIBUTES.get(message) : new Long(0L);
	}

	public String getDisplayTime() {
		return message != null ? MessageFields.NEWS_DISPLAY_TIME.get(message) : "";
	}

	public String getReceiptTime() {
		return message != null ? MessageFields.NEWS_RECEIPT_TIME.get(message) : "";
	}

	public String getSource() {
		return message != null ? MessageFields.NEWS_SOURCE.get(message) : "";
	}

	public String getProvider() {
		return message != null ? MessageFields.NEWS_PROVIDER.get(message) : "";
	}

	public String getTickers() {
		return message != null ? MessageFields.NEWS_TICKERS.get(message) : "";
	}

	@Override
	public Object getKey() {
		// Rows are keyed by news id, so every record without a message shares the key "".
		return getNewsId();
	}

	public boolean isEmpty() {
		return message == null;
	}
	
	/**
	 * Local state set by callers. It is never read from or written to the message.
	 */
	private boolean flagged;
	public boolean isFlagged() {
		return flagged;
	}
	public void setFlagged(boolean newFlagged) {
		flagged = newFlagged;
	}

	public NewsDataRecord(Message2 msg) {
		super(msg);
	}

	@Override
	public String toString() {
		// Each optional part is appended only when non-empty. Provider is not part of this text.
		return "NewsDataRecord [ newsId=" + getNewsId() + "," + "headline=" + getHeadline()  + 
			( getAttributes() != null ? ", attrib="+getAttributes(): "") +
			( AppLog.isNotEmpty(getDisplayTime()) ? ", displayTime="+getDisplayTime(): "") +
			( AppLog.isNotEmpty(getReceiptTime()) ? ", receiptTime="+getReceiptTime(): "") +
			( AppLog.isNotEmpty(getSource()) ? ", source="+getSource(): "") +
			( AppLog.isNotEmpty(getTickers() )? ", tickers="+getTickers(): "") + "]";
	}

	@Override
	protected void updateFrom(RowFilter filter) {
		
	}
}
