package atws.shared.activity.booktrader;

/**
 * Keeps the state of a BookTrader panel that outlives the screen: the time of the last touch and
 * the table model.
 */
public interface BookTraderCallback {
	void setLastTouch(long time);

	long getLastTouch();

	BookTraderModel getModel();
}
