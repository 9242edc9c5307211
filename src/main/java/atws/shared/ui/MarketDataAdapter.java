/*
 * Shows a fixed set of market data fields of one contract as label/value rows in a selectable
 * RecyclerView. updateValues reads every field from a ContractRecord into the adapter's own values
 * array and triggers a rebind. bindHolder then copies the stored value and width onto the field's
 * enum constant, lets the constant write them into the row's views, and saves the width the row
 * hands back. Value widths only grow per row, so a value view never shrinks when a shorter value
 * arrives. Selection keys are the numeric field codes, which positionOf maps back to rows.
 */
package atws.shared.ui;

import fields.FieldIds;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.ContractRecord;

import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class MarketDataAdapter extends SelectableAdapter {
    private final LayoutInflater inflater;
    private final int positiveColor;
    private final int negativeColor;
    /**
     * values() returns a fresh array, so each adapter gets its own copy. The enum constants are
     * shared, though, so each adapter keeps its own values and widths below and copies them onto
     * a constant only while binding.
     */
    private final MarketDataField[] fields = MarketDataField.values();
    /**
     * Last loaded text of each field by position, "-" when the record had no value; null until the
     * first updateValues.
     */
    private final String[] values = new String[fields.length];
    /**
     * Widest value width in pixels seen so far per position, starting at 0 and fed back into each
     * bind.
     */
    private final int[] widths = new int[fields.length];
    /**
     * Field codes in display order, filled once in the constructor and returned by getFieldCodes
     * as this same list.
     */
    private final List<Integer> fieldCodes = new ArrayList<>();

    /**
     * One constant per displayed row, in declaration order; each reads its own value from a
     * ContractRecord through readFrom.
     */
    private enum MarketDataField {
            VWAP(FieldIds.VWAP.intValue(), StringIds.VWAP) {
                @Override
                protected String readFrom( ContractRecord record ) {
                    return record.getVwap();
                }
            },
            OPT_VOLUME(FieldIds.OPT_VOLUME.intValue(), StringIds.OPT_VOLUME) {
                @Override
                protected String readFrom( ContractRecord record ) {
                    return record.getOptVolume();
                }
            },
            IV_LAST(FieldIds.IV_LAST.intValue(), StringIds.IV_LAST) {
                @Override
                protected String readFrom( ContractRecord record ) {
                    return record.getIvLast();
                }
            },
            IV_LAST_HIST_VOL_PCT(FieldIds.IV_LAST_HIST_VOL_PCT.intValue(), StringIds.IV_LAST_HIST_VOL_PCT) {
                @Override
                protected String readFrom( ContractRecord record ) {
                    return record.getIvLastHistVolPct();
                }
            },
            PUT_CALL_INTEREST(FieldIds.PUT_CALL_INTEREST.intValue(), StringIds.PUT_CALL_INTEREST) {
                @Override
                protected String readFrom( ContractRecord record ) {
                    return record.getPutCallInterest();
                }
            },
            PUT_CALL_VOLUME(FieldIds.PUT_CALL_VOLUME.intValue(), StringIds.PUT_CALL_VOLUME) {
                @Override
                protected String readFrom( ContractRecord record ) {
                    return record.getPutCallVolume();
                }
            },
            IV_CLOSE(FieldIds.IV_CLOSE.intValue(), StringIds.IV_CLOSE) {
                @Override
                protected String readFrom( ContractRecord record ) {
                    return record.getIvClose();
                }
            },
            IV_CHANGE(FieldIds.IV_CHANGE.intValue(), StringIds.IV_CHANGE, true) {
                @Override
                protected String readFrom( ContractRecord record ) {
                    return record.getIvChange();
                }
            },
            HIST_VOL_PCT(FieldIds.HIST_VOL_PCT.intValue(), StringIds.HIST_VOL_PCT) {
                @Override
                protected String readFrom( ContractRecord record ) {
                    return record.getHistVolPct();
                }
            },
            HIST_VOL_CLOSE_PCT(FieldIds.HIST_VOL_CLOSE_PCT.intValue(), StringIds.HIST_VOL_CLOSE_PCT) {
                @Override
                protected String readFrom( ContractRecord record ) {
                    return record.getHistVolClosePct();
                }
            },
            OPT_VOLUME_CHANGE_PCT(FieldIds.OPT_VOLUME_CHANGE_PCT.intValue(), StringIds.OPT_VOLUME_CHANGE_PCT, true) {
                @Override
                protected String readFrom( ContractRecord record ) {
                    return record.getOptVolumeChangePct();
                }
            };
        protected final int code;
        protected String currentValue;
        /**
         * Holds the label text already resolved through AppResources.getString when the constant
         * is created, not a resource id.
         */
        private final String labelKey;
        /**
         * Only IV_CHANGE and OPT_VOLUME_CHANGE_PCT pass true, so only their values get the
         * positive or negative color.
         */
        private boolean colorize = false;
        private int width = 0;

        MarketDataField( int fieldCode, int stringKey, boolean colorize ) {
            this( fieldCode, stringKey );
            this.colorize = colorize;
        }

        /**
         * The label string is looked up once, when the enum class initialises, so it reflects the
         * resources available at that moment.
         */
        MarketDataField( int fieldCode, int stringKey ) {
            this( fieldCode, AppResources.getString( stringKey ) );
        }

        private MarketDataField( int fieldCode, String labelKey ) {
            this.code = fieldCode;
            this.labelKey = labelKey;
        }

        public void loadValue( ContractRecord record ) {
            this.currentValue = readFrom( record );
            // A missing value becomes the "-" placeholder, which updateValue shows in the default
            // color even for colorized fields.
            if (this.currentValue == null) {
                this.currentValue = "-";
            }

        }

        protected abstract String readFrom( ContractRecord record );

        /**
         * The holder returns the possibly grown width, which replaces the constant's width for
         * bindHolder to read back.
         */
        public void applyTo( MarketDataViewHolder holder ) {
            width = holder.updateValue( labelKey, currentValue, width, colorize );
        }
    }

    /**
     * Both bind entry points route to bindHolder, so the holder must be a MarketDataViewHolder, as
     * createItemViewHolder builds.
     */
    @Override
    public void bindRow( SelectableViewHolder holder, int position ) {
        bindHolder( (MarketDataViewHolder) holder, position );
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
        bindHolder( (MarketDataViewHolder) holder, position );
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup vg, int viewType ) {
        return createItemViewHolder( vg, viewType );
    }

    public MarketDataAdapter( Context context ) {
        super( 0, 0 );
        // Codes are collected in the same order as fields, so index i of getFieldCodes matches
        // adapter position i.
        for( MarketDataField field : fields ) {
            fieldCodes.add( field.code );
        }
        // Colors are resolved once from the context's theme and passed to every holder for
        // positive and negative values.
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        positiveColor = UiUtils.resolveThemeColor( context, ColorIds.positive );
        negativeColor = UiUtils.resolveThemeColor( context, ColorIds.negative );
    }

    public List<Integer> getFieldCodes() {
        return fieldCodes;
    }

    public MarketDataViewHolder createItemViewHolder( ViewGroup vg, int viewType ) {
        View view = inflater.inflate( LayoutIds.market_data_recycler_view_item, vg, false );
        TextView label = view.findViewById( ViewIds.label );
        TextView value = view.findViewById( ViewIds.value );
        return new MarketDataViewHolder( view,
                label, value,
                this, positiveColor, negativeColor );
    }

    public void bindHolder( MarketDataViewHolder holder, int position ) {
        // Order matters: the value and width must be set on the constant before applyTo, and the
        // width read back after it, because applyTo both uses and replaces it.
        MarketDataField field = fields[position];
        field.currentValue = values[position];
        field.width = widths[position];
        field.applyTo( holder );
        widths[position] = field.width;
    }

    @Override
    public int getItemCount() {
        return fields.length;
    }

    @Override
    protected Integer getItemAt( int position ) {
        // A row's selection key is its field code; positionOf maps a code back to its row.
        return fields[position].code;
    }

    @Override
    public int positionOf( Object key ) {
        return positionOf( (Integer) key );
    }

    /**
     * Linear search over the fields in display order; returns -1 when no field has that code.
     */
    public int positionOf(Integer fieldCode) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].code == fieldCode) return i;
        }
        return -1;
    }

    public void updateValues ( ContractRecord contractRecord ) {
        // Each value passes through the constant's currentValue before being stored per adapter;
        // notifyDataSetChanged then rebinds every row.
        for (int i = 0; i < fields.length; i++) {
            fields[i].loadValue( contractRecord );
            values[i] = fields[i].currentValue;
        }
        notifyDataSetChanged();
    }

    public static class MarketDataViewHolder extends SelectableViewHolder {
        private final TextView label;
        private final TextView value;
        /**
         * The layout's minimum width for the value view, read once so later setMinWidth calls
         * never drop below it.
         */
        private final int minWidth;
        /**
         * Text color the value view had at creation, restored for non-colorized fields and for
         * "-".
         */
        private final int defaultColor;
        private final int positiveColor;
        private final int negativeColor;

        public MarketDataViewHolder( View itemView,
                TextView labelLabel,
                TextView valueView,
                SelectableAdapter adapter,
                int positiveColor,
                int negativeColor) {
            super( itemView, adapter );
            this.label = labelLabel;
            this.value = valueView;
            this.positiveColor = positiveColor;
            this.negativeColor = negativeColor;
            this.defaultColor = valueView.getCurrentTextColor();
            this.minWidth = valueView.getMinWidth();
        }

        public int updateValue( String newLabel, String currentValue, int width, boolean colorize ) {
            // Text is set only when it differs; measuring and coloring also run only for a changed
            // value.
            if (!label.getText().toString().equals( newLabel )) {
                label.setText( newLabel );
            }
            if (!value.getText().toString().equals( currentValue )) {
                // Width needed for the new text is the measured width truncated, plus 1, plus the
                // horizontal padding, or 0 for null. E.g. 90.4 px of text with 8 px padding on
                // each side gives 90+1+16 = 107; against a stored width of 120 the result stays
                // 120.
                int valueWidth = currentValue == null ? 0 : ((int) value.getPaint().measureText( currentValue )+1 + value.getPaddingLeft() + value.getPaddingRight());
                width = valueWidth > width ? valueWidth : width;
                value.setText( currentValue );
                if (colorize && !"-".equals( currentValue )) {
                    // UiUtils.isNegative decides the sign from the text, and anything not negative
                    // gets the positive color.
                    value.setTextColor( UiUtils.isNegative( currentValue ) ? negativeColor : positiveColor );
                } else {
                    value.setTextColor( defaultColor );
                }
            }
            // Never goes below the layout's own min width, whether or not the text changed.
            value.setMinWidth( minWidth < width ? width : minWidth );
            return width;
        }

    }
}
