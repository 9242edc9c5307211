package study;

import java.util.List;

import app.control.Control;
import app.control.ContractRecord;
import app.control.PriceRule;
import app.core.AppLog;
import app.prompt.ContractSpec;

import chart.AnnotationData;
import chart.ChartData;
import chart.FixDateHolder;
import chart.Tick;
import chart.TimeSeriesKey;

/**
 * The chart data of one subscription as the server sent it, with the key it was asked for and the
 * kind of update that made it.
 * <p>
 * The bars come in the study data's description: one bar per ";"-separated entry, each
 * "time,open,high,low,close,volume" with decimal prices; the annotations come in its symbol, one
 * per entry, each "time,flag,text". Prices are kept as longs scaled by the factor, a power of ten
 * wide enough for the most decimals sent and never below the one asked for.
 */
public class ChartDataSource extends ChartData {

    /** Asks at least 1500 bars of the server, whatever the screen needs. */
    public static boolean enforceMinBars = false;
    /** Logs the series that paint as empty. */
    public static boolean debugEnabled = false;

    private final TimeSeriesKey m_key;
    private TimeSeriesManager.UpdateType m_updateType;
    private int m_barCount;
    private String m_error;
    private String m_sourceId;
    private String m_title;
    private String m_symbol;

    public ChartDataSource(StudyData data, TimeSeriesKey key, TimeSeriesManager.UpdateType updateType) {
        this(data, key, null, updateType);
    }

    protected ChartDataSource(StudyData data, TimeSeriesKey key, FixDateHolder fixDate, TimeSeriesManager.UpdateType updateType) {
        m_key = key;
        m_updateType = updateType;
        load(data, fixDate != null ? fixDate : new FixDateHolder(data.getTimestamp()));
    }

    /** A copy of src made for an update of the given type; a null type keeps src's. */
    public ChartDataSource(ChartDataSource src, TimeSeriesManager.UpdateType updateType) {
        super(src);
        m_key = src.m_key;
        m_updateType = updateType != null ? updateType : src.m_updateType;
        m_barCount = src.m_barCount;
        m_error = src.m_error;
        m_sourceId = src.m_sourceId;
        m_title = src.m_title;
        m_symbol = src.m_symbol;
    }

    public void load(StudyData data, FixDateHolder fixDate) {
        Integer barCount = data.getBarCount();
        loadTicks(normalize(data.getDescription()), normalize(data.getSymbol()), Long.MAX_VALUE, 100, fixDate, 1, 1.0,
                data.getLabel(), data.getStudyParams(), data.getStudies());
        m_barCount = barCount != null ? barCount.intValue() : tickCount();
        m_title = data.getDescription();
        m_symbol = data.getSymbol();
        if (m_key != null && m_key.getSource() != null) {
            m_sourceId = m_key.getSource().getSpecString();
        }
    }

    protected static String normalize(String text) {
        return text == null ? "" : text.trim();
    }

    protected void loadTicks(String ticks, String annotations, long barLength, int factor, FixDateHolder time, int lotSize,
            double chartWidthScaleFactor, String label, PriceRule priceRule, List<Study> studies) {
        String[] bars = ticks.length() == 0 ? new String[0] : ticks.split(";");
        String[] entries = annotations.length() == 0 ? new String[0] : annotations.split(";");
        long scale = factor;
        for (String bar : bars) {
            String[] values = bar.split(",");
            for (int i = 1; i < values.length && i < 5; i++) {
                int dot = values[i].indexOf('.');
                if (dot >= 0) {
                    long needed = 1;
                    for (int d = values[i].trim().length() - values[i].trim().indexOf('.') - 1; d > 0; d--) {
                        needed *= 10;
                    }
                    scale = Math.max(scale, needed);
                }
            }
        }
        initialize(bars.length, entries.length, scale, lotSize, time, barLength, chartWidthScaleFactor, label, priceRule, studies);
        for (String bar : bars) {
            String[] v = bar.split(",");
            if (v.length < 6) {
                AppLog.logAlert("ChartDataSource: bad bar '" + bar + "'");
                continue;
            }
            addTick(new Tick(parseLong(v[0]), price(v[1], scale), price(v[2], scale), price(v[3], scale), price(v[4], scale), parseLong(v[5])));
        }
        for (String entry : entries) {
            String[] v = entry.split(",", 3);
            if (v.length < 3) {
                AppLog.logAlert("ChartDataSource: bad annotation '" + entry + "'");
                continue;
            }
            addAnnotation(new AnnotationData(v[1], v[2], parseLong(v[0])));
        }
    }

    private static long parseLong(String s) {
        s = s.trim();
        return s.length() == 0 ? Long.MAX_VALUE : Long.parseLong(s);
    }

    private static long price(String s, long scale) {
        s = s.trim();
        return s.length() == 0 ? Long.MAX_VALUE : Math.round(Double.parseDouble(s) * scale);
    }

    public TimeSeriesKey getKey() {
        return m_key;
    }

    public TimeSeriesKey getTimeSeriesKey() {
        return m_key;
    }

    public TimeSeriesManager.UpdateType getRanges() {
        return m_updateType;
    }

    public ContractSpec getSource() {
        return m_key != null ? m_key.getSource() : null;
    }

    /** The market data record of the charted contract. */
    public ContractRecord getQuote() {
        ContractSpec source = getSource();
        return source != null ? Control.instance().getRecord(source) : null;
    }

    public void setSource(String sourceId) {
        m_sourceId = sourceId;
    }

    public String getDescription() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getSymbol() {
        return m_symbol;
    }

    public void setSymbol(String symbol) {
        m_symbol = symbol;
    }

    public int getBarCount() {
        return m_barCount;
    }

    public void setBarCount(int barCount) {
        m_barCount = barCount;
    }

    /** Keeps at most the bar count of bars, dropping the oldest. */
    public void refresh() {
        setMaxTicks(m_barCount);
        while (m_barCount > 0 && tickCount() > m_barCount) {
            removeFirstTick();
        }
    }

    /** Readies the data for painting: trims it to the bar count and gives the price range real bounds. */
    public void prepare() {
        refresh();
        fixRange();
    }

    public FixDateHolder getStartBar() {
        return getStartTime();
    }

    public FixDateHolder getFixDateHolder() {
        return getStartTime();
    }

    public void setRange(int barCount, FixDateHolder startBar) {
        setScaleAndInitialStart(barCount, startBar);
    }

    /** Puts the older bars of a pan page before these. */
    public void merge(ChartDataSource updates, PanDirection direction) {
        mergeIncoming(updates, direction);
        m_barCount = Math.max(m_barCount, tickCount()); // the older bars count too, so that prepare keeps them
    }

    public void applyTick(TimeSeriesTickData tick) {
        mergeTicks(tick);
    }

    public void setError(String error) {
        m_error = error;
        onPanError2(error);
    }

    public String getErrorText() {
        return m_error;
    }

    public boolean isIncomplete() {
        return m_error != null;
    }

    public boolean isComplete() {
        return !isIncomplete();
    }

    public int getPointCount() {
        return tickCount();
    }

    public int getDataSize() {
        return tickCount();
    }

    public chart.ChartDataSource getDataModel() {
        return priceData();
    }

    public chart.ChartDataSource getDataSeries() {
        return volumeData();
    }

    public StudiesData getStudiesData() {
        return studiesData();
    }
}
