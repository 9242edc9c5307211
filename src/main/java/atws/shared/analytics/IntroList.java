package atws.shared.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The intros of one controller, in their display order.
 */
public class IntroList<I extends IntroDescriptor> extends ArrayList<I> {
    IntroList(List<I> intros) {
        super(intros);
    }
}
