package AlvoVik;

import org.json.JSONObject;

/** The host's part: what the standalone key app leaves on the device for a migration, its keys encrypted under the PIN and the device id. */
public class StandaloneKeyApp {

    public static void leaveKeys(Logger2 platform, String pin, String serial, String ocraKey, int counter) throws Exception {
        String uuid = platform.getUserName();
        String key = ProtocolUtil.stretchPin(false, pin, uuid, platform).toString(16);
        JSONObject keys = new JSONObject().put("Serial", serial).put("K", ocraKey).put("Counter", String.valueOf(counter));
        platform.storePrefString("MIGRATION_DATA", ProtocolUtil.aesEncrypt(key, keys.toString(), uuid, platform));
    }
}
