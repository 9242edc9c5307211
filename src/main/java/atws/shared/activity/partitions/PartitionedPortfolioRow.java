/*
 * Models the rows of a partitioned portfolio list. A single row class stands for position, leg,
 * cash, section, subsection, pie and wizard rows, and its RowType tells them apart. A row is built
 * either from a PositionData, which builds its leg rows at once from the order node's children, or
 * from a PartitionedRowSource, whose bindRow stores itself in the matching data field of the new
 * row. Section and subsection data keep ordered child lists and keep each child's index, last flag
 * and parent link in step on every change. The type is settled lazily: getType may turn a POSITION
 * row into CASH or CASH_HEADER_ROW from flags on its order node.
 */
package atws.shared.activity.partitions;

import app.ui.base.BaseItem;
import ar.valsarex.ConnectionInfo;
import app.control.Control;
import app.core.AppLog;
import app.fix.Account;
import app.fix.OrderNode;
import fix.PositionTitles;
import app.prompt.ContractSpec;
import app.prompt.SecType;

import java.util.ArrayList;
import java.util.List;

/**
 * getContract, getPartition, getGroupId and getChildren need position data, so on section,
 * subsection, pie and wizard rows only the type, container, pie, wizard and animation accessors
 * apply.
 */
public class PartitionedPortfolioRow extends BaseItem {

    /**
     * Public because PieRowData is a separate class and assigns it from bindRow, while the nested
     * data classes set their private counterparts directly.
     */
    public PieRowData pieRow;
    private SectionData section;
    private SubsectionData subsection;
    private RowsAnimation animation;
    private WizardRowData wizard;
    /**
     * Holds row children (legs), built during
     * initialization. See {@link #getChildren()}
     */
    private List<PartitionedPortfolioRow> legs;

    private PositionData position;

    /**
     * Final identity of the row, taken from the PositionData id or from the source's getId2;
     * toString prints it.
     */
    private final String rowId;

    /**
     * Not final because getType may rewrite POSITION into CASH or CASH_HEADER_ROW on a later read.
     */
    private RowType type;

    /**
     * Returns the row id exactly as the constructor received it.
     */
    public String ensureState() {
        return rowId;
    }

    public PartitionedPortfolioRow(final String id, final RowType type) {
        this.rowId = id;
        this.type = type;
    }

    /**
     * Position rows take their id from the PositionData, whose ids come from a counter shared by
     * all instances. The constructor then calls getChildren, which builds the leg rows right away.
     */
    public PartitionedPortfolioRow(PositionData source) {
        this(source.getId(), RowType.POSITION);
        position = source;

        // force legs to be built during initialization
        getChildren();
    }

    /**
     * The id and type come from the source before bindRow runs, so the source is handed a row
     * whose identity is already set; bindRow then fills the one data field that matches the
     * source.
     */
    public PartitionedPortfolioRow(final PartitionedRowSource source) {
        this(source.getId2(), source.getType());
        source.bindRow(this);
    }

    public SectionData getSection() {
        return section;
    }

    public SubsectionData getSubsection() {
        return subsection;
    }

    public ContainerTopRowData getContainer() {
        // Prefers the subsection and falls back to the section; it returns null for a row bound to
        // neither.
        return subsection == null ? section : subsection;
    }

    public PositionData getPosition2() {
        return position;
    }

    @Override
    public OrderNode getPosition() {
        // Rows without position data, such as section or pie rows, yield null here rather than
        // failing.
        return position == null ? null : position.getPosition();
    }

    public boolean isLeg() {
        // Goes through getType, so this call may reclassify a POSITION row as a side effect;
        // isCash does the same.
        return getType() == RowType.LEG;
    }

    public boolean isCash() {
        return getType() == RowType.CASH;
    }

    @Override
    public SecType getContract() {
        // Needs position data: getPosition returns null without it, and the getSecType call would
        // then throw a NullPointerException.
        return SecType.forCode(getPosition().getSecType());
    }

    public RowsAnimation getAnimation() {
        return animation;
    }

    /**
     * The expand state of a running expand or collapse animation of the row, null while none runs.
     */
    public Boolean getExpandState() {
        // Boxed so that null can stand for no animation; callers must check for null before
        // unboxing.
        return animation == null ? null : animation.isExpanding();
    }

    public WizardRowData getWizard() {
        return wizard;
    }

    public PieRowData getPie() {
        return pieRow;
    }

    public ContractSpec getPositionModel() {
        // Builds a new ContractSpec from the symbol on each call, or returns null when there is no
        // position data.
        return position == null ? null : position.getModel();
    }

    public ConnectionInfo getPositionItem() {
        // Null when the row has no position data or when the order node reports a missing symbol.
        return position == null ? null : position.getItem();
    }

    public String getName() {
        return position == null ? null : position.getName();
    }

    @Override
    public String getPartition() {
        // Reads the local symbol of the order node and needs position data with a non-null node.
        return getPosition().getLocalSymbol();
    }

    @Override
    public String getGroupId() {
        // Reads the PositionData's node field directly and resolves a title from it together with
        // its security type code; position data must be present.
        OrderNode p = position.position;
        return PositionTitles.resolveTitle(p, SecType.forCode(p.getSecType()));
    }

    public RowType getType() {
        // Only a row still typed POSITION is checked, so once it becomes CASH or CASH_HEADER_ROW
        // the check never runs again, while an unflagged row is checked again on every call. The
        // special flag is tested first, so a node that is both flagged and a pseudo symbol becomes
        // CASH. The node must be non-null here.
        if (type == RowType.POSITION) {
            if (getPosition2().getPosition().hasSpecialFlag()) {
                this.type = RowType.CASH;
            } else if (getPosition2().getPosition().isPseudoSymbol()) {
                this.type = RowType.CASH_HEADER_ROW;
            }
        }
        return type;
    }

    @Override
    public List<PartitionedPortfolioRow> getChildren() {
        // The same list object is kept for the row's lifetime and is cleared and refilled in
        // place, so a caller holding the returned list sees every rebuild.
        if (legs == null) {
            legs = new ArrayList<>();
        }

        // Dereferences the position data; the PositionData constructor assigns it before calling
        // this method.
        OrderNode positionSource = position.getPosition();

        // Legs are rebuilt only when partition details are enabled, the node exists and the counts
        // differ. For example, with 2 cached legs and a node that now holds 3 children, both legs
        // are dropped and 3 new ones are built; equal counts return the cached legs untouched.
        if (!PartitionDetailsView.isPartitionDetailsEnabled()
                || positionSource == null
                || legs.size() == positionSource.getChildren().size()) {
            return legs;
        }

        legs.clear();

        for (OrderNode left : positionSource.getChildren().values()) {
            PositionData childModel = new PositionData(left);
            // Each leg reuses this row's position id as its row id, so a parent and its legs share
            // a row id, while each leg's own PositionData takes a fresh id from the counter.
            PartitionedPortfolioRow leg = new PartitionedPortfolioRow(this.position.getId(), RowType.LEG);
            leg.position = childModel;

            legs.add(leg);
        }

        return legs;
    }

    /**
     * Passes fresh account data on according to the type: sections and subsections forward it to
     * their info's update, and pie rows reparse their slices through setModel. Position, leg,
     * cash, wizard and cash header rows ignore it, though getType still runs first.
     */
    public void update(final Account account) {
        final RowType rowType = getType();
        if (rowType == RowType.SECTION) {
            section.update(account);
        } else if (rowType == RowType.SUBSECTION) {
            subsection.update(account);
        } else if (rowType == RowType.PIE) {
            pieRow.setModel(account);
        }
    }

    public void setAnimation(RowsAnimation animation) {
        this.animation = animation;
    }

    @Override
    public String toString() {
        return "PartitionedPortfolioRow[" + "id=" + rowId + ", type=" + type + "]";
    }

    @Override
    public boolean canExpand() {
        // Every row reports that it can expand, whatever its type.
        return true;
    }

    public ConnectionInfo getConnectionInfo() {
        return getPositionItem();
    }

    public ContractSpec getContractSpec() {
        return getPositionModel();
    }

    /**
     * The row constructor reads getId2 and getType from the source and then calls bindRow once
     * with the new row.
     */
    public interface PartitionedRowSource {

        String getId2();

        RowType getType();

        void bindRow(PartitionedPortfolioRow row);
    }

    /**
     * Wraps one order node for a row, together with its place in a container list: parent, index
     * and last flag, which ContainerTopRowData keeps current.
     */
    public static class PositionData {

        /**
         * Shared by all instances, so ids run p1, p2 and so on in creation order, including the
         * PositionData made for each leg.
         */
        private static int counter = 1;

        private final String id = "p" + Integer.toString(counter++);

        private ContainerTopRowData parent;
        private OrderNode position;
        private int index;
        private boolean last;

        PositionData(OrderNode position) {
            this.position = position;
        }

        public String getId() {
            return id;
        }

        public OrderNode getPosition() {
            return position;
        }

        public ContainerTopRowData getParent() {
            return parent;
        }

        public boolean isLast() {
            return last;
        }

        public void setParent(ContainerTopRowData value) {
            parent = value;
        }

        public void setIndex(int value) {
            index = value;
        }

        public void setLast(boolean value) {
            last = value;
        }

        public void setPosition(OrderNode value) {
            this.position = value;
        }

        public String getName() {
            return position == null ? null : position.getSymbol();
        }

        public ContractSpec getModel() {
            // A fresh ContractSpec per call, built from the symbol alone.
            return position == null ? null : new ContractSpec(position.getSymbol());
        }

        public ConnectionInfo getItem() {
            // Unlike getName and getModel, this does not check for a missing node; it returns null
            // only when the node reports a missing symbol.
            OrderNode position = getPosition();

            if (position.isSymbolMissing()) {
                return null;
            } else {
                return new ConnectionInfo(position);
            }
        }

        @Override
        public String toString() {
            return "PositionData[" + "id=" + id + ", position=" + position + ']';
        }
    }

    /**
     * Top-level container row that holds its SectionInfo, an optional subsection list and a
     * details flag kept apart from the inherited expanded flag.
     */
    public static class SectionData extends ContainerTopRowData {

        private final SectionData parent;

        private List<SubsectionData> subsections;

        private boolean detailsExpanded;

        private SectionInfo info;

        public interface SectionInfo extends ContainerTopRowData.ContainerRowInfo {
            int getDepth();

            boolean isEnabled();

            String getHeading();

            PartitionedRowValues getFields();
        }

        /**
         * The info goes to super, which seeds the expanded flag from its isEditable and the level
         * from its getLevel.
         */
        SectionData(SectionInfo info, SectionData parent) {
            super(info);
            this.info = info;
            this.parent = parent;
        }

        public int getDepth() {
            return info.getDepth();
        }

        public boolean isEnabled() { return info.isEnabled(); }

        public List<SubsectionData> getSubsections() {
            return subsections;
        }

        public boolean isDetailsExpanded() {
            return detailsExpanded;
        }

        @Override
        public RowType getType() {
            return RowType.SECTION;
        }

        @Override
        public void bindRow(PartitionedPortfolioRow row) {
            row.section = this;
        }

        @Override
        public BaseTopRowInfo getInfo() {
            return info;
        }

        @Override
        public ContainerRowInfo getLevel() {
            return info;
        }

        @Override
        public boolean matches(String needle) {
            // A section also matches when any of its subsections matches, even if its own id does
            // not contain the needle.
            return super.matches(needle) || hasMatchingSubsection(needle);
        }

        @Override
        public String toString() {
            return "SectionData[" + "title=" + getId() + ", expanded=" + isExpanded() + ", detailsExpanded=" + detailsExpanded + ']';
        }

        public void toggleDetails() {
            detailsExpanded = !detailsExpanded;
        }

        /**
         * Replaces the list, numbers it, then links each subsection back to this section and
         * copies this section's level into it; the list must be non-null.
         */
        void setSubsections(List<SubsectionData> subsections) {
            this.subsections = subsections;

            updateSubsectionIndices();

            for (SubsectionData sub : this.subsections) {
                sub.setSection(this);
                sub.setLevel(getLevel2());
            }
        }

        private void updateSubsectionIndices() {
            int size = subsections.size();

            // For example, three subsections get indices 0, 1 and 2, and only the one at 2 is
            // marked last; an empty list marks none.
            for (int i = 0; i < size; i++) {
                SubsectionData subsection = subsections.get(i);

                subsection.setIndex(i);
                subsection.setLast(i == size - 1);
            }
        }

        public String getHeading() {
            return info.getHeading();
        }

        public PartitionedRowValues getFields() {
            return info.getFields();
        }

        /**
         * Both values come from the info's PartitionedRowValues, so getFields must return
         * non-null.
         */
        public String getPl() {
            return getFields().getPl();
        }

        public String getMarketValue() {
            return getFields().getMarketValue();
        }

        /**
         * A section that cannot collapse keeps its positions shown.
         */
        public boolean isPinned() {
            return !isCollapsible();
        }

        /**
         * A null subsection list counts as no match.
         */
        private boolean hasMatchingSubsection(String needle) {
            if (subsections != null) {
                for (SubsectionData c : subsections) {
                    if (c.matches(needle)) {
                        return true;
                    }
                }
            }

            return false;
        }

        public void setDetailsExpanded(boolean val) {
            detailsExpanded = val;
        }

        public SectionInfo getSectionInfo() {
            return info;
        }
    }

    /**
     * Container row nested in a section; SectionData.setSubsections sets its section link, index,
     * last flag and level.
     */
    public static class SubsectionData extends ContainerTopRowData {
        private SectionData section;
        private int index;
        private boolean last;

        interface SubsectionInfo extends ContainerRowInfo {

        }

        private final SubsectionInfo info;

        SubsectionData(SubsectionInfo info) {
            super(info);
            this.info = info;
        }

        /**
         * Returns the owning section, which stays null until SectionData.setSubsections has run.
         */
        public SectionData updateIndices() {
            return section;
        }

        public void setIndex(int value) {
            index = value;
        }

        public void setLast(boolean value) {
            this.last = value;
        }

        public void setSection(SectionData value) {
            this.section = value;
        }

        @Override
        public BaseTopRowInfo getInfo() {
            return getLevel();
        }

        @Override
        public ContainerRowInfo getLevel() {
            return info;
        }

        @Override
        public int getLevel2() {
            // Always reports the owning section's level, so setSection must have run first; the
            // value stored by setLevel is not what this returns.
            return section.getLevel2();
        }

        @Override
        public RowType getType() {
            return RowType.SUBSECTION;
        }

        @Override
        public void bindRow(PartitionedPortfolioRow row) {
            row.subsection = this;
        }

        @Override
        public String toString() {
            return "SubsectionData[" + "title=" + getId() + ", expanded=" + isExpanded() + ']';
        }
    }

    /**
     * Base for non-position rows: it tracks expanded and loading flags and a level, and takes the
     * row id from the subclass's getInfo.
     */
    public abstract static class BaseTopRowData implements PartitionedRowSource {

        public interface BaseTopRowInfo {

            int getLevel();

            String getId();

            boolean isEditable();

            boolean isExpandable();
        }

        private boolean expanded;

        private int level;

        private boolean loading;

        /**
         * Calls methods on the info, so the info must be non-null.
         */
        public BaseTopRowData(BaseTopRowInfo info) {
            this.expanded = info.isEditable();
            this.level = info.getLevel();
        }

        /**
         * Delegates with level -1; because SimpleRowInfo reports isEditable as false, rows built
         * this way start collapsed.
         */
        public BaseTopRowData(String id) {
            this(id, -1);
        }

        public BaseTopRowData(String title, int level) {
            this(new SimpleRowInfo(title, level));
        }

        /**
         * Fixed info for rows that have only an id and a level; it is never editable or
         * expandable.
         */
        public static class SimpleRowInfo implements BaseTopRowInfo {
            private final String id;
            private final int lvl;

            @Override
            public String getId() {
                return id;
            }

            @Override
            public int getLevel() {
                return lvl;
            }

            SimpleRowInfo(final String id, final int lvl) {
                this.id = id;
                this.lvl = lvl;
            }

            @Override
            public boolean isEditable() {
                return false;
            }

            @Override
            public boolean isExpandable() {
                return false;
            }
        }

        @Override
        public String getId2() {
            return getInfo().getId();
        }

        public abstract BaseTopRowInfo getInfo();

        public boolean isExpanded() {
            return expanded;
        }

        public int getLevel2() {
            return level;
        }

        public boolean isLoading() {
            return this.loading;
        }

        public void setLevel(int value) {
            this.level = value;
        }

        /**
         * Only a real change is stored and logged, and the log line is written only while
         * Control.isAuthenticating is true; setting the same value again does nothing. setExpanded
         * follows the same rule.
         */
        public void setLoading(boolean loading) {
            if (this.loading != loading) {
                this.loading = loading;
                if (Control.isAuthenticating()) {
                    AppLog.debug("BaseTopRowData loading changed to " + loading + "; on " + this);
                }
            }
        }

        public void setExpanded(boolean value) {
            if (expanded != value) {
                expanded = value;
                if (Control.isAuthenticating()) {
                    AppLog.debug("BaseTopRowData expanded changed to " + value + "; on " + this);
                }
            }
        }
    }

    /**
     * Adds a list of PositionData children and keeps each child's index, last flag and parent
     * current as the list changes.
     */
    public abstract static class ContainerTopRowData extends BaseTopRowData {

        public interface ContainerRowInfo extends BaseTopRowInfo {
            String getName();

            String getTitle();

            String getSubtitle();

            void update(Account m);
        }

        private List<PositionData> children;

        /**
         * Starts true and has no setter in this class; getName returns it.
         */
        private boolean enabled = true;

        ContainerTopRowData(ContainerRowInfo info) {
            super(info);
        }

        /**
         * Subclasses supply their info through getLevel, so both methods return the same object.
         */
        @Override
        public BaseTopRowInfo getInfo() {
            return getLevel();
        }

        public abstract ContainerRowInfo getLevel();

        public boolean isCollapsible() {
            return getLevel().isExpandable();
        }

        public String getId() {
            return getLevel().getName();
        }

        /**
         * These getters return, in order, the info's subtitle, the info's title, the position
         * children, the enabled flag and the info's expandable flag.
         */
        public String isEditable() {
            return getLevel().getSubtitle();
        }

        public String isExpandable() {
            return getLevel().getTitle();
        }

        public List<PositionData> getTitle() {
            return children;
        }

        public boolean getName() {
            return this.enabled;
        }

        public boolean getSubtitle() {
            return getLevel().isExpandable();
        }

        /**
         * Matches against getId2, which is the info id, while getId returns the info name.
         */
        public boolean matches(String needle) {
            return AppLog.containsText(getId2(), needle);
        }

        @Override
        public void setLoading(boolean loading) {
            super.setLoading(loading);
            // Entering the loading state drops the child list. It stays null until setChildren or
            // addChild supplies new children, and removeChild does nothing in the meantime.
            if (loading) {
                // forget children
                children = null;
                if (Control.isAuthenticating()) {
                    AppLog.debug(" positions forgotten since loading on " + this);
                }
            }
        }

        /**
         * Keeps the given list itself rather than a copy, and needs it to be non-null.
         */
        public void setChildren(List<PositionData> children) {
            this.children = children;

            updateIndices();

            for (PositionData child : children) {
                child.setParent(this);
            }
        }

        /**
         * The index must lie between 0 and the current size, as List.add requires. Inserting at 1
         * into a, b gives a, new, b, renumbered 0, 1, 2 with b marked last.
         */
        public void addChild(PositionData child, int index) {
            if (children == null) {
                children = new ArrayList<>();
            }

            children.add(index, child);
            updateIndices();

            child.setParent(this);
        }

        /**
         * Does nothing while children is null; otherwise the index must be in range. The removed
         * child keeps its old parent, index and last values.
         */
        public void removeChild(int index) {
            if (children == null) {
                return;
            }

            children.remove(index);

            updateIndices();
        }

        private void updateIndices() {
            int size = children.size();

            for (int i = 0; i < size; i++) {
                PositionData child = children.get(i);

                child.setIndex(i);
                child.setLast(i == size - 1);
            }
        }

        public void update(Account account) {
            getLevel().update(account);
        }
    }

    /**
     * Holds the title, hint, description, step, start colour and content visibility of a wizard
     * row; this class has no setters for them, and its info is null.
     */
    public static class WizardRowData extends PartitionedPortfolioRow.BaseTopRowData {

        private String title;
        private String hint;
        private String description;
        private int step;
        private int startColor;
        private boolean contentVisible;

        @Override
        public BaseTopRowInfo getInfo() {
            return null;
        }

        protected WizardRowData() {
            // The cast selects the String constructor, so the base builds a SimpleRowInfo with a
            // null id and level -1, while getInfo here still returns null.
            super((String) null);
        }

        public int getStep() {
            return step;
        }

        public int getStartColor() {
            return startColor;
        }

        public boolean isContentVisible() {
            return contentVisible;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getHint() {
            return hint;
        }

        @Override
        public RowType getType() {
            return RowType.WIZARD;
        }

        @Override
        public void bindRow(PartitionedPortfolioRow row) {
            row.wizard = this;
        }
    }
}
