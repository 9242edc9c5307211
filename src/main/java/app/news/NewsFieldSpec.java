/*
 * Declares the fields of a news details record: id, attributes, content, chain ids, provider,
 * topics, headline and tickers. Each instance adds itself to a static registry when it is
 * constructed. extractValues has the message parser fill a list of records from the decoded
 * message using that registry; NewsRecordList builds its record list this way.
 */
package app.news;

import app.core.LocalizedItem;
import app.core.ObjectList;

import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class NewsFieldSpec extends LocalizedItem {

	/**
	 * Declared above the static instances, because static initializers run in textual order and
	 * each constructor below adds to this list.
	 */
	private static final ObjectList registry = new ObjectList();

	// defines message payload decoration
	public static NewsFieldSpec
		newsId 			= new NewsFieldSpec( "news id", 			MessageFields.NEWS_ID),
		newsAttributes 	= new NewsFieldSpec( "news attributes", 	MessageFields.NEWS_ATTRIBUTES),
		newsContent 	= new NewsFieldSpec( "news content", 		MessageFields.NEWS_CONTENT),
		nextChainId 	= new NewsFieldSpec( "news next chain ID", 	MessageFields.NEWS_NEXT_CHAIN_ID),
		prevChainId 	= new NewsFieldSpec( "news prev chain ID", 	MessageFields.NEWS_PREV_CHAIN_ID),
		provider 		= new NewsFieldSpec( "news provider", 		MessageFields.NEWS_PROVIDER),
		topics 			= new NewsFieldSpec( "news topics", 		MessageFields.NEWS_TOPICS),
		headline 		= new NewsFieldSpec( "news headline", 		MessageFields.NEWS_HEADLINE),
		tickers 		= new NewsFieldSpec( "news tickers", 		MessageFields.NEWS_TICKERS);
	
	public NewsFieldSpec( String key, MessageFields.FieldValueParser parser ) {
		super( key, parser );
		
		registry.add( this);
	}

	static public ObjectList extractValues( MessageProxy msg ) {
		return MessageParser.fillFromTokens( msg.getDecoded(), registry);
	}
}
