package AlvoVik;

import org.json.JSONObject;

/** The host's part: the standalone key app on the user's other device: the keys it leaves for a migration, its responses. */
public class StandaloneKeyApp {

    public static void leaveKeys(Logger2 platform, String pin, String serial, String ocraKey, int counter) throws Exception {
        String uuid = platform.getUserName();
        String key = ProtocolUtil.stretchPin(false, pin, uuid, platform).toString(16);
        JSONObject keys = new JSONObject().put("Serial", serial).put("K", ocraKey).put("Counter", String.valueOf(counter));
        platform.storePrefString("MIGRATION_DATA", ProtocolUtil.aesEncrypt(key, keys.toString(), uuid, platform));
    }

    /** The response that the key app shows for a numeric challenge, from its key, counter and PIN. */
    public static String respond(String ocraKey, int counter, String challenge, String pin) throws Exception {
        return OcraCalculator.computeOcra("OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", ocraKey, Integer.toHexString(counter),
                ProtocolUtil.decimalToHex(challenge).toUpperCase(), ProtocolUtil.hashStrings("SHA-1", new String[] {pin}).toUpperCase(), null, null);
    }
}
