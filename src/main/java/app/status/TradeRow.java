/*
 * A table row whose values are read from a FeedCell on each call rather than copied. It exposes
 * two Column views over the cell. The primary column reads tooltip text, width and height, and the
 * secondary reads label text, x and y. Each column returns as its flags the code set through
 * setCodes.
 */
package app.status;

import app.feed.FeedCell;
import app.table.Row;

public class TradeRow extends Row {
	
    public abstract class Column {
		
		protected abstract String getRawValue();

		/**
		 * A null raw value becomes an empty string.
		 */
		public String getText() {
			String text = getRawValue();
			if (text == null) {
				text = "";
			}
			return text;
		}

		/**
		 * Only the low 24 bits of the kind are compared. Three specific values map to labels, and
		 * any other value gives an empty string.
		 */
		public String getTypeLabel() {
			switch (getKind() & 0xFFFFFF) {
			case 8508029:
				return "SLMT";
			case 15073300:
				return "STP";
			case 61440:
				return "LMT";
			}
			return "";
		}

		public abstract int getKind();

		public abstract int getSubtype();

		public abstract int getFlags();
	}


FeedCell source;
private final Column primaryColumn;
private final Column secondaryColumn;
int primaryCode = 0;
int secondaryCode = 0;
    
	public TradeRow(FeedCell source) {
		// The columns read TradeRow.this.source only when called, so it needs to be set before
		// first use, not before the columns are built.
		primaryColumn = new Column() {

			@Override
			protected String getRawValue() {
				return TradeRow.this.source.getTooltipText();
			}
			
			@Override
			public int getKind() {
				return TradeRow.this.source.getWidth();
			}

			@Override
			public int getSubtype() {
				return TradeRow.this.source.getHeight();
			}


			@Override
			public int getFlags() {
				return TradeRow.this.primaryCode;
			}
		};

		secondaryColumn = new Column() {
			@Override
			public String getRawValue() {
				return TradeRow.this.source.getLabelText();
			}
			
			@Override
			public int getKind()
			{
				return TradeRow.this.source.getX();
			}
			
			@Override
			public int getSubtype() {
				return TradeRow.this.source.getY();
			}
			
			@Override
			public int getFlags()
			{
			  return TradeRow.this.secondaryCode;	
			}

		};

		this.source = source;
	}

	public boolean isActive() {
		return this.source.isBold();
	}

	public Column getPrimaryColumn() {
		return this.primaryColumn;
	}

	public Column getSecondaryColumn() {
		return this.secondaryColumn;
	}

	/**
	 * A null icon path becomes an empty string.
	 */
	public String getLabel() {
		return this.source.getIconPath() != null ? this.source.getIconPath() : "";
	}

	public int getQuantity() {
		return this.source.getMaxWidth();
	}

	public int getState() {
		return this.source.getBackgroundColor();
    }
	
	/**
	 * The first code is returned by the primary column's getFlags and the second by the secondary
	 * column's.
	 */
	public void setCodes(int first, int second)
	{
		this.primaryCode = first;
		this.secondaryCode = second;
	}

}
