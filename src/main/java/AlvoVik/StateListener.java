package AlvoVik;

/**
 * Callback notified when a flag changes.
 */
public interface StateListener extends Callback {
  /**
   * Called when the flag changes.
   * @param oldFlag the flag before the change.
   * @param newFlag the flag after the change.
   */
  void onFlagChanged(boolean oldFlag, boolean newFlag);
}
