package chart;

/**
 * One bar of a chart: time, open, high, low, close and volume. Long.MAX_VALUE marks a value that
 * is not set; a tick without a time is not valid, one without a close is an error.
 */
public class Tick
{
    private long m_time;
    private long m_open;
    private long m_high;
    private long m_low;
    private long m_close;
    private long m_volume;

    public Tick(long time, long open, long high, long low, long close, long volume)
    {
        m_time = time;
        m_open = open;
        m_high = high;
        m_low = low;
        m_close = close;
        m_volume = volume;
    }

    /** A single value, as a study line has it: open, high, low and close all equal, no time or volume. */
    public Tick(long value)
    {
        this(Long.MAX_VALUE, value, value, value, value, Long.MAX_VALUE);
    }

    public long getTime()
    {
        return m_time;
    }

    public long getOpen()
    {
        return m_open;
    }

    public long getHigh()
    {
        return m_high;
    }

    public long getLow()
    {
        return m_low;
    }

    public long getClose()
    {
        return m_close;
    }

    public long getVolume()
    {
        return m_volume;
    }

    /** The tick's value: its close. */
    public long getValue()
    {
        return m_close;
    }

    public boolean isDrawable()
    {
        return isValid() && !isError();
    }

    public long getFirstIndex()
    {
        return m_open;
    }

    public long getLastIndex()
    {
        return m_close;
    }

    public long getHighValue()
    {
        return m_high;
    }

    public long getLowValue()
    {
        return m_low;
    }

    public boolean isValid()
    {
        return m_time != Long.MAX_VALUE;
    }

    public boolean isError()
    {
        return m_close == Long.MAX_VALUE;
    }

    /**
     * Takes the values of a later update of the same bar: the new close and volume, the wider of
     * the highs and lows; the open and time stay.
     */
    public void update(Tick from)
    {
        if (from.m_high != Long.MAX_VALUE && (m_high == Long.MAX_VALUE || from.m_high > m_high))
            m_high = from.m_high;
        if (from.m_low != Long.MAX_VALUE && (m_low == Long.MAX_VALUE || from.m_low < m_low))
            m_low = from.m_low;
        if (from.m_close != Long.MAX_VALUE)
            m_close = from.m_close;
        if (from.m_volume != Long.MAX_VALUE)
            m_volume = from.m_volume;
        if (m_open == Long.MAX_VALUE)
            m_open = from.m_open;
    }

    @Override
    public String toString()
    {
        return "Tick[time=" + m_time + ", o=" + m_open + ", h=" + m_high + ", l=" + m_low + ", c=" + m_close + ", v=" + m_volume + "]";
    }
}
