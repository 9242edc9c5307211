/*
 * Bit values for news attributes, in groups whose values overlap. Record attributes use 1, 2 and
 * 4; the bulk reply uses 1; the remaining detail bits run from 1 to 64. A mask is therefore only
 * meaningful against its own group. The collector tests pdf and final against record attributes,
 * and NewsBulkResponse tests bulkHasMore against bulk attributes.
 */
package app.news;

import base.CheckScanCallback;

/**
 * flags for news records
 */
public class NewsFlags {

	public static final CheckScanCallback hotFlag = 	new CheckScanCallback(1L, "news_details_hot");
	public static final CheckScanCallback pdfFlag =	 	new CheckScanCallback(2L, "news_details_pdf");
	public static final CheckScanCallback finalFlag =	new CheckScanCallback(4L, "news_details_final");

	public static final CheckScanCallback bulkHasMoreFlag = 	new CheckScanCallback(1L, "news_bulk_has_more");

	public static final CheckScanCallback contentFlag = 	new CheckScanCallback(1L, "news_details_content");
	public static final CheckScanCallback headlineFlag =	new CheckScanCallback(2L, "news_details_headline");
	public static final CheckScanCallback nextPreviousFlag =	new CheckScanCallback(4L, "news_details_next_previous");
	public static final CheckScanCallback topicsFlag =		new CheckScanCallback(8L, "news_details_topics");
	public static final CheckScanCallback tickersFlag =		new CheckScanCallback(16L, "news_details_tickers");
	public static final CheckScanCallback providerFlag =	new CheckScanCallback(32L, "news_details_provider");
	public static final CheckScanCallback sourceFlag =		new CheckScanCallback(64L, "news_details_source");

	public static long combineFlags(CheckScanCallback[] values) {
		// Example: contentFlag, headlineFlag and topicsFlag give 1|2|8 = 11. An empty array gives
		// 0, and a repeated flag changes nothing.
		long flags = 0L;
		for (int i = 0; i < values.length; i++) {
			flags |= values[i].getValue().longValue();
		}
		return flags;
	}
}
