/*
 * Holds the slices of a pie chart row, parsed from the account's setting string, along with chart
 * defaults and a selected slice. The string splits into groups on BaseMessage.GS and each group
 * into key=value pairs on BaseMessage.RS. Each group with an id updates or creates the slice with
 * that id. Both the constructor and setModel reparse, and a group that carries the key s first
 * clears the list and the selection, so one string can either reset the slices or patch them.
 */
package atws.shared.activity.partitions;

import app.core.AppLog;
import app.core.StringUtils;
import app.fix.Account;

import atws.shared.chart.ChartDefaults;

import messages.BaseMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PieRowData extends PartitionedPortfolioRow.BaseTopRowData {
    private List<PiePosition> positions;
    private ChartDefaults chart;
    /**
     * Either a listed slice, chosen by a group with the t key, or a detached slice made by
     * selectPosition.
     */
    private PiePosition selected;

    private BaseTopRowInfo info;
    private Account model;

    public ChartDefaults getChart() {
        return chart;
    }

    public List<PiePosition> getPositions() {
        return positions;
    }

    /**
     * The legend has an entry per slice.
     */
    public List<PiePosition> getLegendItems() {
        // With no slices this returns a fresh empty list, so callers can iterate without a null
        // check, but anything added to it is lost.
        return positions != null ? positions : new ArrayList<PiePosition>();
    }

    public ChartDefaults getChartDefaults() {
        return getChart();
    }

    public void setChart(ChartDefaults chartDefaults) {
        this.chart = chartDefaults;
    }

    public void setPositions(List<PiePosition> positions) {
        this.positions = positions;
    }

    @Override
    public RowType getType() {
        return RowType.PIE;
    }

    @Override
    public void bindRow(PartitionedPortfolioRow row) {
        row.pieRow = this;
    }

    @Override
    public BaseTopRowInfo getInfo() {
        return info;
    }

    public PieRowData(final String id, final Account model) {
        super(id);

        setChart(ChartDefaults.DEFAULT);

        // The info reports level 1, while the base level set through super(id) stays -1.
        this.info = new SimpleRowInfo(id, 1);
        // The model must be set before rebuildPositions reads its setting.
        this.model = model;

        // parse positions
        rebuildPositions();
    }

    public void setModel(final Account model) {
        this.model = model;
        rebuildPositions();
    }

    /**
     * Linear search by id. When no slice matches, a new one holding only the id is appended, so
     * slices a and b plus id c give a, b, c.
     */
    private PiePosition findOrCreatePosition(final String id) {
        if (positions == null) {
            positions = new ArrayList<>();
        }

        for (PiePosition pos : positions) {
            if (pos.getId().equals(id)) {
                return pos;
            }
        }

        PiePosition pos = new PiePosition();
        pos.setId(id);

        positions.add(pos);

        return pos;
    }

    private void rebuildPositions() {
        List<String> groups = StringUtils.splitToList(model.getSetting(), BaseMessage.GS);
        for (String group : groups) {
            final Map<String, String> groupFields = new HashMap<>();

            for (String pair : StringUtils.splitToList(group, BaseMessage.RS)) {
                // Each pair's first two parts become key and value; a key repeated within one
                // group keeps its last value.
                List<String> kv = StringUtils.splitToList(pair, "=");

                groupFields.put(kv.get(0), kv.get(1));
            }

            // The mere presence of s, whatever its value, resets the slices, and this same group
            // then recreates its own slice on the empty list.
            if (groupFields.containsKey("s")) {
                positions = null;
                selected = null;
            }

            String id = groupFields.get("id");
            // A group whose id fails AppLog.hasText changes nothing except through an s reset.
            if (AppLog.hasText(id)) {
                PiePosition pos = findOrCreatePosition(id);

                String key = groupFields.get("c");

                // Only keys present in the group overwrite a slice's values, so a patch group can
                // carry just the fields that changed.
                if (key != null) {
                    pos.setKey(key);
                }

                String pt = groupFields.get("pt");

                if (pt != null) {
                    pos.setPositionType(pt);
                }

                String cl = groupFields.get("cl");

                if (cl != null) {
                    // cl, pas and pae go through Integer.parseInt, so a non-integer value throws
                    // NumberFormatException and stops the rest of the parse.
                    pos.setClassIndex(Integer.parseInt(cl));
                }

                String pas = groupFields.get("pas");

                if (pas != null) {
                    pos.setPartitionStart((float) Integer.parseInt(pas));
                }

                String pae = groupFields.get("pae");

                if (pae != null) {
                    pos.setPartitionEnd(Integer.parseInt(pae));
                }

                String t = groupFields.get("t");

                // The presence of t selects this slice whatever its value; when several groups
                // carry t, the last one wins.
                if (t != null) {
                    selected = pos;
                }
            }
        }
    }

    /**
     * Returns the selected slice's key, not its id.
     */
    public String getSelectedId() {
        return selected == null ? null : selected.getKey();
    }

    /**
     * Unless a detached position is already selected, a detached position that is not in the list
     * is created just to hold the key.
     */
    public void selectPosition(final String key) {
        // A null slice list counts as the selection not being listed, so an existing selection is
        // reused and rekeyed.
        if (selected == null || (positions != null && positions.contains(selected))) {
            selected = new PiePosition();
        }

        selected.setKey(key);
    }
}
