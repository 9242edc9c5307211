/*
 * Loads a study config into StudyManager's static state, selects its first study, adds a disabled
 * copy of another study, and saves the selection as a string. Clearing it and restoring from that
 * string must bring both studies back with their values, enabled flag and stock-type values, while
 * an appended entry naming an unknown study is left out.
 */
package chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyManagerTest {

    @Test
    public void studyConfigLoadedAndSelectionKeptAcrossRestart() {
        // The ODD study names a group id, NOPE, that no #G entry declares, and the assertions
        // below expect a third group with an empty id beside the two declared ones.
        StudyManager.loadConfig("#G|TR|Trend|OSC|Oscillators",
                "#S|SMA/Simple Moving Average/Average/SMA(%PRD%)/0/TR|PRD/Period/I[1;1000]/*:9;STK:14"
                        + "|#S|RSI/Relative Strength/Strength/RSI(%PRD%)/1/OSC|PRD/Period/I/*:14|K/Factor/D[0;10;#0.0#;0.5]/*:2"
                        + "|#S|ODD/Odd/Odd/ODD/1/NOPE|X/Kind/TY/*:a|#T|TY/*/a;b");
        List<StudyGroup> groups = StudyManager.groups;
        assertEquals(3, groups.size());
        assertEquals("Trend", groups.get(0).getGroupName());
        assertEquals("", groups.get(2).getGroupId());
        Study rsi = StudyManager.findStudy("RSI");
        assertEquals("Oscillators", rsi.getGroup().getGroupName());
        assertEquals(2, rsi.getParameters().size());

        // the first study is selected with the stock defaults
        StudyManager.restoreSelection("");
        assertTrue(StudyManager.addFirstStudy());
        assertFalse(StudyManager.addFirstStudy());
        Study sma = StudyManager.getSelectedArray()[0];
        // SMA's period defaults to 9 for any type and 14 for STK, so 14 here shows that the stock
        // default was taken.
        assertEquals("SMA|PRD=14", sma.getParamString());

        Study second = rsi.copy();
        second.setSecType("STK");
        second.setValues(java.util.Collections.singletonMap("PRD", "21"));
        second.setEnabled(false);
        StudyManager.addSelected(second);
        String saved = StudyManager.getSelectionString();

        StudyManager.restoreSelection("");
        // Once the selection is cleared, no stock values remain; the GONE entry appended below
        // names no loaded study, so only two studies come back.
        assertNull(StudyManager.getStudyValues("STK"));
        StudyManager.restoreSelection(saved + "true|GONE|A=1||");
        Study[] restored = StudyManager.getSelectedArray();
        assertEquals(2, restored.length);
        // K was never set on the copy, so it keeps its default of 2.
        assertEquals("RSI|PRD=21|K=2", restored[1].getParamString());
        assertFalse(restored[1].isEnabled());
        List<String> values = StudyManager.getStudyValues("STK");
        assertEquals(1, values.size());
        assertTrue(values.get(0).endsWith("SMA;PRD=14"));
        // Leaves the static selection empty for whatever runs next.
        StudyManager.restoreSelection("");
    }
}
