package atws.shared.activity.alert;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alerts2.AlertInfo;
import app.core.ObjectList;

@RunWith(RobolectricTestRunner.class)
public class ConditionListTest {

    private static ConditionParcel condition(String symbol) {
        AlertInfo.Condition c = new AlertInfo.Condition();
        c.setSymbol(symbol);
        c.setOperator(">=");
        c.setValue("100");
        c.setLogicBind("n");
        return new ConditionParcel(c);
    }

    @Test
    public void editingConditionsKeepsTheirConjunctionsAndLimit() {
        ConditionList list = new ConditionList(null, null, null, 3);
        AtomicInteger changes = new AtomicInteger();
        list.setChangeListener(changes::incrementAndGet);

        list.add(condition("AAPL"), "a");
        list.add(condition("IBM"), "a");
        list.add(condition("MSFT"), "o");
        list.add(condition("SPY"), "a"); // past the limit
        assertEquals(3, list.getConditions().size());
        assertEquals(3, changes.get());
        ObjectList sent = list.toConditionList();
        assertEquals("a", ((AlertInfo.Condition) sent.get(0)).getLogicBind());
        assertEquals("o", ((AlertInfo.Condition) sent.get(1)).getLogicBind());
        assertEquals("n", ((AlertInfo.Condition) sent.get(2)).getLogicBind());

        // the last one removed: the one before it is last now and binds to nothing
        list.remove(2);
        assertEquals("n", list.getConditions().get(1).getCondition().getLogicBind());
        list.set(0, condition("TSLA"));
        assertEquals("TSLA", list.getConditions().get(0).getCondition().getSymbol());
        list.set(0, null);
        assertEquals(1, list.getConditions().size());
        assertEquals("IBM", list.getConditions().get(0).getCondition().getSymbol());
        list.remove(5);
        assertEquals(1, list.getConditions().size());
    }
}
