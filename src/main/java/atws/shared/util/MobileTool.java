/*
 * Maps short link codes to app screens. Each constant holds a code and overrides createIntent to
 * build the Intent for its screen, looking up the activity class through Providers.getNavigation()
 * at call time. findByCode turns a code back into a constant, and toJsonArray lists every code in
 * declaration order. getPathSegments reads the path segments of a Uri passed as the first
 * argument. A null result from createIntent means the tool cannot be opened now.
 */
package atws.shared.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.control.Control;

import app.core.AppLog;

import atws.shared.activity.watchlist.QuotesPageManager;

import atws.shared.connection.Providers;

import atws.shared.orders.OrdersTradesTab;

import atws.shared.persistent.PersistentSettings;

import atws.shared.persistent.QuotePagePersistentItem;

import java.util.List;

import org.json.JSONArray;

import remote.mobile.tools.model.ToolCatalog;

// Enumerates the tools in the app which can be launched via a tws link.
public enum MobileTool {

	/**
	 * The code for this constant is the name of the matching ToolCatalog tool rather than a
	 * literal.
	 */
	MTA( ToolCatalog.Tool.MTA.name() ) {
		@Override
		public Intent createIntent( Context baseContext, Object ... objects ) {
			return new Intent( baseContext, Providers.getNavigation().getMtaActivityClass() );
		}
	},

	PORTFOLIO( "prt" ) {
		@Override
		public Intent createIntent( Context baseContext, Object ... objects ) {
			return new Intent( baseContext, Providers.getNavigation().getPortfolioActivityClass() );
		}
	},

	ACCOUNT( "acn" ) {
		@Override
		public Intent createIntent( Context baseContext, Object ... objects ) {
			return new Intent( baseContext, Providers.getNavigation().getAccountActivityClass() );
		}
	},

	ORDERS( "ods" ) {
		@Override
		public Intent createIntent( Context baseContext, Object ... objects ) {
			// Built through OrderTradesIntentBuilder with resetFilter set, so the extras carry the
			// Orders tab index and the reset-filter flag; TRADES does the same for its tab.
			return new OrderTradesIntentBuilder( OrdersTradesTab.ORDERS )
			.setResetFilter( true )
			.buildIntent( baseContext );
		}
	},

	TRADES( "tds" ) {
		@Override
		public Intent createIntent( Context baseContext, Object ... objects ) {
			return new OrderTradesIntentBuilder( OrdersTradesTab.TRADES )
			.setResetFilter( true )
			.buildIntent( baseContext );
		}
	},

	CALENDAR( "cld" ) {
		@Override
		public Intent createIntent( Context baseContext, Object ... objects ) {
			return new Intent( baseContext, Providers.getNavigation().getCalendarActivityClass() );
		}
	},

	SCANNERS( "scn" ) {
		@Override
		public Intent createIntent( Context baseContext, Object ... objects ) {
			return new Intent( baseContext, Providers.getNavigation().getScannerActivityClass() );
		}
	},

	VIDEO( "video" ) {
		@Override
		public Intent createIntent( Context baseContext, Object ... objects ) {
			// Both the allowed and the supported check must pass; otherwise null is returned, and
			// TwsLinkUtil.buildToolIntent logs that and returns null.
			if( !Control.getInstance().stopAuth().isVideoAllowed() || !Control.getInstance().stopAuth().isVideoSupported() ) {
				return null;
			}
			return new Intent( baseContext, Providers.getNavigation().getVideoActivityClass() );
		}
	},

	WATCHLIST( "wls" ) {
		// format: page_id, where page_id is page title
		@Override
		public Intent createIntent( Context baseContext, Object ... objects ) {
			// objects[0] is passed as a single vararg, so getPathSegments sees it as its first
			// element; a non-Uri argument gives null and the plain watchlist intent is returned.
			List<String> p = getPathSegments( objects[0] );
			final Intent intent = new Intent( baseContext, Providers.getNavigation().getWatchlistActivityClass() );

			if( AppLog.isNullOrEmpty( p ) ) {
				AppLog.warn( "TwsLinkUtil.getTWSLinkIntent Can't create intent for WATCHLIST tool with page id info" );
				return intent;
			}

			final String pageId = p.get( 0 );
			PersistentSettings ps = QuotesPageManager.getPersistentSettings();
			// Without persistent settings no page can be matched, so the watchlist opens without a
			// page extra.
			if( ps == null ) {
				return intent;
			}

			// i counts pages in stored order, and the first page whose symbol equals the first
			// path segment stores its index; a match on the third page stores 2. With no match the
			// extra is left out.
			int i = 0;
			for( final QuotePagePersistentItem item : ps.getQuotePages() ) {
				if( AppLog.isEqualString( item.getSymbol(), pageId ) ) {
					intent.putExtra( "atws.form.quotes.id_or_name", i );
					break;
				}
				i++;
			}
			return intent;
		}
	},

	IBBOT_FYI( "fyi" ) {
		// format: fyi_id
		@Override
		public Intent createIntent( Context baseContext, Object ... objects ) {
			// Null is returned when the bot is not allowed or the Uri has no path segments;
			// otherwise the first segment becomes "itemId" in the args bundle handed to the bot
			// activity.
			if( Control.getInstance().stopAuth().isIbBotAllowed() ) {
				List<String> p = getPathSegments( objects );

				if( !AppLog.isNullOrEmpty( p ) ) {
					final String fyiId = p.get( 0 );
					final Bundle args = new Bundle();

					args.putString( "itemId", fyiId );
					final Intent intent = new Intent( baseContext, Providers.getNavigation().getIbBotActivityClass() );
					intent.putExtra( "atws.bot.intent.id", "fyi2" );
					intent.putExtra( "atws.bot.intent.parameters", args );
					intent.putExtra( "fyi_bot_start", true );
					return intent;
				} else {
					AppLog.warn( "TwsLinkUtil.getTWSLinkIntent Can't create intent for IBBOT tool. Bad params" );
				}
			} else {
				AppLog.warn( "TwsLinkUtil.getTWSLinkIntent Can't create intent for IBBOT tool. IBBot not allowed" );
			}
			return null;
		}
	},

	PORTFOLIO_NEWS( "ptn" ) {
		@Override
		public Intent createIntent( Context baseContext, Object ... objects ) {
			final Intent intent = new Intent( baseContext, Providers.getNavigation().getPortfolioNewsActivityClass() );
			// The extra asks the news screen to open on its news tab.
			intent.putExtra( "atws.activity.news.activetab.news", true );
			return intent;
		}
	},

	;

	// Creates intent to open corresponding tool activity
	public abstract Intent createIntent( final Context baseContext, final Object ... objects );

	/**
	 * Matched against the host of a tws link by findByCode.
	 */
	private String m_code;

	public String getCode() {
		return m_code;
	}

	MobileTool( final String code ) {
		m_code = code;
	}

	/**
	 * Finds MobileTool by code
	 *
	 * @param code - tool code
	 * @return Tool if found, otherwise null
	 */
	public static MobileTool findByCode( final String code ) {
		// Scans constants in declaration order and returns the first whose code matches under
		// AppLog.equalsIgnoreEmpty, or null when none does.
		for( MobileTool tool : values() ) {
			if( AppLog.equalsIgnoreEmpty( tool.getCode(), code ) ) {
				return tool;
			}
		}
		return null;
	}

	/**
	 * Codes appear in declaration order, one entry per constant.
	 */
	public static JSONArray toJsonArray() {
		JSONArray array = new JSONArray();
		MobileTool[] tools = MobileTool.values();
		for( MobileTool tool : tools ) {
			array.put( tool.getCode() );
		}
		return array;
	}

	private static List<String> getPathSegments( Object ... objects ) {
		// Empty arguments or a non-Uri first argument are logged and yield null, which callers
		// check with AppLog.isNullOrEmpty.
		if( objects.length == 0 ) {
			AppLog.warn( "MobileTool.WATCHLIST.getPathSegmentsFromURI no params to create intent" );
			return null;
		}
		if( !( objects[0] instanceof Uri ) ) {
			AppLog.warn( "MobileTool.WATCHLIST.getPathSegmentsFromURI first param not URI type" );
			return null;
		}
		Uri uri = ( Uri ) objects[0];
		return uri.getPathSegments();
	}

}
