/*
 * Saves and restores a view's scroll position in a Bundle or Intent extras. List views store one
 * row position and ScrollViews store x and y offsets; other views are ignored.
 */
package atws.shared.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import atws.shared.ui.table.ScrollControlListView;

/**
 * Helper class for keeping correct position in the view.
 */
public class ScrollPositionHelper {

	private final View view;

	public ScrollPositionHelper( final View view ) {
		this.view = view;
	}

	/**
	 * Zero positions are skipped, which also covers missing keys, since getInt defaults to 0.
	 */
	public void restoreViewport( final Bundle savedState ) {
		if( savedState == null ) {
			return;
		}
		if( view instanceof ScrollControlListView ) {
			int viewportPosition = savedState.getInt( "viewport_position" );
			// The position is handed over as pending rather than applied now, which lets the list
			// apply it itself.
			if( viewportPosition != 0 ) {
				( ( ScrollControlListView ) view ).setPendingBottomPosition( viewportPosition );
			}
		} else if( view instanceof ScrollView ) {
			final ScrollView sw = ( ScrollView ) view;
			final int x = savedState.getInt( "viewport_position_x" );
			final int y = savedState.getInt( "viewport_position_y" );
			if( x != 0 || y != 0 ) {
				sw.scrollTo( x, y );
			}
		}
	}

	/**
	 * Writes the same keys restoreViewport reads; a null bundle is ignored.
	 */
	public void saveViewport( final Bundle outState ) {
		if( outState == null ) {
			return;
		}
		if( view instanceof ScrollControlListView ) {
			outState.putInt( "viewport_position", getViewportPosition() );
		} else if( view instanceof ScrollView ) {
			final ScrollView sw = ( ScrollView ) view;
			final int x = sw.getScrollX();
			final int y = sw.getScrollY();
			outState.putInt( "viewport_position_x", x );
			outState.putInt( "viewport_position_y", y );
		}
	}

	/**
	 * Uses the same keys as saveViewport.
	 */
	public void saveViewportToIntent( final Intent intent ) {
		if( intent == null ) {
			return;
		}
		if( view instanceof ScrollControlListView ) {
			intent.putExtra( "viewport_position", getViewportPosition() );
		} else if( view instanceof ScrollView ) {
			final ScrollView sw = ( ScrollView ) view;
			final int x = sw.getScrollX();
			final int y = sw.getScrollY();
			intent.putExtra( "viewport_position_x", x );
			intent.putExtra( "viewport_position_y", y );
		}
	}

	/**
	 * Only valid for ScrollControlListView; the cast fails for other views, so callers check the
	 * type first.
	 */
	protected int getViewportPosition() {
		final ScrollControlListView view = ( ScrollControlListView ) this.view;
		final Integer pendingBottomPosition = view.getPendingBottomPosition();
		if( pendingBottomPosition != null ) { // a pending position takes precedence over the first visible one
			return pendingBottomPosition;
		} else {
			return view.getFirstVisiblePosition();
		}
	}
}
