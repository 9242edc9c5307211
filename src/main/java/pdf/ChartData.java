/*
 * Turns one chart reply into a title, a contract id and a list of strike/performance points. All
 * the parsing happens once in the constructor. The getters then hand out the same objects the
 * constructor built.
 */
package pdf;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;
import messages.GroupedFieldMap;
import messages.fields.MessageFields;

/**
 * The performance chart of the current positions: strike against performance, one point per
 * ";"-separated "strike,perf" entry of the chart data field.
 */
public class ChartData {

    private final Meta m_meta;
    private final String m_conid;
    private final List<ChartPoint> m_points = new ArrayList<ChartPoint>();

    ChartData(final GroupedFieldMap msg) {
        m_meta = new Meta(MessageFields.TITLE.get(msg));
        m_conid = MessageFields.CONIDEX.get(msg);
        String data = MessageFields.CHART_DATA.get(msg);
        if (AppLog.isNotEmpty(data)) {
            // Each entry is split at its first comma only and both halves are trimmed. For
            // example, "100, 0.5;105,-0.2" gives the points ("100","0.5") and ("105","-0.2"). An
            // entry without a comma is skipped without a log.
            for (String entry : data.split(";")) {
                int comma = entry.indexOf(',');
                if (comma >= 0) {
                    // Everything after the first comma becomes the performance, so "1,2,3" gives
                    // strike "1" and performance "2,3".
                    m_points.add(new ChartPoint(entry.substring(0, comma).trim(), entry.substring(comma + 1).trim()));
                }
            }
        }
    }

    public Meta getMeta() {
        return m_meta;
    }

    public String getConid() {
        return m_conid;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes show in this object.
     */
    public List<ChartPoint> getPoints() {
        return m_points;
    }

    /**
     * The chart's title.
     */
    public static class Meta {
        private final String m_title;

        Meta(final String title) {
            m_title = title;
        }

        public String getTitle() {
            return m_title;
        }
    }

    /**
     * One point: a strike and the performance there, both as sent.
     */
    public static class ChartPoint {
        private final String m_strike;
        private final String m_perf;

        ChartPoint(final String strike, final String perf) {
            m_strike = strike;
            m_perf = perf;
        }

        public String getStrike() {
            return m_strike;
        }

        public String getPerf() {
            return m_perf;
        }
    }
}
