package atws.activity.navmenu;

/**
 * Sizes and layouts of the right drawer and of its indicator strip (DoubleNavMenuDrawer).
 */
public class NavMenuListener {
    public int width;
    public int layoutId;
    public int indicatorWidth;
    public int indicatorLayoutId;
}
