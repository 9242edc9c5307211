package atws.shared.activity.optionchain;

/**
 * Gives the color that a theme attribute stands for where the chain is drawn.
 */
public interface ColorResolver {
    int resolve(int colorAttr);
}
