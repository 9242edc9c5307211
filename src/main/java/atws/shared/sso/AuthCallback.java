/*
 * Receives the outcome of an AuthRequest: result properties or a cancellation.
 */
package atws.shared.sso;

import java.util.Properties;

public interface AuthCallback {

  void onResult(AuthRequest toRetry, Properties res);

  void onCancel();
}
