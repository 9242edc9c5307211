/*
 * Keeps a table model of rows for the selected account's portfolio. Listener callbacks are posted
 * through the host, edit the flat m_positions list by index and call rebuild. rebuild reads the
 * static partition list, adds a section row per partition and subsection rows for its children,
 * and places every position under the container whose text tag matches
 * Portfolio.getPositionsHolderId(). Expanded state survives rebuilds through the m_sections and
 * m_subsections maps, keyed by text tag. Every posted callback first checks that its portfolio is
 * still m_portfolio, so callbacks arriving after unsubscribe or a resubscribe change nothing.
 */
package atws.shared.activity.partitions;

import app.control.Control;
import app.core.AppLog;
import app.fix.Account;
import app.fix.OrderNode;
import app.portfolio.ColumnSelection;
import app.portfolio.OrderCode;
import app.portfolio.Portfolio;
import app.portfolio.PortfolioListener;
import app.portfolio.PortfolioSorting;
import app.table.RowList;

import atws.shared.R;
import atws.shared.activity.partitions.PartitionedPortfolioRow.PositionData;
import atws.shared.activity.partitions.PartitionedPortfolioRow.ContainerTopRowData;
import atws.shared.activity.partitions.PartitionedPortfolioRow.SectionData;
import atws.shared.activity.partitions.PartitionedPortfolioRow.SubsectionData;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.portfolio.AbstractPortfolioLogic;
import atws.shared.portfolio.PortfolioBaseLogic;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.PausableTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The partitioned portfolio: subscribes the portfolio of the selected account and lays its
 * positions out under a section row per partition (app.portfolio.PartitionStorage) and a
 * subsection row per child partition, the positions being those of the partition that the server
 * names the positions holder. Positions of no partition follow the sections.
 */
public class PartitionedPortfolioLogic extends AbstractPortfolioLogic {
    /**
     * Runs the posted listener work and is told to refresh or update; its portfolio table model is
     * taken once, in the constructor.
     */
    private final CashRowHost m_host;
    private final PausableTableModel m_table;
    private int m_vColor;
    private int m_vBackColor;
    private boolean m_privacyMode;

    /**
     * Non-null only between a subscribe that found a selected account and the next unsubscribe;
     * isActive depends on it.
     */
    private account.Account m_account;
    private Portfolio m_portfolio;
    /**
     * Starts as OPEN_CODE; setOrderCode resubscribes when it changes while active.
     */
    private OrderCode m_orderCode = OrderCode.OPEN_CODE;
    private PortfolioSorting m_sorting;
    private boolean m_ascending;
    private boolean m_abs;
    /**
     * Set only by updateCells for the current portfolio; subscribe, unsubscribe and setSorting
     * clear it until the next full group arrives.
     */
    private boolean m_snapshotReceived;
    private boolean m_cashRowExpanded;
    private String m_selectedKey;
    /**
     * One-shot flag: highlightKey clears it after scrolling to the first matching row.
     */
    private boolean m_scrollToKey;
    /**
     * After every rebuild it is handed to the adapter's restoreExpansion, when the table listener
     * is that adapter type.
     */
    private String m_expandedKey;
    /**
     * The holder id as of the previous rebuild; addSection reads it before rebuild overwrites it,
     * which is how a moved holder is detected.
     */
    private String m_holderId;
    /**
     * Hides every position row, whether under a section or unassigned; section and subsection rows
     * stay.
     */
    private boolean m_positionsHidden;
    /**
     * Only an animation that had rows to move is stored; isAnimating and runAfterAnimation use it.
     */
    private RowsAnimation m_animation;
    /**
     * Row index set by markExpanding, -1 for none; the next setRowAnimation call reads it and
     * resets it, whatever its outcome.
     */
    private int m_expandingIndex = -1;

    /**
     * Positions in the order the server sends them; the listener inserts, removes and replaces by
     * that index.
     */
    private final List<OrderNode> m_positions = new ArrayList<OrderNode>();
    /**
     * Top-level sections by partition text tag; insertion order follows the partition list, and
     * rebuild swaps in a new map each time.
     */
    private final Map<String, SectionData> m_sections = new LinkedHashMap<String, SectionData>();
    /**
     * Subsections by child text tag, used only to carry their expanded state into the next
     * rebuild.
     */
    private final Map<String, SubsectionData> m_subsections = new LinkedHashMap<String, SubsectionData>();

    /**
     * Each callback that changes data posts its work through the host; the identity check against
     * m_portfolio in those Runnables drops callbacks from a portfolio that was unsubscribed or
     * replaced.
     */
    private final PortfolioListener m_listener = new PortfolioListener() {
        @Override
        public void refresh() {
            // a full resync follows: the rows of the old data go
            m_host.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike the other callbacks this one does not check which portfolio called;
                    // it empties the positions until new data comes.
                    m_positions.clear();
                    rebuild();
                }
            });
        }

        @Override
        public void addRow(Portfolio portfolio) {
            // Carries no row data here; it only asks the host to update.
            m_host.update();
        }

        @Override
        public void setRowPosition(final Portfolio portfolio, final int position) {
            m_host.post(new Runnable() {
                @Override
                public void run() {
                    // Removal needs an existing index: with 3 positions, index 3 is ignored.
                    if (portfolio == m_portfolio && position >= 0 && position < m_positions.size()) {
                        m_positions.remove(position);
                        rebuild();
                    }
                }
            });
        }

        @Override
        public void applyPartition(Portfolio portfolio, Account account) {
            onPartition(portfolio, account);
        }

        @Override
        public void mergePartition(Portfolio portfolio, Account account) {
            onPartition(portfolio, account);
        }

        @Override
        public void setCell(final Portfolio portfolio, final OrderNode contract, final int position) {
            m_host.post(new Runnable() {
                @Override
                public void run() {
                    // Insertion also takes index == size, which appends: with 3 positions, index 3
                    // adds a fourth at the end.
                    if (portfolio == m_portfolio && position >= 0 && position <= m_positions.size()) {
                        m_positions.add(position, contract);
                        rebuild();
                    }
                }
            });
        }

        @Override
        public void clearCell(final Portfolio portfolio, final OrderNode contract, final int position) {
            m_host.post(new Runnable() {
                @Override
                public void run() {
                    if (portfolio == m_portfolio && position >= 0 && position < m_positions.size()) {
                        // Replaces the node at that index with the one given; the list keeps its
                        // size.
                        m_positions.set(position, contract);
                        rebuild();
                    }
                }
            });
        }

        @Override
        public void setColumns(final Portfolio portfolio, final ColumnSelection select) {
            m_host.post(new Runnable() {
                @Override
                public void run() {
                    if (portfolio != m_portfolio) {
                        return;
                    }
                    // Column ids serve as indexes into m_positions; ids outside the list are
                    // skipped, and rows are rebuilt once after all of them.
                    for (int i = 0; i < select.getColumnCount(); i++) {
                        int index = select.getColumnId(i);
                        if (index >= 0 && index < m_positions.size()) {
                            m_positions.set(index, select.getColumn(i));
                        }
                    }
                    rebuild();
                }
            });
        }

        // Heights are not tracked by this logic.
        @Override
        public void setHeight(Portfolio portfolio, Integer height) {
        }

        @Override
        public void updateCells(final Portfolio portfolio, final OrderNode[] group, int level, boolean isFirst) {
            m_host.post(new Runnable() {
                @Override
                public void run() {
                    if (portfolio != m_portfolio) {
                        return;
                    }
                    // A full group replaces every position and marks the snapshot received; level
                    // and isFirst do not change the result.
                    m_snapshotReceived = true;
                    m_positions.clear();
                    m_positions.addAll(Arrays.asList(group));
                    rebuild();
                }
            });
        }

        @Override
        public void setEnabled(final String groupKey, boolean enabled) {
            m_host.post(new Runnable() {
                @Override
                public void run() {
                    // The group key becomes the table header text before the rows are redrawn.
                    m_table.setHeader(groupKey);
                    m_table.notifyRowsChanged();
                }
            });
        }

        @Override
        public void setVisible(final boolean visible) {
            m_host.post(new Runnable() {
                @Override
                public void run() {
                    m_host.setDetailsVisible(visible);
                }
            });
        }
    };

    /**
     * Sorting and privacy settings are read once here; later changes come only through setSorting
     * and updateColors.
     */
    public PartitionedPortfolioLogic(CashRowHost host, int vColor, int vBackColor) {
        super(host);
        m_host = host;
        m_table = host.getPortfolio();
        m_vColor = vColor;
        m_vBackColor = vBackColor;
        m_privacyMode = ApplicationSettings.instance.isPrivacyMode();
        m_sorting = ApplicationSettings.instance.getPortfolioSorting();
        m_ascending = ApplicationSettings.instance.isPortfolioSortingAscending();
        m_abs = ApplicationSettings.instance.isPortfolioSortingAbs();
    }

    /**
     * @param section true for the title of a section row, false for the title row of the details
     */
    public static String getPlTitle(boolean section) {
        return AppResources.getString(section ? R.string.DAILY_P_L_HEADER : R.string.DAILY_PNL_SUFFIX);
    }

    @Override
    protected boolean isActive() {
        // False before the first subscribe, after unsubscribe, and after a subscribe that found no
        // selected account.
        return m_account != null;
    }

    @Override
    protected void onKeysChanged() {
        // Unsubscribing first removes the old listener and partitions, so the new subscription
        // starts from cleared state.
        unsubscribe();
        subscribe();
    }

    @Override
    protected Collection<Integer> getPartitionColumns() {
        return BaseLayoutManager.partitionedPortfolioLayout().getColumnIds();
    }

    /**
     * Does not remove an earlier listener itself; the callers in this class call unsubscribe
     * before it.
     */
    public void subscribe() {
        Control control = Control.getInstance();
        m_account = control.getSelectedAccount();
        m_snapshotReceived = false;
        m_positions.clear();
        if (m_account == null) {
            AppLog.debug("PartitionedPortfolioLogic.subscribe ignored - no account");
            // With no account, the rows are rebuilt from the partitions and the now empty position
            // list.
            rebuild();
            return;
        }
        // The loading header stays until a rebuild yields rows, which clears it.
        m_table.setHeader(m_table.getLoadingHeader());
        m_portfolio = control.getPortfolio(m_account, m_orderCode);
        m_portfolio.addListener(m_listener);
        // all rows live: the storage's live end adds twice the row count to the viewport, which must stay an int
        PortfolioBaseLogic.subscribePortfolio(m_portfolio, getCurrentKeys(), Integer.MAX_VALUE / 2, 0, m_sorting, m_ascending, m_abs, null, null, null,
                null, null, null, null, buildParams(), ApplicationSettings.instance.isComboPositionsEnabled(), null);
    }

    public void unsubscribe() {
        // Partitions are released before the listener is removed.
        releasePartitions();
        if (m_portfolio != null) {
            m_portfolio.removeListener(m_listener);
        }
        // Clearing the portfolio turns every Runnable still queued by the listener into a no-op.
        m_portfolio = null;
        m_account = null;
        m_snapshotReceived = false;
    }

    public void refresh() {
        if (m_portfolio != null) {
            m_portfolio.refreshSubscription();
        }
    }

    public boolean hasData() {
        // A received snapshot that yields no rows, e.g. no partitions and no positions, still
        // counts as no data.
        return m_snapshotReceived && !m_table.getRows().isEmpty();
    }

    public boolean isSnapshotReceived() {
        return m_snapshotReceived;
    }

    public void setPrivacyMode(boolean privacyMode) {
        m_privacyMode = privacyMode;
        m_table.notifyRowsChanged();
    }

    public void updateColors(int vColor, int vBackColor, boolean privMode) {
        m_vColor = vColor;
        m_vBackColor = vBackColor;
        setPrivacyMode(privMode);
    }

    public void onListenerRemoved() {
        disposePartitions();
    }

    /**
     * Expands or collapses the section or subsection of the row: a row marked expanding expands,
     * with toggle or without a mark it changes its state, and the portfolio tells the server
     * (which may name the expanded partition the new positions holder). The rows that come or go
     * are handed to the animation.
     */
    public void setRowAnimation(int pos, PartitionedPortfolioRow row, RowsAnimation animation, boolean toggle) {
        // The mark counts only without toggle and for the same index: after markExpanding(4),
        // setRowAnimation(4, row, a, false) expands even an expanded section, while toggle true
        // would collapse it.
        boolean marked = !toggle && pos == m_expandingIndex;
        m_expandingIndex = -1;
        ContainerTopRowData section = row.getContainer();
        // Rows with no container, such as plain positions, do nothing, though the mark is already
        // cleared.
        if (section == null) {
            return;
        }
        if (!marked && section.isExpanded()) {
            collapseSection(section, animation);
            return;
        }
        section.setExpanded(true);
        if (m_portfolio != null) {
            // Expanding passes the id2 as the first argument; collapseSection passes it as the
            // second.
            m_portfolio.requestPartitionExpandCollapse(section.getId2(), null);
        }
        // The rows are rebuilt before they are collected, so the newly shown child rows are in the
        // table for the animation.
        animation.markExpanding();
        rebuild();
        String id = section.getId();
        RowList rows = m_table.getRows();
        for (int i = 0; i < rows.size(); i++) {
            PartitionedPortfolioRow r = (PartitionedPortfolioRow) rows.getRow(i);
            // Only rows whose position's direct parent has this section's id are animated.
            if (isChildOf(r, id)) {
                animation.addRow(r);
            }
        }
        // An animation with no rows is not kept, so isAnimating stays as it was.
        track(animation);
    }

    /**
     * Unlike setRowAnimation, this always collapses, even a collapsed section.
     */
    public void startRowAnimation(int i, PartitionedPortfolioRow row, RowsAnimation animation) {
        ContainerTopRowData section = row.getContainer();
        if (section != null) {
            collapseSection(section, animation);
        }
    }

    private void collapseSection(ContainerTopRowData section, RowsAnimation animation) {
        if (m_portfolio != null) {
            m_portfolio.requestPartitionExpandCollapse(null, section.getId2());
        }
        // The child rows are collected while they are still in the table; the expanded flag is
        // cleared only afterwards.
        animation.markCollapsing();
        String id = section.getId();
        RowList rows = m_table.getRows();
        for (int i = 0; i < rows.size(); i++) {
            PartitionedPortfolioRow r = (PartitionedPortfolioRow) rows.getRow(i);
            if (isChildOf(r, id)) {
                animation.addRow(r);
            }
        }
        section.setExpanded(false);
        // With rows to animate, rebuild waits until the animation finishes so the rows stay
        // visible while they leave; without rows it rebuilds at once.
        if (animation.hasRows()) {
            // the rows leave the table once they have been animated away
            animation.addFinishCallback(new Runnable() {
                @Override
                public void run() {
                    rebuild();
                }
            });
            track(animation);
        } else {
            rebuild();
        }
    }

    private static boolean isChildOf(PartitionedPortfolioRow row, String sectionId) {
        PositionData position = row.getPosition2();
        // Only position rows qualify; section and subsection rows have no PositionData.
        return position != null && position.getParent() != null && AppLog.equalsIgnoreEmpty(position.getParent().getId(), sectionId);
    }

    private void track(RowsAnimation animation) {
        if (animation.hasRows()) {
            m_animation = animation;
        }
    }

    public boolean isAnimating() {
        // True while the last stored animation has not ended; a finished one stays stored but
        // counts as idle.
        return m_animation != null && !m_animation.hasEnded();
    }

    /**
     * Runs the task once the running row animation has finished, at once when none runs.
     */
    public void runAfterAnimation(Runnable task) {
        if (isAnimating()) {
            // Queued on the running animation, so it runs with that animation's other finish
            // callbacks.
            m_animation.addFinishCallback(task);
        } else {
            task.run();
        }
    }

    /**
     * The next animation set up for the row at the index expands its section.
     */
    public void markExpanding(int index) {
        m_expandingIndex = index;
    }

    public void setExpandedKey(String expandedKey) {
        m_expandedKey = expandedKey;
    }

    public void setPositionsHidden(boolean positionsHidden) {
        // Rebuilds only when the value actually changes.
        if (m_positionsHidden != positionsHidden) {
            m_positionsHidden = positionsHidden;
            rebuild();
        }
    }

    public void updateViewport(int first, int last, boolean hidden) {
        // firstRow and lastRow are inherited fields; the partition range is recomputed from them.
        firstRow = first;
        lastRow = last;
        setPartitionsEnabled(hidden);
        updatePartitionRange();
    }

    /**
     * The rows are laid out anew for the adapter that binds once data is there.
     */
    public void onAdapterBind() {
        // Before the first snapshot nothing is laid out, so a bound adapter keeps the current
        // rows.
        if (m_snapshotReceived) {
            rebuild();
        }
    }

    public void onSectionDataChanged(SectionData d) {
        // The lookup is by identity; rebuild creates new SectionData objects, so one from before
        // the last rebuild is no longer found and no row is notified.
        int index = indexOfSection(d);
        if (index >= 0) {
            m_table.notifyRowChanged(index);
        }
    }

    /**
     * A section was expanded or collapsed: its positions are shown or hidden.
     */
    public void onSectionChanged(int sectionId) {
        rebuild();
    }

    public void refreshRows() {
        // Resubscribes, which clears positions and the snapshot flag.
        onKeysChanged();
    }

    public void expandCashRow() {
        // Cash rows are filtered in addPositionRow, so the flag takes effect only through this
        // rebuild.
        m_cashRowExpanded = true;
        rebuild();
    }

    public void collapseCashRow() {
        m_cashRowExpanded = false;
        rebuild();
    }

    public void updateKey(String key) {
        m_selectedKey = key;
        // Search is only sent once data is there, with the current position count.
        if (m_portfolio != null && m_snapshotReceived) {
            m_portfolio.requestSearch(m_positions.size(), key);
        }
    }

    public void selectKey(String key) {
        m_selectedKey = key;
        // The scroll happens at the first matching row; when no table listener is set the flag
        // stays on, and a later rebuild's highlightKey may scroll.
        m_scrollToKey = true;
        highlightKey();
    }

    /** Marks the selected key's rows; the list goes to the first of them once, after the key was selected. */
    private void highlightKey() {
        RowList rows = m_table.getRows();
        for (int i = 0; i < rows.size(); i++) {
            PartitionedPortfolioRow row = (PartitionedPortfolioRow) rows.getRow(i);
            // Only position rows can match: their partition is compared with the key, ignoring
            // case.
            boolean selected = m_selectedKey != null && row.getPosition() != null && m_selectedKey.equalsIgnoreCase(row.getPartition());
            row.setHighlighted(selected);
            if (selected && m_scrollToKey && m_table.getListener() != null) {
                m_table.scrollTo(i);
                m_scrollToKey = false;
            }
        }
        m_table.notifyRowsChanged();
    }

    public void setOrderCode(OrderCode orderCode) {
        // The same order code does nothing; when inactive the code is just stored for the next
        // subscribe.
        if (orderCode == m_orderCode) {
            return;
        }
        boolean active = isActive();
        if (active) {
            unsubscribe();
        }
        m_orderCode = orderCode;
        if (active) {
            subscribe();
        }
    }

    public void setSorting(PortfolioSorting type, boolean ascending, boolean abs) {
        m_sorting = type;
        m_ascending = ascending;
        m_abs = abs;
        if (m_portfolio != null) {
            // hasData reports false until updateCells delivers the re-sorted group.
            m_snapshotReceived = false;
            m_portfolio.requestSort(type, ascending, abs);
        }
    }

    /**
     * Lays the rows out anew from the partitions and the positions last received.
     */
    public void rebuild() {
        // A null partition list gives no section rows; all positions are then unassigned.
        List<Account> partitions = Portfolio.getPartitions();
        Map<String, SectionData> sections = new LinkedHashMap<String, SectionData>();
        Map<String, SubsectionData> subsections = new LinkedHashMap<String, SubsectionData>();
        RowList rows = new RowList();
        // A copy, because addPositions clears the list it is given when it finds the holder;
        // m_positions itself stays intact.
        List<OrderNode> unassigned = new ArrayList<OrderNode>(m_positions);
        if (partitions != null) {
            for (Account partition : partitions) {
                addSection(partition, sections, subsections, rows, unassigned);
            }
        }
        // Updated only after the sections are laid out, so addSection compared against the
        // previous rebuild's holder.
        m_holderId = Portfolio.getPositionsHolderId();
        if (!m_positionsHidden) {
            // Positions remain here only when no partition or child matched the holder id; they
            // follow all sections.
            for (OrderNode position : unassigned) {
                addPosition(position, rows);
            }
        }
        // The maps are swapped after building because addSection read the old ones for expanded
        // state.
        m_sections.clear();
        m_sections.putAll(sections);
        m_subsections.clear();
        m_subsections.putAll(subsections);

        m_table.setRows(rows);
        // An empty layout keeps the current header, e.g. the loading header; any row clears it.
        m_table.setHeader(rows.size() == 0 ? m_table.getHeader() : "");
        m_table.notifyRowsChanged();
        // Range, highlight and restored expansion all refer to the new rows, so they follow
        // setRows.
        updatePartitionRange();
        if (m_selectedKey != null) {
            highlightKey();
        }
        if (m_expandedKey != null && m_table.getListener() instanceof BaseFixedColumnTableRowAdapter) {
            ((BaseFixedColumnTableRowAdapter) m_table.getListener()).restoreExpansion(m_expandedKey);
        }
        m_host.refresh();
    }

    private void addSection(Account partition, Map<String, SectionData> sections, Map<String, SubsectionData> subsectionsById, RowList rows,
                            List<OrderNode> unassigned) {
        // The text tag is the key that links this partition to its previous SectionData and to the
        // holder id.
        String id = partition.getTextTag();
        SectionData old = m_sections.get(id);
        // A fresh SectionData is built every time; only the expanded and details-expanded flags
        // are copied from the old one with the same tag.
        SectionData section = new SectionData(new AccountSectionInfo(partition, 0), null);
        if (old != null) {
            section.setExpanded(old.isExpanded());
            section.setDetailsExpanded(old.isDetailsExpanded());
        }
        sections.put(id, section);
        rows.add(new PartitionedPortfolioRow(section));
        // The section's own positions appear only while the section is expanded.
        addPositions(section, id, section.isExpanded(), rows, unassigned);
        // the partition's children (the storage keeps two levels) are its subsections
        List<SubsectionData> subsections = new ArrayList<SubsectionData>();
        if (partition.getChildren() != null) {
            for (Account child : partition.getChildren()) {
                // Depth 1 marks a subsection; sections use 0.
                SubsectionData subsection = new SubsectionData(new AccountSectionInfo(child, 1));
                SubsectionData oldSubsection = m_subsections.get(child.getTextTag());
                // the partition that held the positions folds when they move to another, so a tap opens it again with them
                boolean lost = AppLog.equalsIgnoreEmpty(m_holderId, child.getTextTag()) && !AppLog.equalsIgnoreEmpty(m_holderId, Portfolio.getPositionsHolderId());
                if (oldSubsection != null) {
                    // A subsection with no earlier state keeps the default of a new
                    // SubsectionData.
                    subsection.setExpanded(oldSubsection.isExpanded() && !lost);
                }
                subsectionsById.put(child.getTextTag(), subsection);
                subsections.add(subsection);
                // Subsection rows are laid out only under an expanded section.
                if (section.isExpanded()) {
                    rows.add(new PartitionedPortfolioRow(subsection));
                }
                // Their positions need both the section and the subsection expanded.
                addPositions(subsection, child.getTextTag(), section.isExpanded() && subsection.isExpanded(), rows, unassigned);
            }
        }
        section.setSubsections(subsections);
    }

    /**
     * The positions go under the partition that the server names the positions holder.
     */
    private void addPositions(ContainerTopRowData container, String id, boolean shown, RowList rows, List<OrderNode> unassigned) {
        List<PositionData> children = new ArrayList<PositionData>();
        // Because the list is cleared after the first match, at most one container takes the
        // positions: the first match in order, a section before its children.
        if (AppLog.equalsIgnoreEmpty(Portfolio.getPositionsHolderId(), id)) {
            for (OrderNode position : unassigned) {
                children.add(new PositionData(position));
            }
            unassigned.clear();
        }
        // Set even when empty, so a container that no longer holds the positions shows none.
        container.setChildren(children);
        // The children are recorded on the container even when their rows are not shown.
        if (shown && !m_positionsHidden) {
            for (PositionData child : children) {
                addPositionRow(new PartitionedPortfolioRow(child), rows);
            }
        }
    }

    private void addPosition(OrderNode position, RowList rows) {
        addPositionRow(new PartitionedPortfolioRow(new PositionData(position)), rows);
    }

    /**
     * Cash rows stay out while the cash row is collapsed.
     */
    private void addPositionRow(PartitionedPortfolioRow row, RowList rows) {
        // Cash rows are left out entirely while the cash row is collapsed, under a section or
        // unassigned.
        if (row.getType() == RowType.CASH && !m_cashRowExpanded) {
            return;
        }
        rows.add(row);
    }

    /**
     * Compared by identity; -1 when the section has no row, e.g. after a rebuild created a new
     * object.
     */
    private int indexOfSection(SectionData section) {
        RowList rows = m_table.getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (((PartitionedPortfolioRow) rows.getRow(i)).getSection() == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * m_sections holds only top-level partitions, so a child partition's update always causes a
     * full rebuild, as does an unknown partition.
     */
    private void onPartition(final Portfolio portfolio, final Account account) {
        m_host.post(new Runnable() {
            @Override
            public void run() {
                if (portfolio != m_portfolio) {
                    return;
                }
                SectionData section = m_sections.get(account.getTextTag());
                if (section == null) {
                    rebuild();
                } else {
                    // A known section is updated in place and only its own row is redrawn.
                    section.update(account);
                    onSectionDataChanged(section);
                }
            }
        });
    }

    /**
     * A section or subsection row's texts and values, read from its partition.
     */
    private static class AccountSectionInfo implements SectionData.SectionInfo, SubsectionData.SubsectionInfo {
        /**
         * Replaced by update, so the heading and id follow the latest account data.
         */
        private Account m_partition;
        private final int m_depth;
        private PartitionedRowValues m_fields;

        /**
         * Depth 0 for a section, 1 for a subsection; getLevel returns the same value.
         */
        AccountSectionInfo(Account partition, int depth) {
            m_partition = partition;
            m_depth = depth;
            m_fields = new PartitionedRowValues(partition);
        }

        @Override
        public int getDepth() {
            return m_depth;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String getHeading() {
            // Heading and name are both the partition's alias.
            return m_partition.getAlias();
        }

        @Override
        public PartitionedRowValues getFields() {
            return m_fields;
        }

        @Override
        public String getName() {
            return m_partition.getAlias();
        }

        /** The section shows its title as the partition's market value (ContainerTopRowData.isExpandable). */
        @Override
        public String getTitle() {
            return m_fields.getMarketValue();
        }

        /** The section shows its subtitle as the partition's daily P&L (ContainerTopRowData.isEditable). */
        @Override
        public String getSubtitle() {
            return m_fields.getPl();
        }

        @Override
        public void update(Account m) {
            m_partition = m;
            m_fields.setSource(m);
        }

        @Override
        public int getLevel() {
            return m_depth;
        }

        @Override
        public String getId() {
            return m_partition.getTextTag();
        }

        /** A partition starts expanded unless expanding it moves the positions to it (flag N) and it doesn't hold them. */
        @Override
        public boolean isEditable() {
            // Example: with flag N set, holder B and id A, this is false; without flag N, or for B
            // itself, it is true.
            return !m_partition.isFlagN() || AppLog.equalsIgnoreEmpty(Portfolio.getPositionsHolderId(), getId());
        }

        @Override
        public boolean isExpandable() {
            // True only for a partition with no children, whether the list is null or empty.
            return m_partition.getChildren() == null || m_partition.getChildren().isEmpty();
        }
    }
}
