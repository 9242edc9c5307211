/*
 * Pairs a date string with its parsed Date. Equality and hashing depend only on the string, so two
 * holders with the same text are equal whatever was parsed.
 */
package chart;

import app.core.AppLog;
import app.core.DateTimeUtils;

import java.util.Date;

public class FixDateHolder {

    private final Date date;
    private final String dateStr;

    public Date getDate() {
        return date;
    }

    /**
     * Long.MAX_VALUE stands for no date, the same marker that MinMaxValue.expand and ChartLine
     * skip.
     */
    public long getTimeMillis() {
        return date == null ? Long.MAX_VALUE : getDate().getTime();
    }

    public String getDateStr() {
        return dateStr;
    }

    public FixDateHolder(String fixDateStr) {
        // When the string is empty, no parsing is attempted and the date stays null.
        date = AppLog.isNotEmpty(fixDateStr) ? DateTimeUtils.parseDate(fixDateStr) : null;
        dateStr = fixDateStr;
    }

    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null || getClass() != obj.getClass()) { return false; }

        FixDateHolder that = (FixDateHolder) obj;
        return AppLog.areEqual(dateStr, that.dateStr);
    }

    public int hashCode() {
        return dateStr != null ? dateStr.hashCode() : 0;
    }

    public String toString() {
        return "FixDateHolder{" +
                "m_date=" + date +
                ", m_fixDateStr='" + dateStr + '\'' +
                '}';
    }
}
