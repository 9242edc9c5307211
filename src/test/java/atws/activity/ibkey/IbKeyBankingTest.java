package atws.activity.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.ibkey.debitcard.IbKeyCardActivity;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.State;

/** With the key enabled, the user opens the banking of the navigation menu, picks the locked debit card, unlocks it under the PIN
 * and checks how much it can spend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyBankingTest extends KeyServiceBase {

    @Test
    public void lockedCardIsUnlockedUnderThePin() throws Exception {
        State.User user = run.server.getState().user("k-brown");
        Map<String, Boolean> cards = keys.debitCards.get(user.name);
        String card = cards.keySet().iterator().next();
        cards.put(card, false); // the user's card is locked at the key service
        loginWithKey(run, keys, user, "2468");
        Activity banking = run.openFromMenu(8, IbKeyCardActivity.class);
        RecyclerView list = run.waitFor(() -> {
            RecyclerView view = banking.findViewById(R.id.cardsRecyclerView);
            return view != null && view.getChildCount() > 0 ? view : null;
        }, 10);
        list.getChildAt(0).performClick();
        CompoundButton locked = run.waitFor(() -> banking.<CompoundButton>findViewById(R.id.disableSwitch), 10);
        assertTrue(locked.isChecked());
        locked.performClick();
        IbKeyDirectDebitTest.enterPin(run, banking, "2468");
        // back on the card, which shows itself unlocked
        run.waitFor(() -> {
            CompoundButton lock = banking.findViewById(R.id.disableSwitch);
            return lock != null && lock.isShown() && !lock.isChecked();
        }, 30);
        assertEquals(true, cards.get(card));

        // the card's "How much can I spend?" shows its account's balance, under the PIN
        banking.findViewById(R.id.checkButton).performClick();
        IbKeyDirectDebitTest.enterPin(run, banking, "2468");
        TextView amount = run.waitFor(() -> {
            TextView shown = banking.findViewById(R.id.availableAmount);
            return shown != null && shown.isShown() ? shown : null;
        }, 30);
        assertEquals("USD 25000", amount.getText().toString());
    }
}
