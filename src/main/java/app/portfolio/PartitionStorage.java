/*
 * Indexes accounts (partitions) by their text tag and arranges them into a root list with
 * children. The constructor adds each account in turn: an account whose parent id (getLabel2)
 * matches a root already added is attached to that root, otherwise it becomes a root itself and an
 * alert is logged. getPartition returns the stored object, while updatePartition and
 * getRootPartitions return results of copy().
 */
package app.portfolio;

import app.fix.Account;
import app.control.Control;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartitionStorage
{
  private List<Account>         partitions;
  private String                positionsHolderId;
  private Map<String, Account>  partitionsById = new HashMap<String, Account>();

  /**
   * Order matters: a child must come after its parent in the list, because only roots added
   * earlier are searched.
   */
  PartitionStorage(List<Account> partitions)
  {
    for (Account source : partitions) {
      addPartition(source);
    }
  }

  public String getPositionsHolderId()
  {
    return positionsHolderId;
  }

  public void setPositionsHolderId(String positionsHolderId)
  {
    if (Control.isAuthenticating()) {
      AppLog.debug("PartitionStorage.setPositionsHolderId() " + positionsHolderId);
    }
    this.positionsHolderId = positionsHolderId;
  }

  public Account getPartition(String rowId)
  {
    return partitionsById.get(rowId);
  }

  private void addPartition(Account partition)
  {
    String rowId = partition.getTextTag();
    // Every account, root or child, is indexed, so getPartition also finds children; a repeated
    // tag replaces the earlier index entry.
    partitionsById.put(rowId, partition);
    String parentRowId = partition.getLabel2();
    if (AppLog.isNotBlank(parentRowId)) {
      if (partitions != null) {
        Account parentPartition = null;
        // Only the top-level list is scanned, so a parent id naming a child account is not matched
        // and the account becomes a root.
        for (Account root : partitions) {
          if (AppLog.equalsIgnoreEmpty(root.getTextTag(), parentRowId)) {
            parentPartition = root;
            break;
          }
        }
        if (parentPartition != null) {
          parentPartition.addChild(partition);
          return;
        }
        AppLog.logAlert("Root partitions with id=" + parentRowId + " not found - will pot this partition as root node");
      }
      else {
        AppLog.logAlert("No root partitions defined to find a parent with id=" + parentRowId + " - " +
                            "will put this partition as root node");
      }
    }
    if (partitions == null) {
      partitions = new ArrayList<Account>();
    }
    partitions.add(partition);
  }

  public Account updatePartition(Account source)
  {
    String rowId = source.getTextTag();
    Account target = partitionsById.get(rowId);
    if (target != null) {
      // Merges the incoming data into the stored account in place; an unknown tag is logged and
      // yields null.
      target.copyFrom(source);
      return target.copy();
    }
    AppLog.debug("not found partition with rowId=" + rowId);
    return null;
  }

  List<Account> getRootPartitions()
  {
    // Returns null rather than an empty list when no root has been added.
    List<Account> result = null;
    if (partitions != null) {
      result = new ArrayList<Account>(partitions.size());
      for (Account root : partitions) {
        result.add(root.copy());
      }
    }
    return result;
  }
}
