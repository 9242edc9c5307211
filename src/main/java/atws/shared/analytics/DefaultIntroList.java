/*
 * Fixed list of three intro entries, NEW_AND_VIDEO, CALENDAR and HOMEPAGE, that the homepage intro
 * controller tracks.
 */
package atws.shared.analytics;

import java.util.Arrays;

public class DefaultIntroList extends IntroList<IntroDefinition> {
     DefaultIntroList() {
        super(Arrays.asList(
                new IntroDefinition("NEW_AND_VIDEO"),
                new IntroDefinition("CALENDAR"),
                new IntroDefinition("HOMEPAGE")
        ));
    }
}
