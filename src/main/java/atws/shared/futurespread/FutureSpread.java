package atws.shared.futurespread;

/**
 * An item of the future spreads list; its type tells the list which row it is: 0 front month,
 * 1 back month, 2 contract, 3 to 5 the expander rows.
 */
public class FutureSpread {
    private int type;

    public FutureSpread(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
