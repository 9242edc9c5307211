/*
 * Keeps one portfolio row as two nodes: state fields (definitions with flag 0x2), which are always
 * stored, and other fields, stored only while the row is live. mergeFrom folds an incoming node
 * into them, merging children by key, registering the row under its FILTER_TEXT value in a shared
 * map and recomputing a derived key field when certain flag fields arrive. buildDetails joins both
 * nodes into a new node, adding live data only while live.
 */
package app.portfolio;

import app.fix.OrderNode;
import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import messages.fields.FixTag;
import messages.fields.MessageFields;
import messages.fields.StringRangeTag;

import java.util.Map;

class PortfolioGroup
{
  private OrderNode liveData = new OrderNode();
  private OrderNode stateData = new OrderNode();
  private boolean live;

  boolean isLive()
  {
    return live;
  }

  boolean hasPendingUpdates()
  {
    return liveData.isBit0Set();
  }

  public int getPosition()
  {
    return stateData.getConid();
  }

  public String getPartitionId()
  {
    return stateData.getAction();
  }

  PortfolioGroup(OrderNode it, boolean liveFlag, Map<String, PortfolioGroup> snapshotStore)
  {
    this.live = liveFlag;
    if (it != null) {
      mergeFrom(it, snapshotStore);
    }
  }

  void mergeFrom(OrderNode it, Map<String, PortfolioGroup> snapshotStore)
  {
    Map<Integer, OrderNode> map;
    // Children always go into the live node, even when the row is not live; a known key is merged
    // into the existing child and a new key is stored as given.
    if (!it.getChildren().isEmpty()) {
      map = this.liveData.getChildren();
      for (Map.Entry<Integer, OrderNode> e : it.getChildren().entrySet()) {
        OrderNode existing = map.get(e.getKey());
        if (existing != null) {
          existing.mergeChildren(e.getValue());
        }
        else {
          map.put(e.getKey(), e.getValue());
        }
      }
    }
    boolean recomputeKey = false;
    for (FixTag tag : it.getFieldList()) {
      MessageFields.FieldValueParser id = tag.getDefinition();
      // flag 0x2 marks state fields; the rest are kept only while live
      if ((id.getFlags() & 0x2) > 0) {
        stateData.replaceField(tag);
        if (id == MessageFields.FILTER_TEXT) {
          register(snapshotStore, (StringRangeTag) tag);
        }
        if (id == MessageFields.SNAPSHOT_FLAG) {
          recomputeKey = true;
        }
        if (id == MessageFields.REFRESH_FLAG) {
          recomputeKey = true;
        }
      }
      else if (live) {
        liveData.replaceField(tag);
        if (id == MessageFields.LIVE_FLAG) {
          recomputeKey = true;
        }
      }
    }
    // Recomputed only when SNAPSHOT_FLAG, REFRESH_FLAG or LIVE_FLAG came in this merge; it
    // combines the live format with the state sec type and open/close and is stored in the live
    // node.
    if (recomputeKey) {
      String keyValue = ContractRecord.normalizeNumber(liveData.getFormat(), 
                                            stateData.getSecType(), 
                                            stateData.getOpenClose());
      FixTag keyTag = MessageFields.COMPUTED_KEY.create(keyValue);
      liveData.replaceField(keyTag);
    }
  }

  void copyMissingInto(OrderNode source)
  {
    for (FixTag tag : stateData.getFieldList()) {
      MessageFields.FieldValueParser id = tag.getDefinition();
      if (source.getField(id) == null) source.addField(tag);
    }
  }

  private void register(Map<String, PortfolioGroup> snapshotStore, StringRangeTag tag)
  {
    // The map holds the latest row registered for each filter text; when another row held that
    // key, its state fields fill gaps in this row before this row takes the entry.
    String key = tag.getValue();
    PortfolioGroup holder = snapshotStore.get(key);
    if (holder == null) {
      snapshotStore.put(key, this);
    }
    else if (holder != this) {
      holder.copyMissingInto(this.stateData);
      snapshotStore.put(key, this);
    }
  }

  void setLive(boolean live)
  {
    // Going from live to not live clears live fields but leaves live children in place.
    if (this.live && !live) this.liveData.getFieldList().clear();
    this.live = live;
    if (Control.isAuthenticating()) AppLog.logWithFlag(stateData.getAction() + " LIVE=" + live, true);
  }

  public OrderNode buildDetails()
  {
    OrderNode it = new OrderNode();
    // State data is copied first, then live data, so when live the live node's contract and parent
    // replace the state ones, and live children replace state children with the same key.
    copyInto(stateData, it);
    if (live) copyInto(liveData, it);
    return it;
  }

  private void copyInto(OrderNode source, OrderNode target)
  {
    for (FixTag tag : source.getFieldList()) {
      target.addField(tag);
    }
    target.setContract(source.getContract());
    target.setParent(source.getParent());
    target.getChildren().putAll(source.getChildren());
  }
}
