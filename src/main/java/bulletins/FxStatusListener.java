package bulletins;

/**
 * Callback that receives each FX status update.
 */
public interface FxStatusListener {

    void onStatus(FxStatus status);

}
