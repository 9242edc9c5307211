/*
 * Holds a chart's ticks, annotations and studies, and keeps price and volume extremes, the widest
 * formatted price and time spans up to date as ticks are added, updated, evicted or prepended.
 * initialize must run first to create the lists and set the sentinel extremes. After that, addTick
 * and mergeTicks feed live data, while mergeIncoming prepends older data fetched by a backward
 * pan; cutTicks trims that data so it does not overlap the current ticks. The priceData and
 * volumeData views and StudiesData are inner objects that read this instance's fields on each
 * call. Annotation and parseColor turn study values into colored labels.
 */
package chart;

import app.control.PriceRule;
import app.core.AppLog;
import app.core.IntListUtils;
import app.core.PrefixedLogger;
import study.PanDirection;
import study.Study;
import study.StudyValue;

import java.util.ArrayList;
import java.util.List;

public class ChartData implements MinMaxAccess
{
	/**
	 * Static flag shared by every instance; while it is false, canPanBack returns false for all
	 * charts.
	 */
	public static boolean supportsPan = true;
	/**
	 * The prefix includes hashCode so log lines from different instances can be told apart.
	 */
	private final PrefixedLogger log = new PrefixedLogger("35=w ChartData " + hashCode() + " : ");
	/**
	 * Price view of the shared tick list; it reads this ChartData's fields on each call, so range
	 * changes made by updateRange or mergeIncoming show on the next call.
	 */
	private final ChartDataSource priceData = new ChartDataView()
	{
		@Override public long getMinValue()
		{
			// When every price seen is equal, the bound is set to 110% of it (1 when it is zero)
			// so the axis keeps a non-zero span; for example, max = min = 200 gives 220.
			return m_maxPrice == m_minPrice
					? (m_maxPrice != 0
							? (long) (m_maxPrice * 1.1)
							: 1)
					: m_maxPrice;
		}

		@Override public long getMaxValue()
		{
			// For a flat series this gives 90% of the price, e.g. 200 gives 180, the counterpart
			// of the 110% bound above.
			return m_maxPrice == m_minPrice
					? (long) (m_maxPrice * 0.9)
					: m_minPrice;
		}

		@Override public long getValueAt(int index)
		{
			return m_ticks.get(index).getClose();
		}

		@Override public ResultPage getLabelInfo()
		{
			return m_chartLabel;
		}

		// Steps p from minPrice upward by maxPrice while p does not exceed getMinValue(), keeping
		// in m_widestPrice the price whose price-rule text is longest; equal lengths keep the
		// earlier price. Without a price rule each positive step replaces it, so it ends at the
		// last positive price stepped.
		@Override public void setRange(long minPrice, long maxPrice)
		{
			// With a price rule, the Long.MIN_VALUE start means nothing has been measured yet, so
			// hwide stays 0 and the first stepped price is always taken.
			m_widestPrice = m_priceRule != null ? Long.MIN_VALUE : 0;
			for (long p = minPrice; p <= getMinValue(); p += maxPrice)
			{
				long pwide = p;
				long hwide = 0;

				if (m_priceRule != null)
				{
					pwide = m_priceRule.format(p, m_factor).length();
					if (m_widestPrice != Long.MIN_VALUE)
					{
						hwide = m_priceRule.format(m_widestPrice, m_factor).length();
					}
				}
				if (pwide > hwide)
				{
					m_widestPrice = p;
				}
			}
			// With no price stepped over, nothing was measured and the widest price stays zero.
			if (m_widestPrice == Long.MIN_VALUE)
				m_widestPrice = 0;
		}

		@Override public List<Annotation> getLabels(int index, PriceRule rule)
		{
			return m_studiesData == null
					? null
					: m_studiesData.collectLabels(index, rule);
		}
	};

	/**
	 * Volume view over the same ticks; volumes are multiplied by the lot size, e.g. volume 50 with
	 * lot size 100 reads as 5000.
	 */
	private final ChartDataSource volumeData = new ChartDataView()
	{
		@Override public long getMinValue()
		{
			// Returns 1 while no volume was seen (the Long.MIN_VALUE sentinel) or the largest
			// volume is zero, which keeps the scale non-zero.
			return m_maxVolume == 0 || m_maxVolume == Long.MIN_VALUE
					? 1
					: m_maxVolume * m_lotSize;
		}

		@Override public ChartType getChartType()
		{
			return ChartType.ZBAR;
		}

		@Override public long getValueAt(int index)
		{
			return m_ticks.get(index).getVolume() * m_lotSize;
		}

		@Override public long getMaxValue()
		{
			return 0;
		}

		@Override public long getSpan()
		{
			return 1;
		}

		// The total for volume is the scaled maximum volume, not the widest price used by the base
		// view.
		@Override public long getTotal()
		{
			return getMinValue();
		}

		@Override public PriceRule getNumberFormat()
		{
			return null; //volume does not use price rule;
		}
	};

	/**
	 * Per-instance pan switch, cleared by pan errors and failed merges; canPanBack reads it
	 * together with supportsPan.
	 */
	private boolean panEnabled = true;
	/**
	 * Shared by both views and StudiesData; null until initialize or a copying constructor sets
	 * it.
	 */
	List<Tick> m_ticks;
	private List<AnnotationData> m_annotations;
	/**
	 * The extremes hold the Long.MIN_VALUE and Long.MAX_VALUE sentinels until a tick supplies a
	 * value; fixRange replaces any left after a rescan.
	 */
	long m_maxPrice;
	long m_widestPrice;
	long m_minPrice;
	long m_maxVolume;
	long m_factor;
	long m_lotSize;
	private FixDateHolder m_startTime;
	private FixDateHolder m_initialStartTime;
	/**
	 * Largest distance in milliseconds from m_startTime to any valid tick time; m_initialPeriod
	 * does the same from m_initialStartTime.
	 */
	private long m_period;
	private long m_initialPeriod;
	private long m_barLength;
	private double m_chartWidthScaleFactor;
	ResultPage m_chartLabel;
	PriceRule m_priceRule;
	private List<Study> m_studies;
	/**
	 * Cap on stored ticks. At zero or below, mergeTicks never evicts and canPanBack is always
	 * false.
	 */
	private int m_maxTicks;
	private int m_scale;
	/**
	 * Created only when studies exist; otherwise it stays null, and priceData.getLabels then
	 * returns null.
	 */
	StudiesData m_studiesData;

	public ChartData()
	{
	}

	/**
	 * Copies src's state. The lists go through IntListUtils.copyList, while the start times, label
	 * and price rule are the same references as in src.
	 */
	public ChartData(ChartData src)
	{
		m_ticks = IntListUtils.copyList(src.m_ticks);
		m_annotations = IntListUtils.copyList(src.m_annotations);
		m_maxPrice = src.m_maxPrice;
		m_widestPrice = src.m_widestPrice;
		m_minPrice = src.m_minPrice;
		m_maxVolume = src.m_maxVolume;
		m_factor = src.m_factor;
		m_lotSize = src.m_lotSize;
		m_startTime = src.m_startTime;
		m_initialStartTime = src.m_initialStartTime;
		m_period = src.m_period;
		m_initialPeriod = src.m_initialPeriod;
		m_barLength = src.m_barLength;
		m_chartWidthScaleFactor = src.m_chartWidthScaleFactor;
		m_chartLabel = src.m_chartLabel;
		m_priceRule = src.m_priceRule;
		m_studies = IntListUtils.copyList(src.m_studies);
		panEnabled = src.panEnabled;
		m_maxTicks = src.m_maxTicks;
		m_scale = src.m_scale;

		// A new StudiesData is needed because an inner-class instance reads the m_studies of the
		// ChartData that created it, not of this copy.
		if (m_studies != null)
		{
			m_studiesData = new StudiesData();
		}
	}

	/**
	 * Builds the older slice that a backward pan keeps from src: ticks 0..toTickIndex, the
	 * annotations within their time span, recomputed extremes, and studies cut at the same index.
	 */
	private ChartData(ChartData src, int toTickIndex, PanDirection direction)
	{
		if (!direction.isBackward())
		{
			log.logFatal("Chart data only backward cut is supported!");
			m_ticks = new ArrayList<Tick>();
			return;
		}

		// Clamps the end; e.g. toTickIndex 4 on a 3-tick source gives toIndex 3 and keeps every
		// tick.
		final int toIndex = Math.min(toTickIndex + 1, src.getTicks().size());
		// subList returns a view backed by src's list, not a separate list.
		m_ticks = src.getTicks().subList(0, toIndex);
		if (m_ticks.size() == 0 || !m_ticks.get(0).isValid())
		{
			log.logFatal("Pan cut off failed!");
			return;
		}

		// The start times must be set before the updateRange loop below, which reads them for
		// valid ticks.
		m_startTime = src.getStartTime();
		m_initialStartTime = src.m_initialStartTime;

		final long fromTime = m_ticks.get(0).getTime();
		final long toTime = m_ticks.get(m_ticks.size() - 1).getTime();
		m_annotations = new ArrayList<AnnotationData>();
		// Only annotations whose time lies between the first and last kept tick times, inclusive,
		// are carried over.
		for (AnnotationData ann : src.m_annotations)
		{
			if (ann.getTime() >= fromTime && ann.getTime() <= toTime)
			{
				m_annotations.add(ann);
			}
		}

		// The range fields start at the same Long sentinels initialize uses.
		m_maxPrice = Long.MIN_VALUE;
		m_minPrice = Long.MAX_VALUE;
		m_maxVolume = Long.MIN_VALUE;
		for (Tick t : m_ticks)
		{
			updateRange(t, true);
		}

		// Each study is cut at the same toIndex so its values stay aligned with the kept ticks.
		m_studies = new ArrayList<Study>(src.getStudies().size());
		for (Study srcStudy : src.getStudies())
		{
			m_studies.add(new Study(srcStudy, toIndex, direction));
		}

		// The slice inherits src's pan ability as canPanBack reports it at this moment.
		this.panEnabled = src.canPanBack();
		this.m_maxTicks = src.m_maxTicks;
	}

	public void setMaxTicks(int maxTicks)
	{
		m_maxTicks = maxTicks;
	}

	protected void disablePan()
	{
		panEnabled = false;
	}

	@Override public void setMax(long max)
	{
		m_maxPrice = max;
	}

	@Override public void setMin(long min)
	{
		m_minPrice = min;
	}

	//
	// getters
	//
	public ChartDataSource priceData()
	{
		return priceData;
	}

	public ChartDataSource volumeData()
	{
		return volumeData;
	}

	public StudiesData studiesData()
	{
		return m_studiesData;
	}

	public int tickCount()
	{
		return m_ticks.size();
	}

	protected Study getStudy(int studyIndex)
	{
		return m_studies.get(studyIndex);
	}

	protected List<Tick> getTicks()
	{
		return m_ticks;
	}

	protected List<AnnotationData> getAnnotations()
	{
		return m_annotations;
	}

	protected List<Study> getStudies()
	{
		return m_studies;
	}

	public long getFactor()
	{
		return m_factor;
	}

	public FixDateHolder getStartTime()
	{
		return m_startTime;
	}

	public int getScale()
	{
		return m_scale;
	}

	public FixDateHolder getInitialStartTime()
	{
		return m_initialStartTime;
	}

	@Override public long getMax()
	{
		return m_maxPrice;
	}

	@Override public long getMin()
	{
		return m_minPrice;
	}

	/**
	 * Must run before any tick is added. It creates the tick and annotation lists with the given
	 * capacities, resets the extremes to sentinels and the periods to zero, and makes the initial
	 * start equal to the start time.
	 */
	public void initialize(final int countTicks, final int countEntries, final long factor, final int lotSize, final FixDateHolder time, final long barLength, double chartWidthScaleFactor, final String chartLabel,
			final PriceRule priceRule, final List<Study> studies)
	{
		m_ticks = new ArrayList<Tick>(countTicks);
		m_annotations = new ArrayList<AnnotationData>(countEntries);
		m_factor = factor;
		m_lotSize = lotSize;
		m_startTime = time;
		m_initialStartTime = m_startTime;
		m_maxPrice = Long.MIN_VALUE;
		m_minPrice = Long.MAX_VALUE;
		m_maxVolume = Long.MIN_VALUE;
		m_widestPrice = Long.MIN_VALUE;
		m_barLength = barLength;
		m_period = 0;
		m_initialPeriod = 0;
		m_chartWidthScaleFactor = chartWidthScaleFactor;
		m_chartLabel = new ResultPage(chartLabel);
		m_priceRule = priceRule;
		m_studies = studies;
		if (studies != null)
		{
			m_studiesData = new StudiesData();
		}
	}

	/**
	 * Replaces the scale and the start from which m_initialPeriod is measured; m_initialPeriod
	 * itself is not recomputed here.
	 */
	public void setScaleAndInitialStart(int newScale, FixDateHolder newInitialStart)
	{
		m_scale = newScale;
		m_initialStartTime = newInitialStart;
	}

	public void addTick(final Tick tick)
	{
		addTickAndUpdate(tick, false);
	}

	/**
	 * With isUpdate the tick is taken to be in the list already and changed in place, so only the
	 * range is widened; on this path the range can grow but never shrink.
	 */
	public void addTickAndUpdate(final Tick tick, final boolean isUpdate)
	{
		if (!isUpdate)
			m_ticks.add(tick);
		updateRange(tick, true);
	}

	/**
	 * The oldest tick is evicted from the front, and the range is then rechecked against the
	 * removed tick.
	 */
	public void removeFirstTick()
	{
		Tick r = null;
		if (m_ticks.size() > 0)
		{
			r = m_ticks.remove(0);
		}
		if (r != null)
		{
			updateRange(r, false);
		}
	}

	/**
	 * With add, widens the extremes and periods by one tick. Otherwise the tick is one just
	 * removed, and a full rescan happens only when it held the current maximum or minimum price or
	 * the maximum volume.
	 */
	public void updateRange(Tick tick, boolean add)
	{

		if (add)
		{
			applyTickRange(tick, this);

			if (!AppLog.isUnsetLong(tick.getVolume()) && m_maxVolume < tick.getVolume())
			{
				m_maxVolume = tick.getVolume();
			}
			if (tick.isValid())
			{
				long t = tick.getTime();
				// Ticks at or before a start time leave the period unchanged; e.g. a start at 1000
				// ms and a tick at 61000 ms raise m_period to 60000.
				if (t > m_startTime.getTimeMillis())
				{
					m_period = Math.max(t - m_startTime.getTimeMillis(), m_period);
				}
				if (t > m_initialStartTime.getTimeMillis())
				{
					m_initialPeriod = Math.max(t - m_initialStartTime.getTimeMillis(), m_initialPeriod);
				}
			}
			return;
		}
		boolean recalc = false;
		// The maximum may have come from either a high or a close, so both are checked against it;
		// low and close are checked the same way against the minimum.
		if (sameTime(tick.getHigh(), m_maxPrice) || sameTime(tick.getClose(), m_maxPrice))
		{
			recalc = true;
		}
		else if (sameTime(tick.getLow(), m_minPrice) || sameTime(tick.getClose(), m_minPrice))
		{
			recalc = true;
		}
		else if (sameTime(tick.getVolume(), m_maxVolume))
		{
			recalc = true;
		}

		// The rescan resets only the price and volume extremes and replays the remaining ticks;
		// periods and the widest price keep their values.
		if (recalc)
		{
			m_maxPrice = Long.MIN_VALUE;
			m_minPrice = Long.MAX_VALUE;
			m_maxVolume = Long.MIN_VALUE;
			for (Tick curr : m_ticks)
			{
				updateRange(curr, true);
			}
			// The remaining ticks may leave one or both sentinels in place, e.g. when the list has
			// become empty.
			fixRange();
		}
	}

	/**
	 * If both are unset, both become 0; if one is unset, it copies the other, so no sentinel is
	 * left after a rescan.
	 */
	protected void fixRange()
	{ // set min == max if one is not set
		if (m_minPrice == Long.MAX_VALUE && m_maxPrice == Long.MIN_VALUE)
		{
			m_maxPrice = m_minPrice = 0;
		}
		else if (m_minPrice == Long.MAX_VALUE)
		{
			m_minPrice = m_maxPrice;
		}
		else if (m_maxPrice == Long.MIN_VALUE)
		{
			m_maxPrice = m_minPrice;
		}
	}

	/**
	 * Static so that any MinMaxAccess can be widened by a tick. The maximum takes the high, or the
	 * close when the high is unset or not above it; the minimum takes the low, then the close,
	 * then the high. Example: max 100 with the high unset and close 120 gives max 120.
	 */
	public static void applyTickRange(Tick tick, MinMaxAccess listener)
	{
		long minmax = listener.getMax();
		long high = tick.getHigh();
		long close = tick.getClose();
		if (!AppLog.isUnsetLong(high) && minmax < high)
			listener.setMax(high);
		else if (!AppLog.isUnsetLong(close) && minmax < close)
			listener.setMax(close);

		minmax = listener.getMin();
		long low = tick.getLow();
		if (!AppLog.isUnsetLong(low) && minmax > low)
			listener.setMin(low);
		else if (!AppLog.isUnsetLong(close) && minmax > close)
			listener.setMin(close);
		else if (!AppLog.isUnsetLong(high) && minmax > high)
			listener.setMin(high);
	}

	public void addAnnotationValues(String title, String description, long time)
	{
		addAnnotation(new AnnotationData(title, description, time));
	}

	public void addAnnotation(AnnotationData data)
	{
		m_annotations.add(data);
	}

	/**
	 * Each source tick that is not an error either updates the current last tick in place (same
	 * time, or time Long.MAX_VALUE) or is appended, first evicting the oldest tick when m_maxTicks
	 * is reached. Studies follow the same path, using the source index.
	 */
	public void mergeTicks(ChartData from)
	{
		List<Tick> srcTicks = from.getTicks();
		List<Study> srcStudies = from.getStudies();
		if (srcTicks != null && srcTicks.size() > 0)
		{
			List<Tick> currTicks = getTicks();
			boolean annotationsMerged = false;
			for (int i = 0; i < srcTicks.size(); i++)
			{
				final Tick tick = srcTicks.get(i);
				if (tick.isError())
				{
					AppLog.debug("error tick notification recived");
				}
				else
				{
					Tick currTick = null;
					int lastIndex = currTicks.size() - 1;
					if (lastIndex >= 0)
					{
						currTick = getTicks().get(lastIndex);
					}
					// if update
					if (currTick != null && (AppLog.areEqual(currTick.getTime(), tick.getTime()) || tick.getTime() == Long.MAX_VALUE))
					{
						currTick.update(tick);
						updateRange(currTick, true);
						if (PrefixedLogger.isDebugEnabled())
							log.logDebug("tick upd: " + currTick);
						if (getStudies() != null && srcStudies != null)
						{
							for (Study currStudy : getStudies())
							{
								currStudy.updateTick(srcStudies, i);
							}
						}
					}
					else
					{
						// Eviction happens before adding, so the list never exceeds m_maxTicks;
						// studies get needRemoveTick so they drop their oldest value at the same
						// time.
						boolean needRemoveTick = this.m_maxTicks > 0 && tickCount() >= m_maxTicks;
						if (needRemoveTick)
							removeFirstTick();
						addTick(tick);
						if (PrefixedLogger.isDebugEnabled())
							log.logDebug("tick add: " + tick);
						if (getStudies() != null)
						{
							for (Study study : getStudies())
							{
								study.addTick(srcStudies, i, needRemoveTick);
							}
						}
					}
					// add annotations
					if (!annotationsMerged && from.getAnnotations().size() > 0)
					{
						// All annotations of the source are added once, with the first non-error
						// tick merged.
						annotationsMerged = true;
						for (AnnotationData annotData : from.getAnnotations())
						{
							addAnnotation(annotData);
							log.logInfo("Annotation added :" + annotData);
						}
					}
				}
			}
		}

	}

	/**
	 * Returns false when the first value is Long.MAX_VALUE, so such a value never triggers a
	 * rescan even when the extreme holds the same value.
	 */
	private static boolean sameTime(long tick1, long tick2)
	{
		if (tick1 == Long.MAX_VALUE)
		{
			return false;
		}
		return tick1 == tick2;
	}

	/**
	 * Panning back needs the global and instance flags plus room below m_maxTicks; with m_maxTicks
	 * zero or less it is never allowed.
	 */
	public boolean canPanBack()
	{
		return supportsPan && panEnabled && m_ticks.size() < m_maxTicks;
	}

	public void logPanState()
	{
		log.logDebug("Can pan back: " + canPanBack() + " ticks:" + m_ticks.size() + " max:" + m_maxTicks);
	}

	/**
	 * Any pan error turns off further panning for this instance.
	 */
	public void onPanError2(String errorCode)
	{
		log.logWarn("onPanError() reason=" + errorCode + "; ticks: " + describeTicks(m_ticks));
		panEnabled = false;
	}

////////////
// pan support
//////////
	public void mergeIncoming(final ChartData incoming, final PanDirection direction)
	{
		List<Tick> incomingTicks = incoming.getTicks();
		// && binds before ||, so this rejects an empty tick list, and also any incoming data whose
		// start time equals the current one.
		if (incomingTicks != null && incomingTicks.size() == 0 || AppLog.areEqual(incoming.getStartTime(), getStartTime()))
		{
			panEnabled = false;
			log.logWarn("Incoming pan data is empty or duplicate! ticks: "
					+ describeTicks(incomingTicks)
					+ " time in: " + incoming.getStartTime()
					+ " current time:" + getStartTime());
			return;
		}

		if (direction == null || !direction.isBackward())
		{
			log.logFatal("Unable to process study chart pan! Not supported type:" + direction);
			return;
		}
		final Tick incomingLast = incomingTicks.get(incomingTicks.size() - 1);
		final Tick currentFirst = m_ticks.isEmpty()
				? null
				: m_ticks.get(0);
		if (direction.isBackward() && (!incomingLast.isValid() || (currentFirst != null && !currentFirst.isValid())))
		{
			panEnabled = false;
			log.logFatal("Unable to process study chart pan! Due to invalid tick times: last incoming:" + incomingLast
			        + " first current:" + currentFirst);
			return;
		}

		// With no current ticks, currentFirst is null and cutTicks returns incoming whole.
		final ChartData cut = incoming.cutTicks(currentFirst, direction);
		if (cut == null || cut.getTicks().size() == 0)
		{
			panEnabled = false;
			log.logFatal("Unable to merge incoming data due to tick time mismatch !");
			return;
		}
		final ChartData prev = cut;

		// The start moves back to the start of the prepended slice.
		m_startTime = prev.getStartTime();
		m_maxPrice = LongBounds.maxIgnoringNull(m_maxPrice, prev.m_maxPrice);
		m_minPrice = LongBounds.minIgnoringNull(m_minPrice, prev.m_minPrice);
		m_widestPrice = LongBounds.maxIgnoringNull(m_widestPrice, prev.m_widestPrice);
		m_maxVolume = LongBounds.maxIgnoringNull(m_maxVolume, prev.m_maxVolume);
		// The periods are summed, so m_period grows by the span of the prepended slice.
		m_period += prev.m_period;

		// Inserting at index 0 keeps ticks and annotations in time order, with the older slice
		// first.
		m_ticks.addAll(0, prev.getTicks());
		m_annotations.addAll(0, prev.getAnnotations());

		if (m_studies != null)
		{
			for (Study thisStudy : m_studies)
			{
				thisStudy.mergeIncoming(prev.getStudies(), direction);
			}
		}
	}

	/**
	 * Gives the list size for logging, or null when there is no list.
	 */
	private Object describeTicks(List<Tick> ticks)
	{
		return ticks != null
				? ticks.size()
				:ticks;
	}

	/**
	 * Returns this whole when to is null or no tick crosses to's time; otherwise returns a new
	 * ChartData holding the part before the cut. Returns null for an inactive direction, an empty
	 * list, or when no valid tick qualifies in the scan.
	 */
	private ChartData cutTicks(final Tick to, final PanDirection direction)
	{

		if (!direction.isActive())
		{
			log.logFatal("Chart data only backward and forward cuts are supported! " + direction);
			return null;
		}

		if (m_ticks.size() == 0)
		{
			log.logFatal("Pan data is empty ! Nothing to cut off");
			return null;
		}

		if (to == null)
		{
			return this;
		}

		final long toTime = to.getTime();
		final Tick fromTick = m_ticks.get(m_ticks.size() - 1);
		final Tick tillTick = m_ticks.get(0);
		if (direction.isBackward() && fromTick.getTime() < toTime) //nothing to merge,no donor data
		{
			return this;
		}

		if (!direction.isBackward() && tillTick.getTime() > toTime)
		{ //nothing to merge,no acceptor data
			return this;
		}

		int cutIndex = Integer.MAX_VALUE;
		if (direction.isBackward())
		{
			// Scans from the newest tick for the latest valid one strictly earlier than toTime;
			// e.g. times 10, 20, 30, 40 with toTime 30 give cutIndex 1, which keeps 10 and 20.
			for (int i = getTicks().size() - 1; i >= 0; i--)
			{
				final Tick t = getTicks().get(i);

				if (!t.isValid() || t.getTime() >= toTime)
					continue;
				cutIndex = i;
				break;
			}
		}
		else
		{
			// The forward scan finds the earliest valid tick strictly later than toTime.
			for (int i = 0; i < getTicks().size(); i++)
			{
				final Tick t = getTicks().get(i);
				if (!t.isValid() || t.getTime() <= toTime)
					continue;
				cutIndex = i;
				break;
			}
		}

		// Integer.MAX_VALUE means no tick qualified in the scan.
		if (cutIndex == Integer.MAX_VALUE)
		{
			log.logFatal("Unable to merge incoming data due to tick time mismatch !");
			return null;
		}

		return new ChartData(this, cutIndex, direction);
	}

	@Override public String toString()
	{
		return "ChartData [, "
				+ "m_maxPrice=" + m_maxPrice
				+ ", m_widestPrice=" + m_widestPrice
				+ ", m_minPrice=" + m_minPrice
				+ ", m_maxVolume=" + m_maxVolume
				+ ", m_factor=" + m_factor
				+ ", m_lotSize=" + m_lotSize
				+ ", m_startTime=" + m_startTime
				+ ", m_initialStartTime=" + m_initialStartTime
				+ ", m_period=" + m_period
				+ ", m_initialPeriod=" + m_initialPeriod
				+ ", m_barLength=" + m_barLength
				+ ", m_chartWidthScaleFactor=" + m_chartWidthScaleFactor
				+ ", m_chartLabel=" + m_chartLabel.getToken()
				+ ", m_priceRule=" + m_priceRule
				+ ", m_studies=" + m_studies
				+ ", m_priceData=" + priceData
				+ ", m_volumeData=" + volumeData
				+ ", m_ticks=" + m_ticks
				+ ", m_annotations=" + m_annotations
				+ ", m_studiesData=" + m_studiesData
				+ "]";
	}

	/**
	 * abstract class allows other data sources to extend and
	 * override just a very few methods needed instead of implementing all
	 * the interface.
	 */
	private abstract class ChartDataView implements ChartDataSource
	{
		@Override public long getSpan()
		{
			return m_factor;
		}

		@Override public Tick getItem(int index)
		{
			return m_ticks.get(index);
		}

		@Override public int getCount()
		{
			return m_ticks.size();
		}

		@Override public AnnotationData getEntry(int index)
		{
			return m_annotations.get(index);
		}

		@Override public int getColumnCount()
		{
			return m_annotations.size();
		}

		@Override public FixDateHolder getStartDate()
		{
			return m_startTime;
		}

		/**
		 * The end date is the initial start time; the two positions below are the periods measured
		 * from each start.
		 */
		@Override public FixDateHolder getEndDate()
		{
			return m_initialStartTime;
		}

		@Override public long getMinPosition()
		{
			return m_period;
		}

		@Override public long getMaxPosition()
		{
			return m_initialPeriod;
		}

		/**
		 * The width at an index is that tick's time in milliseconds.
		 */
		@Override public long getWidthAt(int index)
		{
			return m_ticks.get(index).getTime();
		}

		@Override public long getPeriod()
		{
			return m_barLength;
		}

		@Override public PriceRule getNumberFormat()
		{
			return m_priceRule;
		}

		@Override public long getTotal()
		{
			return m_widestPrice;
		}

		@Override public double getScale()
		{
			return m_chartWidthScaleFactor;
		}

		@Override public List<Annotation> getLabels(int index, PriceRule rule)
		{
			return null;
		}

		@Override public void setRange(long minPrice, long maxPrice)
		{

		}

		@Override public ChartType getChartType()
		{
			return null;
		}

		@Override public ResultPage getLabelInfo()
		{
			return null;
		}
	}

	/**
	 * Each call reads the enclosing ChartData's m_studies, so the results include later merges;
	 * m_studies must be non-null.
	 */
	public class StudiesData
	{
		public int count()
		{
			return m_studies.size();
		}

		/**
		 * Builds one label per study value that has data at index. Values equal to Long.MAX_VALUE
		 * are skipped; the rest are formatted with the value's divisor (100 when none). The color
		 * comes from the value's color or, if that is null, from the study name passed to
		 * parseColor.
		 */
		public List<Annotation> collectLabels(int index, PriceRule rule)
		{
			final List<Annotation> values = new ArrayList<Annotation>();
			for (Study s : m_studies)
			{
				final String name = s.getName();
				final int count = s.count();
				for (int i = 0; i < count; i++)
				{
					StudyValue v = s.getValue(i);
					if (index < v.count())
					{
						Integer studyVal = v.getDivisor();
						final long precision = studyVal == null
								? 100
								: studyVal.longValue();
						final long value = v.getValueAt(index);
						if (value == Long.MAX_VALUE)
							continue;
						String text = ValueFormats.format(value, precision, rule);
						String label = v.getColor();
						if (label == null)
							label = name;
						int color = Annotation.parseColor(label);
						values.add(new Annotation(v.getTitle(), text, color));
					}
				}
			}

			return values;
		}

		public int countValues(int studyIndex)
		{
			Study s = getStudy(studyIndex);
			return s.count();
		}

		/**
		 * Builds a view of one study value. Its items are Tick objects made once here from each
		 * value, while getValueAt reads the value on each call and min and max are taken now.
		 */
		public ChartDataSource createView(int studyIdx, int valueIdx)
		{
			final StudyValue v = getStudyValue(studyIdx, valueIdx);
			final int count = v.count();
			final List<Tick> ticks = new ArrayList<Tick>(count);
			for (int i = 0; i < count; i++)
			{
				Tick tick = new Tick(v.getValueAt(i));
				ticks.add(tick);
			}
			final long min = v.getMin();
			final long max = v.getMax();

			return new ChartDataView()
			{
				@Override public long getMinValue()
				{
					return min;
				}

				@Override public long getMaxValue()
				{
					return max;
				}

				@Override public long getValueAt(int index)
				{
					return v.getValueAt(index);
				}

				@Override public Tick getItem(int index)
				{
					return ticks.get(index);
				}

				@Override public ChartType getChartType()
				{
					return v.getKind() == StudyValue.Kind.ZERO_BAR
							? ChartType.ZBAR
							: ChartType.LINE;
				}

				@Override public AnnotationData getEntry(int index)
				{
					return null;
				}

				@Override
				public int getColumnCount()
				{
					return 0;
				}
			};
		}

		private StudyValue getStudyValue(int studyIndex, int valueIndex)
		{
			Study s = getStudy(studyIndex);
			return s.getValue(valueIndex);
		}

		public String getValueColor(int studyIndex, int valueIndex)
		{
			StudyValue v = getStudyValue(studyIndex, valueIndex);
			return v.getColor();
		}

		public StudyValue.Kind getValueKind(int studyIndex, int valueIndex)
		{
			StudyValue v = getStudyValue(studyIndex, valueIndex);
			return v.getKind();
		}

		public StudyValue.Style getValueStyle(int studyIndex, int valueIndex)
		{
			StudyValue v = getStudyValue(studyIndex, valueIndex);
			return v.getStyle();
		}

		public int getValueWidth(int studyIndex, int valueIndex)
		{
			StudyValue v = getStudyValue(studyIndex, valueIndex);
			return v.getWidth();
		}

		public String getStudyName(int studyIndex)
		{
			Study s = getStudy(studyIndex);
			return s.getName();
		}

		public int seriesCount()
		{
			return count();
		}

		public int itemCount(int studyIndex)
		{
			return countValues(studyIndex);
		}

		public String seriesName(int studyIndex)
		{
			return getStudyName(studyIndex);
		}

		public ChartDataSource dataSource(int studyIndex, int valueIndex)
		{
			return createView(studyIndex, valueIndex);
		}

		public String seriesLabel(int studyIndex, int valueIndex)
		{
			return getStudyValue(studyIndex, valueIndex).getTitle();
		}

		public StudyValue.BarMode barMode(int studyIndex, int valueIndex)
		{
			return getStudyValue(studyIndex, valueIndex).getBarMode();
		}

		/**
		 * Falls back to valueIndex when the value has no index of its own.
		 */
		public int colorIndex(int studyIndex, int valueIndex)
		{
			Integer index = getStudyValue(studyIndex, valueIndex).getIndex();
			return index != null ? index.intValue() : valueIndex;
		}

		public StudyValue.Placement placement(int studyIndex, int valueIndex)
		{
			return getStudy(studyIndex).getPlacement();
		}
	}

	/**
	 * Immutable label; the title and description are upper-cased, so both must be non-null.
	 */
	public static class Annotation
	{
		private final String m_title;
		private final String m_description;
		private final int m_color;

		public String getTitle()
		{
			return m_title;
		}

		public String getDescription()
		{
			return m_description;
		}

		public int getColor()
		{
			return m_color;
		}

		public Annotation(String title, String description, int color)
		{
			super();
			this.m_title = title.toUpperCase();
			this.m_description = description.toUpperCase();
			this.m_color = color;
		}

		/**
		 * Reads hex with or without a leading '#' and sets full alpha; e.g. "#00FF00" gives
		 * 0xFF00FF00. Null or unparsable text gives -1.
		 */
		public static int parseColor(String color)
		{
			int v = -1;
			if (color != null)
			{
				try
				{
					v = Integer.parseInt(color.startsWith("#")
							? color.substring(1)
							: color, 16);
					v =0xFF000000|v; //alpha
				}
				catch (NumberFormatException e)
				{
					return -1;
				}
			}

			return v;
		}

	}

}
