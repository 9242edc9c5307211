/*
 * Builds a single news details result from one or more record batches. Each onDetails call walks
 * the records in the batch, appending content bytes, overwriting id, chain ids, topics, provider
 * and headline with any non-empty value, and adding parsed tickers. The accumulated result is
 * handed to the callback only when the batch's last record carries the final attribute bit.
 * Timeouts and errors are logged and passed to the callback as text.
 */
package app.news;

import app.core.AppLog;
import text.TextTemplates;

import messages.Message2;
import messages.fields.MessageFields;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * collects news details data and provides callback mechanics for listening results
 */
public class NewsDetailsCollector implements NewsDetailsAction.NewsDetailsHandler {
	/**
	 * Set once a batch ending in the final bit has been delivered. isPdf returns this value, not
	 * the pdf attribute.
	 */
	private boolean done;
	/**
	 * A single proxy is reused across calls, so content and tickers keep accumulating over every
	 * batch this collector receives.
	 */
	private final NewsDetailsProxy details = new NewsDetailsProxy();
	private final NewsDetailsCallback callback;

	public NewsDetailsCollector(NewsDetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onDetails(NewsMessage.NewsRecordList response) {
		// Both flags are local to this call, so only the batch that completes the result decides
		// pdfContent.
		boolean isPdf = false;
		boolean isEomRd = false;
		Iterator i = response.getRecords().iterator();
		while(i.hasNext()) {
			Message2 m = (Message2)i.next();

			Long attributes = MessageFields.NEWS_ATTRIBUTES.get(m);
			// once a message is flagged as pdf, the flag stays set
			if( !isPdf )
				isPdf = attributes != null && ( attributes.longValue() & NewsFlags.pdfFlag.getValue().longValue() ) != 0;
			
			// Overwritten by each record, so only the last record of the batch decides completion.
			// Example: attributes 6 (2|4) sets both pdf and final; attributes 2 sets pdf alone.
			isEomRd = attributes != null && ( attributes.longValue() & NewsFlags.finalFlag.getValue().longValue() ) != 0;
			
			// copy content
			byte[] contentBytes = MessageFields.NEWS_CONTENT.get(m);
			// Records that have missing or empty content add nothing.
			if(contentBytes != null && contentBytes.length > 0) {
				details.appendContent(contentBytes);
			}

			// get news id
			String newsId = MessageFields.NEWS_ID.get(m);
			if(AppLog.isNotEmpty(newsId)) {
				details.setNewsId(newsId);
			}

			// get prev news id
			String prevChainId = MessageFields.NEWS_PREV_CHAIN_ID.get(m);
			if(AppLog.isNotEmpty(prevChainId)) {
				details.setPrevChainId(prevChainId);
			}

			// get next news id
			String nextChainId = MessageFields.NEWS_NEXT_CHAIN_ID.get(m);
			if(AppLog.isNotEmpty(nextChainId)) {
				details.setNextChainId(nextChainId);
			}

			// get topics
			String topics = MessageFields.NEWS_TOPICS.get(m);
			if(AppLog.isNotEmpty(topics)) {
				details.setTopics(topics);
			}

			// get provider
			String provider = MessageFields.NEWS_PROVIDER.get(m);
			if(AppLog.isNotEmpty(provider)) {
				details.setProvider(provider);
			}

			// get headline
			String headline = MessageFields.NEWS_HEADLINE.get(m);
			if(AppLog.isNotEmpty(headline)) {
				details.setHeadline(headline);
			}

			// get tickers
			String tickers = MessageFields.NEWS_TICKERS.get(m);
			if(AppLog.isNotEmpty(tickers)) {
				// Tickers are appended and never replaced, so repeats across records or batches
				// are kept.
				details.getTickers().addAll(NewsTickerData.parseTickers(tickers));
			}
		}

		// mark done
		if(isEomRd) {
			done = true;
			details.setPdfContent(isPdf);
			callback.onDetails(details);
		}
	}

	@Override
	public void onTimeout() {
		AppLog.logAlert("requestNewsDetails failed by time out");
		// The user-facing text comes from the localized timeout template rather than the logged
		// message.
		callback.onError(TextTemplates.get(TextTemplates.REQUEST_TIMEOUT));
	}

	@Override
	public void onError(String message) {
		AppLog.logAlert("requestNewsDetails failed:" + message);
		callback.onError(message);
	}

	@Override
	public boolean isPdf() {
		return done;
	}

	public interface NewsDetailsCallback {

		void onError(String error);

		void onDetails(NewsDetailsProxy details);
	}

	/**
	 * Its setters are private, so only the enclosing collector can fill it; callers read it
	 * through getters.
	 */
	public static class NewsDetailsProxy {

		private boolean pdfContent;
		private String newsId;
		private String nextChainId;
		private String prevChainId;
		private String provider;
		private String topics;
		private String headline;
		/**
		 * Raw bytes from every batch, decoded as UTF-8 only when text is requested.
		 */
		private final ByteArrayOutputStream content = new ByteArrayOutputStream();
		private final List<NewsTickerData> tickers = new ArrayList<NewsTickerData>();

		public boolean isPdfContent() {
			return pdfContent;
		}

		public String getNewsId() {
			return newsId;
		}

		public byte[] getContentBytes() {
			// toByteArray returns a fresh copy, so callers cannot change the collected content.
			return content.toByteArray();
		}

		public String getPrevChainId() {
			return prevChainId;
		}

		public String getNextChainId() {
			return nextChainId;
		}

		public String getProvider() {
			return provider;
		}

		public String getHeadline() {
			return headline;
		}

		public List<NewsTickerData> getTickers() {
			// Returns the live list; the collector adds to it directly.
			return tickers;
		}

		private void setPdfContent(boolean pdfContent) {
			this.pdfContent = pdfContent;
		}

		private void setNewsId(String newsId) {
			this.newsId = newsId;
		}

		private void setPrevChainId(String prevChainId) {
			this.prevChainId = prevChainId;
		}

		private void setNextChainId(String nextChainId) {
			this.nextChainId = nextChainId;
		}

		private void setProvider(String provider) {
			this.provider = provider;
		}

		private void setTopics(String topics) {
			this.topics = topics;
		}

		private void setHeadline(String headline) {
			this.headline = headline;
		}

		public boolean isMarkupContent() {
			String contentStr;
			try {
				// UTF-8 is a charset every Java platform must support, so the default-charset
				// fallback below is not expected to run.
				contentStr = this.content.toString("UTF-8");
			} catch(UnsupportedEncodingException e) {
				AppLog.logError("Failed to get news content with charset UTF-8", e);
				contentStr = this.content.toString();
			}
			// The whole decoded content is passed to NewsUtils.isBrowserUrl to decide whether it
			// counts as markup.
			return NewsUtils.isBrowserUrl(contentStr);
		}

		void appendContent(byte[] contentBytes) {
			try {
				// ByteArrayOutputStream inherits the IOException declaration from OutputStream, so
				// this catch is required by the compiler.
				this.content.write(contentBytes);
			} catch(IOException e) {
				AppLog.logAlert("Failed to write content = '" + new String(contentBytes) + "'");
			}
		}

		/**
		 * get news details content text
		 * @return news details content text
		 */
		public String getContentText() {
			String contentStr;
			try {
				contentStr = this.content.toString("UTF-8");
			} catch(UnsupportedEncodingException e) {
				AppLog.logError("Failed to get news content with charset UTF-8", e);
				contentStr = this.content.toString();
			}
			// For markup content, the first URL found from offset 0 replaces the text. If no URL
			// is found, the full decoded text is returned.
			if(isMarkupContent()) {
				String urlHref = NewsUtils.findUrl(contentStr, 0);
				if(AppLog.isNotEmpty(urlHref)) {
					return urlHref;
				}
			}
			return contentStr;
		}

		@Override
		public String toString() {
			// The headline is omitted, and the content is rendered with the platform default
			// charset.
			return "NewsDetailsProxy [ m_newsId=" + newsId + ",m_isPdfContent=" + pdfContent	+
				( AppLog.isNotEmpty(prevChainId) ? ", m_prevChainId=" + prevChainId : "") +
				( AppLog.isNotEmpty(nextChainId) ? ", m_nextChainId=" + nextChainId : "") +
				( AppLog.isNotEmpty(provider)    ? ", m_provider=" + provider : "") +
				( AppLog.isNotEmpty(topics)      ? ", m_topics=" + topics : "") +
				( !tickers.isEmpty()             ? ", m_tickers=" + tickers : "") +
				", m_content=" + content.toString() + "]";
		}
	}
}
