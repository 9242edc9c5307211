/*
 * Forwards a news details reply to a GUI listener. Each received message is wrapped in a
 * NewsBulkResponse and passed to onDetails, and error text goes to onError. The news id is read
 * from the listener on every call. wantsPdf is fixed at construction and is false with the
 * one-argument constructor.
 */
package app.news;

import handlers.MessageHandler;
import handlers.StatusListener;

import messages.MessageProxy;

/**
 * this listener extracts news details and call listener listening by GUI
 */
public class NewsDetailsCallbackAdapter extends MessageHandler implements StatusListener {

	private final NewsDetailsListener m_listener;
	private final boolean m_wantsPdf;

	public String getNewsId() {
		return m_listener.getNewsId();
	}

	public boolean getWantsPdf() {
		return m_wantsPdf;
	}

	public NewsDetailsCallbackAdapter(NewsDetailsListener listener) {
		this(listener, false);
	}

	public NewsDetailsCallbackAdapter(NewsDetailsListener listener, boolean wantsPdf) {
		m_listener = listener;
		m_wantsPdf = wantsPdf;
	}

	@Override
	protected void handleMessage(MessageProxy message) {
		m_listener.onDetails(new NewsMessage.NewsBulkResponse(message));
	}

	@Override
	protected void showMessage(String message) {
		m_listener.onError(message);
	}

	public interface NewsDetailsListener {

		String getNewsId();
		void onDetails(NewsMessage.NewsBulkResponse message);
		void onError(String message);
	}
}
