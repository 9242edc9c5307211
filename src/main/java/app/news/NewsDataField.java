/*
 * Declares the fields of a news headline message. Each instance adds itself to a shared static
 * registry as it is constructed. extractValues hands that registry to the message parser, which
 * fills a list of records from the decoded message; the number of records is then logged.
 */
package app.news;

import app.core.AppLog;
import app.core.LocalizedItem;
import app.core.ObjectList;

import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class NewsDataField extends LocalizedItem {
	
	/**
	 * Must be declared above the static instances, because static initializers run in textual
	 * order and the constructors below add to this list.
	 */
	private static final ObjectList registry = new ObjectList();

	// defines message payload decoration values
	public static NewsDataField
		newsId = 			new NewsDataField( "news id", 			MessageFields.NEWS_ID),
		headline = 			new NewsDataField( "news headline", 	MessageFields.NEWS_HEADLINE),
		displayTime = 		new NewsDataField( "news display time", MessageFields.NEWS_DISPLAY_TIME),
		attributes = 		new NewsDataField( "news attributes", 	MessageFields.NEWS_ATTRIBUTES),
		receiptTime = 		new NewsDataField( "news receipt time", MessageFields.NEWS_RECEIPT_TIME),
		source = 			new NewsDataField( "news source", 		MessageFields.NEWS_SOURCE),
		provider = 			new NewsDataField( "news provider", 	MessageFields.NEWS_PROVIDER);
	
	public NewsDataField( String key, MessageFields.FieldValueParser parser ) {
		super( key, parser );
		
		registry.add( this);
	}

	static public ObjectList extractValues( MessageProxy msg ) {
		
		ObjectList list = MessageParser.fillFromTokens( msg.getDecoded(), registry);
		
		AppLog.info( "35=Z Parsed " + list.size() + " news headlines" );
		
		return list;
	}
}
