/*
 * Callback for contract updates with display parts and a recalculate flag, plus text notices.
 */
package app.fix;

public interface UpdateListener {
	void onUpdate(String contract, String title, String suffix, String digits2, boolean recalculate);

	void onNotice(String text);
}
