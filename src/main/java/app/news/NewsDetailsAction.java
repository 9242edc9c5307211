/*
 * Adapts message-handler callbacks onto a NewsDetailsHandler. A received message is parsed into a
 * NewsRecordList and passed to onDetails, error text goes to onError, and reset is reported as
 * onTimeout. Two nested request types supply a type string.
 */
package app.news;

import handlers.Checkable;
import handlers.MessageHandler;
import handlers.Typed;

import messages.MessageProxy;

public class NewsDetailsAction extends MessageHandler {

	protected final NewsDetailsHandler handler;
	
	/**
	 * Private, so instances can only be created through the nested request subclasses.
	 */
	private NewsDetailsAction( NewsDetailsHandler handler ) {
		
		this.handler = handler;
	}
	
	@Override
	protected void handleMessage( MessageProxy message ) {
		
		final NewsMessage.NewsRecordList response = new NewsMessage.NewsRecordList( message );

	    handler.onDetails( response );
	}

	@Override
	protected void showMessage(String message) {

		handler.onError( message );
	}
	
	@Override
	public void reset() {

		handler.onTimeout();
	}

	// request for all news details fields
	public static class AllFieldsNewsDetailsRequest extends NewsDetailsAction implements Typed {
		
		public AllFieldsNewsDetailsRequest( NewsDetailsHandler handler ) {
			super( handler );
		}
		
		@Override
	    public String getType() {
	    	
	        return "news.details.all.fields";
	    }
	}

	// request that stays valid only while the handler reports isPdf
	public static class PdfNewsDetailsRequest extends NewsDetailsAction implements Checkable.Validator, Typed {
		
		public PdfNewsDetailsRequest( NewsDetailsHandler handler ) {
			super( handler );
		}

		@Override
		public boolean isValid() { return handler.isPdf(); }
		
		@Override
	    public String getType() {
	    	
	        return "news.details.all.fields";
	    }
	}
	
	public interface NewsDetailsHandler {
		
		void onTimeout();
		void onDetails( NewsMessage.NewsRecordList response );
		void onError( String error );
		boolean isPdf();
	}
}
