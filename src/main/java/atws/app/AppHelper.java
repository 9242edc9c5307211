package atws.app;

import android.os.Build;
import android.os.Looper;

import atws.shared.util.UiUtils;

import atws.shared.util.SortingHandler;
import app.core.EventHandler;
import app.core.TaskExecutor;

/**
 * TaskExecutor that posts work through UiUtils onto the app thread.
 */
public class AppHelper implements TaskExecutor {
	
	@Override
	public void setHandler(EventHandler executor) {
		// Replaces the default handler created at construction; null is stored as given.
		store = executor;
	}
	
	@Override
	public EventHandler getHandler() {
		return store;
	}
	
	@Override
	public boolean isIdle() {
		// idle while the main queue that post() feeds holds nothing due; before M it cannot be asked
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Looper.getMainLooper().getQueue().isIdle();
	}
	
	@Override
	public void post(Runnable r) {
		UiUtils.runOnAppThread(r);
	}

	private EventHandler store = new SortingHandler();
	
}
