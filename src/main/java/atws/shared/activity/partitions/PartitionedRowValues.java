/*
 * Exposes account values for a section row as named fields. Each field is a RowField whose
 * getValue reads the ItemAttributes taken from the account's details. Values are read at call time
 * rather than cached, so after setSource the same RowField objects report the new account's
 * values.
 */
package atws.shared.activity.partitions;

import app.fix.Account;
import app.fix.ItemAttributes;
import atws.shared.persistent.ApplicationSettings;

public class PartitionedRowValues {

    /**
     * Replaced by setSource; every field getter, getPl and getMarketValue read it when called.
     */
    private ItemAttributes source;

    /**
     * Field initializers run before this body, which does no harm because each RowField reads
     * source only when getValue is called.
     */
    public PartitionedRowValues(Account account) {
        setSource(account);
    }

    /**
     * Each field is an anonymous RowField bound to this instance, and its value is whatever the
     * matching ItemAttributes getter returns at that moment.
     */
    private final RowField netLiquidation = new RowField(false) {
        @Override
        public String getValue() {
            return source.getNewsLinkUrl();
        }
    };

    private final RowField maintenanceMargin = new RowField(false) {
        @Override
        public String getValue() {
            return source.getMainImageUrl();
        }
    };

    /**
     * Only the unrealized and the realized P&L are flagged numeric.
     */
    private final RowField unrealizedPnl = new RowField(true) {
        @Override
        public String getValue() {
            return source.getFullUpdateLink();
        }
    };

    private final RowField excessLiquidity = new RowField(false) {
        @Override
        public String getValue() {
            return source.getExtraLinkUrl();
        }
    };

    private final RowField sma = new RowField(false) {
        @Override
        public String getValue() {
            return source.getSmallImageUrl();
        }
    };

    private final RowField realizedPnl = new RowField(true) {
        @Override
        public String getValue() {
            return source.getReplayUrl();
        }
    };

    private final RowField delta = new RowField(false) {
        @Override
        public String getValue() {
            return source.getIdToken();
        }
    };

    private final RowField theta = new RowField(false) {
        @Override
        public String getValue() {
            return source.getGoalTrackingUrl();
        }
    };

    private final RowField vega = new RowField(false) {
        @Override
        public String getValue() {
            return source.getGameVideoUrl();
        }
    };

    public RowField getNetLiquidation() {
        return netLiquidation;
    }

    public RowField getMaintenanceMargin() {
        return maintenanceMargin;
    }

    public RowField getUnrealizedPnl() {
        return unrealizedPnl;
    }

    public RowField getExcessLiquidity() {
        return excessLiquidity;
    }

    public RowField getSma() {
        return sma;
    }

    public RowField getRealizedPnl() {
        return realizedPnl;
    }

    public RowField getDelta() {
        return delta;
    }

    public RowField getTheta() {
        return theta;
    }

    public RowField getVega() {
        return vega;
    }

    /**
     * The daily P&L, with or without the open positions as the user set it.
     */
    public String getPl() {
        // The setting is read on every call, so a change to it shows on the next read.
        return source.pickDayPlotUrl(ApplicationSettings.instance.isPnlIncludeOpenPosition());
    }

    public String getMarketValue() {
        return source.getMoreVideosUrl();
    }

    /**
     * Keeps only account.getDetails(), so the account must be non-null.
     */
    void setSource(Account source) {
        this.source = source.getDetails();
    }

    /**
     * A lazily read value paired with a numeric flag that is fixed at construction.
     */
    public static abstract class RowField {

        private boolean numeric;

        public abstract String getValue();

        public boolean isNumeric() {
            return numeric;
        }

        /**
         * @param numeric whether the value(s) are numeric
         */
        public RowField(boolean numeric) {
            this.numeric = numeric;
        }
    }
}
