package atws.shared.analytics;

import java.util.ArrayList;

/**
 * The FYI intros kept in the per-user storage; it starts empty, and RatingPrompt schedules its
 * entries.
 */
public class RatingIntroList extends IntroList<RatingIntro> {
    RatingIntroList() {
        super(new ArrayList<RatingIntro>());
    }
}
