package atws.shared.persistent;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.app.AppRun;
import atws.app.ShadowDialogs;

/** The log goes where the server's URL check says; when it names no upload address, to the setting's, else to the default. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class LogUploadUrlTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void uploadAddressFallsBackToTheSettingThenTheDefault() {
        run.login(AppRun.USER, AppRun.PASSWORD); // the server's URL check names no upload address
        ApplicationSettings.instance.setLogUploadUrl("https://localhost/upload");
        assertEquals("https://localhost/upload", SharedPersistentStorage.getLogUploadUrl());
        ApplicationSettings.instance.setLogUploadUrl(null);
        assertEquals(SharedPersistentStorage.getDefaultLogUploadUrl(), SharedPersistentStorage.getLogUploadUrl());
    }
}
