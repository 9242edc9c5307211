package app.marketdata;

import app.core.ObjectList;

/**
 * Callback interface for {@link PairListParser} results.
 */
public interface QuoteListener {
  // Invoked with the parsed items: those built with a name and those built with a code.
  void onResult(ObjectList pairedSymbols, ObjectList codeSymbols);

  // Invoked with an error message when the request fails.
  void onError(String error);
}
