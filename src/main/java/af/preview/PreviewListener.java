/*
 * Callbacks that receive a parsed preview response, an informational message or an error.
 */
package af.preview;

public interface PreviewListener {

    void showResponse(OrderPreviewRequest.Response msg);

    void showMessage(String msg);

    void showError(String msg);

}
