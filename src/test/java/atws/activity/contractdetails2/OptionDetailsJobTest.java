/*
 * From the option leg that the chain job picks, opens that option's details and waits until the
 * related positions and underlying sections are each bound. Each check compares by reference the
 * section the screen shows with the one in the wrapper that the screen's subscription returns for
 * the same id.
 */
package atws.activity.contractdetails2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.combo.OptionChainJobTest;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.shared.persistent.CdSectionWrapperId;

/** An option's details (the 185 call's, from AAPL's chain): the shown screen's related positions and underlying sections are the ones that their controllers update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class OptionDetailsJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void optionDetailsBindTheirSections() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        OptionChainJobTest.pickLeg(run).findViewById(R.id.quote_details_button).performClick();
        ContractDetailsActivity2 option = run.waitForScreen(ContractDetailsActivity2.class, 20);
        String related = CdSectionWrapperId.RELATED_POSITIONS.getId();
        ContractDetailsSection shown = run.waitFor(() -> option.getSection(related), 20);
        // The == check passes only when the subscription's wrapper holds the very instance that
        // the screen shows, not merely an equal one.
        run.waitFor(() -> option.getSubscription().getOrCreateSection(option, related).getSection() == shown, 20);
        String underlying = CdSectionWrapperId.UNDERLYING.getId();
        // The underlying section can be absent at first, so the null check and the same identity
        // check share one wait.
        run.waitFor(() -> option.getSection(underlying) != null
                && option.getSubscription().getOrCreateSection(option, underlying).getSection() == option.getSection(underlying), 20);
    }
}
