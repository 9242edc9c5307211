/*
 * Receives the SignResponse list for a sign request, or the error text.
 */
package app.sign;

import app.core.ObjectList;

public interface SignCallback {
  void onSignResults(ObjectList signResponses);
  void onSignError(String errorText);
}
