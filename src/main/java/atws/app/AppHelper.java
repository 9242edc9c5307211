package atws.app;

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
		// idle state is taken from the UI utility check
		return UiUtils.isLollipopOrLater();
	}
	
	@Override
	public void post(Runnable r) {
		UiUtils.runOnAppThread(r);
	}

	private EventHandler store = new SortingHandler();
	
}
