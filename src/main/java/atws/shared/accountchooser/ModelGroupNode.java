/*
 * Builds a top-level tree node for one AllocationDetailsHolder. It is always expandable, sits at
 * depth 0, and fills its children with AccountNodes at depth 1 from the holder's allocations when
 * it is constructed. Its label comes from the allocation type, and its id is the type's key, so
 * two roots of the same type count as equal.
 */
package atws.shared.accountchooser;

import account.AllocationDetailsHolder;
import atws.app.R;
import atws.shared.localization.AppResources;

import java.util.List;

/**
 * Root node of the expandable list for one {@link AllocationDetailsHolder}
 * Its children are built from the holder's allocations, see {@link atws.shared.accountchooser.AccountNode}
 */
public class ModelGroupNode extends AccountTreeNode {
    private final AllocationDetailsHolder model;

    AllocationDetailsHolder getModel() {
        return model;
    }

    public ModelGroupNode(AllocationDetailsHolder details, ChooserMode displayMode, List<String> codes) {
        // A null filter keeps every allocation of the holder.
        this(details, null, displayMode, codes);
    }

    public ModelGroupNode(AllocationDetailsHolder model, String filter, ChooserMode displayMode, List<String> codes) {
        super(true, 0, displayMode);
        this.model = model;
        buildChildren(this.model.getAllocations(), filter, 1, codes);
    }

    @Override
    public String toString() {
        AllocationDetailsHolder.AllocationType type = model.getType();
        if (type == AllocationDetailsHolder.AllocationType.MODEL) {
            return AppResources.getString(R.string.MODEL);
        } else if (type == AllocationDetailsHolder.AllocationType.GROUP) {
            return AppResources.getString(R.string.GROUP);
        } else if (type == AllocationDetailsHolder.AllocationType.PROFILE) {
            return AppResources.getString(R.string.PROFILE);
        } else if (type == AllocationDetailsHolder.AllocationType.ACCOUNT) {
            return AppResources.getString(R.string.ACCOUNT);
        } else {
            return AppResources.getString(R.string.UNKNOWN);
        }
    }

    @Override
    public NodeType getType() {
        return NodeType.EXPANDABLE;
    }

    @Override
    public String getAccountId() {
        // Concatenating with the empty string turns the type key into its string form for id
        // comparison.
        return "" + model.getType().getKey();
    }

}
