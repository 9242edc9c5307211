/*
 * Turns a tws link into an Intent for a MobileTool: the Uri host picks the tool, which builds the
 * Intent, and then shared flags and the link's query and user info are added as extras. Small
 * helpers test schemes and special link strings, and one opens the system data usage settings.
 */
package atws.shared.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import app.core.AppLog;

import atws.shared.connection.Providers;

/**
 * Given a tool ID (the URI host) builds corresponding tool Intent.
 * All tools are defined in MobileTool enumeration
 */
public class TwsLinkUtil {

	/**
	 * For example, a link with host "wls" and path "/Page1" selects WATCHLIST, which looks up
	 * "Page1" as the page title. Null comes back when there is no application, the code is unknown
	 * or the tool returns null.
	 */
	public static Intent buildToolIntent( final Uri data ) {
		final String toolCode = data.getHost();
		Application context = Providers.getServiceProvider().getApplication();
		if( context == null ) {
			return null;
		}

		MobileTool mobileTool = MobileTool.findByCode( toolCode );

		if( mobileTool == null ) {
			AppLog.warn( "TwsLinkUtil.getTWSLinkIntent Can't find tool for id " + toolCode );
			return null;
		}

		// The whole Uri is passed on so tools can read its path segments.
		final Intent intent = mobileTool.createIntent( context, data );
		if( intent == null ) {
			AppLog.warn( "TwsLinkUtil.getTWSLinkIntent Can't create intent for tool with id " + toolCode );
			return null;
		}

		//flags to prevent new instance creation
		intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
		intent.setAction( Intent.ACTION_MAIN );
		// Extras record the tool code, mark the launch as not coming from the nav menu, and
		// request a transparent activity.
		intent.putExtra( "atws.tws.link.tool", toolCode );
		intent.putExtra( "from_nav_menu", false );
		intent.putExtra( "atws.activity.transparent", true );
		final String query = data.getQuery();
		if( AppLog.isNotEmpty( query ) ) {
			intent.putExtra( "atws.uri.query", query );
		}
		// The Uri's user info is carried as the conidex extra.
		final String uri = data.getUserInfo();
		if( AppLog.isNotEmpty( uri ) ) {
			intent.putExtra( "atws.uri.conidex", uri );
		}
		return intent;
	}

	public static MobileTool getToolForUri( final Uri uri ) {
		return MobileTool.findByCode( uri.getHost() );
	}

	public static boolean isTwsScheme( final String scheme ) {
		return AppLog.equalsIgnoreEmpty( "tws", scheme );
	}

	public static boolean isDataUsageScheme( final String scheme ) {
		return AppLog.equalsIgnoreEmpty( "datausage", scheme );
	}

	public static boolean isHttpScheme( final String scheme ) {
		return AppLog.equalsIgnoreEmpty( "http", scheme ) || AppLog.equalsIgnoreEmpty( "https", scheme );
	}

	public static boolean isFileScheme( final String scheme ) {
		return AppLog.equalsIgnoreEmpty( "file", scheme );
	}

	public static boolean isAutoHelpLink( final String uriString ) {
		return AppLog.equalsIgnoreEmpty( "ibkey://auto_help.html", uriString );
	}

	public static boolean isTradingSettingsLink( final String uriString ) {
		return AppLog.equalsIgnoreEmpty( "tradingsettings", uriString );
	}

	/**
	 * Targets the settings component by explicit name and starts it only when it resolves;
	 * failures are logged and never thrown.
	 */
	public static void openDataUsageSettings( final Activity activity ) {
		try {
			AppLog.logWithFlag( "opening Android/Settings/DataUsage...", true );
			final Intent intent = new Intent();
			intent.setComponent( new ComponentName( "com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity" ) );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
			if( UiUtils.canResolveIntent( intent ) ) {
				activity.startActivity( intent );
			} else {
				AppLog.warn( "Failed to open Android/Settings/DataUsage no activity to open it. Old Android version ? (available from Android 6 and on some 5 builds)" );
			}
		} catch( final Exception e ) {
			AppLog.logError( "Unable to open Android/Settings/DataUsage: " + e, e );
		}
	}
}
