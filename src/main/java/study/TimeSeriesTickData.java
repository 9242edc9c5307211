/*
 * Chart source of tick updates that loads the study's ticks and studies, then sets the source,
 * title and symbol.
 */
package study;

import chart.FixDateHolder;
import chart.TimeSeriesKey;

public class TimeSeriesTickData extends ChartDataSource {

	public TimeSeriesTickData( StudyData studyData, TimeSeriesKey key, FixDateHolder fixDate )
	{
		super( studyData, key, fixDate, TimeSeriesManager.UpdateType.TICK );
	}

	@Override
	public void load( StudyData studyData, FixDateHolder fixDate ) {
		super.loadTicks( normalize( studyData.getDescription() ),	normalize( studyData.getSymbol() ), Long.MAX_VALUE, 100, fixDate, 0, 0.0, null, null, studyData.getStudies() );
		setSource( getSource().getSpecString() );
		// Title and symbol take the raw values; only the strings passed to loadTicks are
		// normalized.
		setTitle( studyData.getDescription() );
		setSymbol( studyData.getSymbol() );
    }

	@Override
	public String toString() {
		return "TimeSeriesTickData [ m_ticks=" + getTicks() + ", m_annotations=" + getAnnotations() + ", m_studiesData=" + getStudiesData() + "]";
	}
}
