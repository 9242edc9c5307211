package atws.shared.activity.partitions;

import android.graphics.Color;

/**
 * One slice of the partitions pie and its legend entry: the partition's id and key, and the part
 * of the circle it covers, from partitionStart to partitionEnd in percent.
 */
public class PiePosition {
    /**
     * Slice colours by class index, repeated when there are more classes.
     */
    private static final int[] CLASS_COLORS = {Color.BLUE, Color.MAGENTA, Color.YELLOW, Color.GREEN, Color.CYAN, Color.RED, Color.GRAY};

    private String m_id;
    private String m_key;
    private String m_positionType;
    private int m_classIndex;
    private float m_partitionStart;
    private float m_partitionEnd;
    private String m_label;
    private String m_percentText;
    private Integer m_color;

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    public String getKey() {
        return m_key;
    }

    public void setKey(String key) {
        m_key = key;
    }

    public void setPositionType(String positionType) {
        m_positionType = positionType;
    }

    public void setClassIndex(int classIndex) {
        m_classIndex = classIndex;
    }

    public void setPartitionStart(float partitionStart) {
        m_partitionStart = partitionStart;
    }

    public void setPartitionEnd(float partitionEnd) {
        m_partitionEnd = partitionEnd;
    }

    /**
     * @return the start of the slice in degrees, clockwise from the top
     */
    public float getStartAngle() {
        return m_partitionStart * 3.6f - 90;
    }

    public float getEndAngle() {
        return m_partitionEnd * 3.6f - 90;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    /**
     * @return the label, or the key when there is no label
     */
    public String getCaption() {
        return m_label != null ? m_label : m_key;
    }

    /**
     * @return the text set, or else the covered part of the circle in percent
     */
    public String getPercentText() {
        return m_percentText != null ? m_percentText : Math.round(m_partitionEnd - m_partitionStart) + "%";
    }

    public void setPercentText(String percentText) {
        m_percentText = percentText;
    }

    /**
     * @return the colour set, or else the colour of the slice's class
     */
    public int getColor() {
        return m_color != null ? m_color : CLASS_COLORS[Math.abs(m_classIndex) % CLASS_COLORS.length];
    }

    public void setColor(int color) {
        m_color = color;
    }
}
