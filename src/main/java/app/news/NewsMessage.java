/*
 * Builds outgoing news messages of type "Z" and wraps incoming replies. Request type codes are "C"
 * with a predefined code and "P" otherwise for typed messages, "R" for requests and "D" for
 * deletes. Message bodies are written by anonymous subclasses that override appendBody using the
 * captured arguments. NewsRecordList and NewsBulkResponse parse replies using the NewsFieldSpec
 * and NewsDataField registries.
 */
package app.news;

import app.core.AppLog;
import app.order.OrdersResponse;
import app.table.TableModel;

import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.List;

public	class NewsMessage extends Message2 {

	public NewsMessage() {
		
		super( "Z");
	}

	public static NewsMessage createTypedMessage( final String newsId, final String extraIds, final String predefinedCode, final int orderId, final String customText ) {
		
		// Example: predefinedCode "X1" gives "C"; null or "" gives "P".
		final String requestType = AppLog.isNotEmpty(predefinedCode) ? "C" : "P";
		
		return buildMessage(newsId, extraIds, predefinedCode, requestType, orderId, customText) ;
	}

	public static NewsMessage createRequestMessage( final String newsId, final String extraIds, final String predefinedCode, final String requestId, final int orderId, final String customText ) {

		NewsMessage newsMsg = buildMessage(newsId, extraIds, predefinedCode, "R", orderId, customText);
		// The request id is added as a separate field, outside the appendBody override.
		newsMsg.addField( MessageFields.REQUEST_ID.create( requestId ));
		return newsMsg;
	}
	
	private static NewsMessage buildMessage(final String newsId, final String extraIds, final String predefinedCode, final String requestType,
			final int orderId, final String customText ) {
		
		final NewsMessage newsMsg = new NewsMessage(){
			@Override
			public void appendBody(StringBuffer sb) {

				MessageFields.REQUEST_TYPE.append( sb, requestType);		// request type id

				MessageFields.NEWS_ID.append( sb, newsId);			// news id

				MessageFields.EXTRA_IDS.append( sb, extraIds);			// extra ids

				MessageFields.PREDEFINED_CODE.append( sb, predefinedCode);	// predefined archive code

				// Written only for a positive id that is not the table's NO_INDEX marker, so 0 and
				// negative ids are omitted.
				if( orderId > 0 && orderId != TableModel.NO_INDEX )
					MessageFields.ORDER_ID.append( sb, orderId );		// order id

				if( AppLog.isNotEmpty( customText ))		// note
					MessageFields.NOTE_TEXT.append( sb, customText );
			}
		};
		
		newsMsg.addIdentifier();
		return newsMsg;
	}
	
	public static NewsMessage createEmpty() {
		
		NewsMessage newsMsg = new NewsMessage();
		newsMsg.addIdentifier();
		
		return newsMsg;
	}
	
	public static NewsMessage createPredefined( String predefinedCode ) {
		return createWithIds( "C", predefinedCode);		// request type id = "C" + predefined archive code
	}

	public static NewsMessage createRequest(String requestId) {
		return createWithIds( "R", requestId);			// request type id = "R" + request id
	}

	/**
	 * Returns null when either argument is empty, so callers of createPredefined and createRequest
	 * must check for null.
	 */
	private static NewsMessage createWithIds( String requestType, String ids ) {
		
		if( !AppLog.isEmpty( requestType) && !AppLog.isEmpty( ids )) {

			// Both "C" and "R" place their ids in the PREDEFINED_CODE field, with the query flag
			// set to true. This path sets fields with addField and does not call addIdentifier.
			return (NewsMessage)new NewsMessage()
					.addField( MessageFields.REQUEST_TYPE.create( requestType))
					.addField( MessageFields.PREDEFINED_CODE.create( ids ))
					.addField( MessageFields.QUERY_FLAG.create( true))
			;
		}
		return null;
	}
	
	public static NewsMessage createDeleteMessage( final String newsId, final long receiptTime ) {
		
		NewsMessage newsMsg = new NewsMessage(){
			@Override
			public void appendBody(StringBuffer sb) {

				MessageFields.REQUEST_TYPE.append( sb, "D");					// request type id = "D"

				MessageFields.NEWS_ID.append( sb, newsId);				// news id

				// The receipt time is written only when AppLog does not report it as unset.
				if( !AppLog.isUnsetLong( receiptTime ))			// receipt time
					MessageFields.RECEIPT_TIMESTAMP.append( sb, receiptTime);
			}
		};
		
		newsMsg.addIdentifier();
		return newsMsg;
	}
	
    /**
     * Holds detail records parsed with the NewsFieldSpec registry. NewsDetailsAction passes this
     * list to its handler's onDetails.
     */
    public static class NewsRecordList {

    	private final List<Message2> records;
    	
    	public List<Message2> getRecords() {
    		return records;
    	}

    	public NewsRecordList(MessageProxy message) {
    		
    		records = NewsFieldSpec.extractValues( message );
    	}
    }

    public static class NewsBulkResponse extends OrdersResponse {

    	private final boolean bulkHasMore;
    	
    	public boolean isBulkHasMore() {
    		return bulkHasMore;
    	}

    	public NewsBulkResponse(MessageProxy message) {
    		super(message);
    		
    		// Missing bulk attributes give false. Example: attributes 3 gives 3 & 1 = 1, so more
    		// data is reported.
    		Long bulkAttributes = MessageFields.BULK_ATTRIBUTES.get( message.getFieldMap());
			bulkHasMore = bulkAttributes != null && ( bulkAttributes.longValue() & NewsFlags.bulkHasMoreFlag.getValue().longValue() ) != 0;
    	}

    	@Override
    	protected void addOrdersFrom(MessageProxy message ) {
    		
			// Headline records are parsed with the NewsDataField registry and appended to the
			// inherited orders list.
			List<Message2> list = NewsDataField.extractValues( message );
			getOrders().addAll( list );
    	}
    }
}
