/*
 * Reports picture-in-picture support and keeps a process-wide PiP enabled flag. It also finds app
 * tasks by their base activity class, to bring a task to the front or to finish it. Both task
 * actions go through findAppTask, which returns null when PiP is unsupported, so on such devices
 * they do nothing.
 */
package atws.shared.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.core.SimulationToggle;

import atws.shared.connection.Providers;

import atws.shared.ui.table.RowMatcher;

import java.util.List;

public class PipUtils {

	/**
	 * Only stored and returned here; nothing in this class reads it to decide anything.
	 */
	private static boolean pipEnabled;
	/**
	 * Simulation toggle that can turn off PiP support; it counts as on unless set otherwise.
	 */
	public static final SimulationToggle pipLogger = new SimulationToggle( "Video PIP" );

	public static boolean isPipSupported() {
		// Needs Android O or later, the system PiP feature and the toggle.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
				Providers.getServiceProvider().getApplication().getPackageManager().hasSystemFeature( PackageManager.FEATURE_PICTURE_IN_PICTURE ) &&
				pipLogger.valueOr( true );
	}

	public static boolean isPipEnabled() {
		return PipUtils.pipEnabled;
	}

	public static void setPipEnabled( final boolean pipEnabled ) {
		PipUtils.pipEnabled = pipEnabled;
	}

	@TargetApi( Build.VERSION_CODES.M )
	public static void bringTaskToFront( final Class activityClass ) {
		// Picks the first task whose base activity is not the given class, i.e. the task to return
		// to.
		final ActivityManager.AppTask task = findAppTask( new RowMatcher<ActivityManager.AppTask>() {
			@Override
			public boolean matches( final ActivityManager.AppTask appTask ) {
				final ComponentName componentName = appTask.getTaskInfo().baseActivity;
				// Matching is a substring test of the class name inside the component's short
				// string.
				return componentName != null && !componentName.toShortString().contains( activityClass.getName() );
			}
		} );
		if( task != null ) {
			task.moveToFront();
		}
	}

	@TargetApi( Build.VERSION_CODES.M )
	public static void finishTask( final Class activityClass ) {
		// Picks the first task whose base activity is the given class; tasks without a base
		// activity are skipped.
		final ActivityManager.AppTask task = findAppTask( new RowMatcher<ActivityManager.AppTask>() {
			@Override
			public boolean matches( final ActivityManager.AppTask appTask ) {
				final ComponentName componentName = appTask.getTaskInfo().baseActivity;
				return componentName != null && componentName.toShortString().contains( activityClass.getName() );
			}
		} );
		if( task != null ) {
			task.finishAndRemoveTask();
		}
	}

	private static AppTask findAppTask( final RowMatcher<AppTask> matcher ) {
		if( !isPipSupported() ) {
			return null;
		}
		final List<ActivityManager.AppTask> appTasks =
				( ( ActivityManager ) Providers.getServiceProvider().getApplication().getSystemService( Context.ACTIVITY_SERVICE ) ).getAppTasks();
		AppTask result = null;
		// Tasks are tested in the order ActivityManager returns them; the first match wins.
		for( int i = 0; i < appTasks.size(); i++ ) {
			final AppTask appTask = appTasks.get( i );
			if( matcher.matches( appTask ) ) {
				result = appTask;
				break;
			}
		}
		return result;
	}

}
