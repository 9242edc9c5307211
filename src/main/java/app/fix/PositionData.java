package app.fix;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.prompt.ContractDetails;
import app.prompt.ContractSpec;
import app.prompt.SecType;

/**
 * Holds state for a single position.
 *
 * <p>Classification is delegated to {@link SecType#forCode}.
 */
public class PositionData {

  // Position node.
  private OrderNode   node;
  // Contract spec built from the symbol; null when the symbol is empty.
  private ContractSpec contractSpec;
  // Security type of the node, UNKNOWN until set.
  private SecType     secType = SecType.UNKNOWN;

  public ContractSpec getContractSpec() {
    return contractSpec;
  }

  public OrderNode getPosition() {
    return node;
  }

  public SecType getSecType() {
    return secType;
  }

  /**
   * Returns a debug description.
   */
  @Override
  public String toString() {
    return "PositionData["
        + "conidEx=" + contractSpec
        + "; secType=" + secType
        + "; position=" + node
        + "]";
  }

  // Classifies the parsed position node and stores both node and derived contract spec.
  public void setPosition(OrderNode position) {
    this.node    = position;
    // The node must not be null, as it is dereferenced here before anything is stored.
    this.secType = SecType.forCode(this.node.getSecType());
    // isSymbolMissing is true for an empty symbol, so contractSpec is null exactly when there is no symbol.
    this.contractSpec = position.isSymbolMissing() ? null : new ContractSpec(position.getSymbol());
  }

  // Returns the local symbol, or null for BILL.
  public String getLocalSymbolOrNull() {
    if (SecType.BILL == secType) {
      return null;
    }
    return node.getLocalSymbol();
  }

  // Resolves the table title.
  public String getTitle() {
    return resolveTitle(node, secType);
  }

  // Display title with root-node sec-type dispatch.
  // Param: position node to derive the title from.
  // Param: security type classification.
  // Returns:resolved title; defaults to the position symbol.
  public static String resolveTitle(OrderNode node, SecType secType) {
    String result;
    // Child nodes take the action text, then the contract's long name, ignoring secType.
    if (node.isChild()) {
      result = node.getAction();
      if (AppLog.isEmpty(result)) {
        ContractRecord resolved = node.getContract();
        ContractDetails cd = resolved != null ? resolved.getDetails() : null;
        result = cd != null ? cd.getLongName() : null;
      }
    } else {
      // Root node: pick the title based on the security type
      boolean shortTitles = Control.getInstance().stopAuth().isShortTitles();
      // Futures use the cached title only when short titles are off; with them on, futures follow
      // the trading-class path.
      boolean preferAction = SecType.FUTURE == secType
          && !shortTitles;
      boolean isFx = SecType.FOREX == secType;

      // Forex always uses the cached title, as does any root node without an action.
      if (preferAction || isFx || AppLog.isEmpty(node.getAction())) {
        // Cached title, falling back to the trading class
        result = node.getCachedTitle();
        if (!AppLog.isNotEmpty(result)) {
          result = node.getTradingClass();
        }
      } else {
        // Trading class; the action replaces it when short titles are on and the action is set,
        // or when short titles are off and the trading class is empty
        result = node.getTradingClass();
        String key = node.getAction();
        // With short titles on, a set action wins; with them off, the action only fills in an
        // empty trading class.
        boolean hasValue = shortTitles
            ? !AppLog.isEmpty(key)
            : AppLog.isEmpty(result);
        if (hasValue) {
          result = key;
        }
      }
    }
    // Every path ends here, so the symbol is the last fallback when no title was found.
    return AppLog.isEmpty(result) ? node.getSymbol() : result;
  }
}
