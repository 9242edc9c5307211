/*
 * Holds layout numbers for a chart area: position, grid size, spacing, scale, offsets and padding.
 * shiftLeft and scrollBy move the left edge and record the amount; takePendingShift and
 * takePendingScroll return that amount once and reset it to zero, so only one reader receives each
 * movement.
 */
package chart;

public class ChartMetrics
{
	private float m_left;
	private float m_top;
	private int m_columns;
	private int m_rows;
	private float m_spacing;
	private boolean m_visible;
	private float m_offsetX;
	private float m_offsetY;
	private float m_scaleX;
	private float m_scaleY;
	private float m_ratio;
	private float m_shift;
	private int m_count;
	private float m_padding;
	private float m_scroll;

	public float getLeft()
	{
		return m_left;
	}

	public float getTop()
	{
		return m_top;
	}

	public int getColumns()
	{
		return m_columns;
	}

	public int getRows()
	{
		return m_rows;
	}

	public float getSpacing()
	{
		return m_spacing;
	}

	public boolean isVisible()
	{
		return m_visible;
	}

	public float getScaleX()
	{
		return m_scaleX;
	}

	public float getScaleY()
	{
		return m_scaleY;
	}

	public float getOffsetX()
	{
		return m_offsetX;
	}

	public float getOffsetY()
	{
		return m_offsetY;
	}

	public float getRatio()
	{
		return m_ratio;
	}

	public int getCount()
	{
		return m_count;
	}

	public float getPadding()
	{
		return m_padding;
	}

	public void setSpacing(float spacing)
	{
		m_spacing = spacing;
	}

	public void setVisible(boolean visible)
	{
		m_visible = visible;
	}

	public void setPadding(float padding)
	{
		m_padding = padding;
	}

	public void setBounds(float left, float top, int columns, int rows)
	{
		m_left = left;
		m_top = top;
		m_columns = columns;
		m_rows = rows;
	}

	public void setOffset(float offsetX, float offsetY)
	{
		m_offsetX = offsetX;
		m_offsetY = offsetY;
	}

	public void setScale(float scaleX, float ratio, int count)
	{
		m_scaleX = scaleX;
		m_ratio = ratio;
		m_count = count;
	}

	/**
	 * Only the latest amount is kept; a second shift before takePendingShift replaces the first
	 * rather than adding to it.
	 */
	public void shiftLeft(float amount)
	{
		m_left -= amount;
		m_shift = amount;
	}

	public float takePendingShift()
	{
		float clear = m_shift;
		m_shift = 0;
		return clear;
	}

	/**
	 * Scrolling also clears the padding; the pending scroll keeps only the latest amount.
	 */
	public void scrollBy(float units)
	{
		m_left += units;
		m_padding=0;
		m_scroll = units;
	}

	public float takePendingScroll()
	{
		float val = m_scroll;
		m_scroll = 0;
		return val;
	}

	/**
	 * Sets scaleY only while it is still zero; passing zero leaves it open for a later call.
	 */
	public void setRatioOnce(float scaleY)
	{
		if (m_scaleY == 0)
		{
			m_scaleY = scaleY;
		}
	}

}
