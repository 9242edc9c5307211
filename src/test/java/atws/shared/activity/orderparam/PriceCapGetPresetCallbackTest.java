package atws.shared.activity.orderparam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import atws.shared.localization.AppResources;
import atws.shared.util.ResultCallback;
import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class PriceCapGetPresetCallbackTest {

    // a reply as the server sends it: the JSON in the payload field
    private static MessageProxy reply(String json) {
        return new MessageProxy("35=U\u00016258=" + json + "\u0001");
    }

    private static final String PRESET = "{\"action\":\"get_preset\",\"data\":{\"name\":\"primary\","
            + "\"fields_data\":{\"fields\":{\"price_cap_primary\":{\"value\":\"pct\",\"extra_value\":\"1.0\",\"modifier\":\"up\"}}},"
            + "\"dependencies\":[{\"name\":\"price_cap_primary\",\"values\":[{\"label\":\"Percent\",\"value\":\"pct\"},{\"label\":\"Amount\",\"value\":\"amt\"}]},"
            + "{\"name\":\"modifier\",\"values\":[{\"label\":\"Up\",\"value\":\"up\"}]}]}}";

    @Test
    public void presetReplyReachesOrderEntry() {
        final List<Object> got = new ArrayList<Object>();
        PriceCapGetPresetCallback callback = new PriceCapGetPresetCallback(new ResultCallback<PriceCapGetPresetResponse>() {
            @Override public void onSuccess(PriceCapGetPresetResponse result) { got.add(result); }
            @Override public void onFailure(String message) { got.add("error " + message); }
        });
        callback.onMessage(reply(PRESET));
        PriceCapGetPresetResponse response = (PriceCapGetPresetResponse) got.get(0);
        assertEquals("pct", response.getValue());
        assertEquals("up", response.getModifier());
        assertEquals("amt", response.findValueItem("Amount"));
        assertEquals("up", response.findModifierItem("Up"));
        // the preset the user left unchanged: "1" and "1.0" are the same extra value
        assertEquals(new PriceCapPreset("pct", "1", "up"), response.getPreset());
        assertNotEquals(new PriceCapPreset("pct", "2", "up"), response.getPreset());
        assertNotEquals(new PriceCapPreset("pct", "x", "up"), new PriceCapPreset("pct", "x", "up"));
        assertEquals(new PriceCapPreset(null, "", "m"), new PriceCapPreset("", null, "m"));

        // a reply missing a field, or of another action, gives no preset
        callback.onMessage(reply("{\"action\":\"get_preset\",\"data\":{\"name\":\"p\"}}"));
        callback.onMessage(reply("{\"action\":\"set_preset\",\"data\":{}}"));
        assertNull(got.get(1));
        assertNull(got.get(2));

        // an error text from the server is shown and reported
        callback.onMessage(new MessageProxy("35=U\u00016647=1\u00016664=No presets\u0001"));
        assertEquals("error No presets", got.get(3));
        assertEquals("No presets", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedPresetIsConfirmed() {
        PriceCapSavePresetCommand command = new PriceCapSavePresetCommand();
        command.onMessage(reply("{\"action\":\"set_preset\",\"data\":{}}"));
        ShadowLooper.idleMainLooper();
        assertEquals(AppResources.getString(AppResources.StringIds.PRESETS_SAVED), ShadowToast.getTextOfLatestToast());

        command.onMessage(reply("{\"action\":\"set_preset\",\"data\":{\"disclaimer\":\"Applies to new orders\"}}"));
        ShadowLooper.idleMainLooper();
        assertEquals("Applies to new orders", ShadowToast.getTextOfLatestToast());

        command.onMessage(reply("{broken"));
        ShadowLooper.idleMainLooper();
        assertEquals(AppResources.getString(AppResources.StringIds.UNKNOWN_ERROR), ShadowToast.getTextOfLatestToast());
    }
}
