/*
 * Builds the report JSON on top of the superclass object by adding nested parts: the device
 * config, a report built from the system info, the event log's entries, the device signature and a
 * fixed decoded string. Optional members are added only when their value is present. The tag and
 * token members also depend on a StringMatcher comparison of two encoded constants, evaluated each
 * time toJson runs.
 */
package app.detect;

import org.json.JSONException;
import org.json.JSONObject;

/** Base for report payloads serialised to JSON. */
public abstract class ReportBase extends DeviceInfo2 {

    public static final String KEY_FINGERPRINT     = StringDecoder.decode("DE432F91F4D92F6895E3E6");
    public static final String KEY_DEVICE         = StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB5629B1F9DA13"));
    public static final String KEY_ENTRIES           = StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94E3C9BFCCF"));
    public static final String KEY_SESSION       = StringDecoder.xorWithKey(StringDecoder.hexToBytes("CD472D9BFFD90E5195FEEF"));
    public static final String KEY_PLATFORM      = StringDecoder.xorWithKey(StringDecoder.hexToBytes("C9432A8BFED3125590"));
    public static final String KEY_OS                        = StringDecoder.xorWithKey(StringDecoder.hexToBytes("C94232A8FBDD087A9BE5EE"));
    public static final String KEY_OS_VERSION         = StringDecoder.xorWithKey(StringDecoder.hexToBytes("C94232B1F3D912689DF1EA30C0"));
    public static final String KEY_TAG             = StringDecoder.xorWithKey(StringDecoder.hexToBytes("D949379EFEDB2A7986E4EA3ADC"));
    public static final String KEY_TOKEN                     = StringDecoder.xorWithKey(StringDecoder.hexToBytes("DE5F3799FAD51F5F9BF9E53CD5E0D44E430EDA3E"));

    /**
     * device feeds both the superclass constructor and the config, signature, hash and alias
     * members written in toJson.
     */
    public final SecurityConfig device;
    public final DeviceInfo3             systemInfo;
    public final EventLog        appInfo;
    public final String                                           token;

    public ReportBase(SecurityConfig device, DeviceInfo3 systemInfo,
                      EventLog appInfo, String token,
                      boolean includeHardwareInfo) {
        super(device, includeHardwareInfo);
        this.device     = device;
        this.systemInfo = systemInfo;
        this.appInfo    = appInfo;
        this.token      = token;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Starts from the superclass object, and JSONObject.put replaces existing values, so any
        // key set below overrides one of the same name written by the superclass.
        JSONObject o = super.toJson();

        // --- device config object ---
        o.put(StringDecoder.decode("DB5629B1F9DA13"), new PayloadBuilder().toJsonObject(device));

        o.put(StringDecoder.xorWithKey(StringDecoder.hexToBytes("DE432F91F4D92F6895E3E6")), new ReportBuilder().buildReport(systemInfo));

        // The entries member is the whole EventLog as serialised at this moment, so events
        // recorded later are not included.
        o.put(KEY_ENTRIES, appInfo.toJson());
        o.put(KEY_PLATFORM, device.getSignature());
        o.put(KEY_OS,                         StringDecoder.xorWithKey(StringDecoder.hexToBytes("F4472D91E1D9")));

        // getHashConfig() must not return null. The version member is written only when that
        // config has a primary value.
        if (device.getHashConfig().getPrimary() != null) {
            o.put(KEY_OS_VERSION, device.getHashConfig().getPrimary());
        }
        // When there is no key alias, the session member is left out entirely rather than written
        // as null.
        if (device.getKeyAlias() != null) {
            o.put(KEY_SESSION, device.getKeyAlias());
        }
        // Both this condition and the token condition hinge on the same StringMatcher comparison.
        // The extra != null test guards the decoded value that is about to be written as the tag.
        if (StringMatcher.matchesEncoded("DC533594",
                StringDecoder.xorWithKey(StringDecoder.hexToBytes("D8472A91F4"))
        ) && StringDecoder.xorWithKey(StringDecoder.hexToBytes("D4533594")) != null) {
            o.put(KEY_TAG, StringDecoder.xorWithKey(StringDecoder.hexToBytes("D4533594")));
        }
        // The token member is added only when that comparison holds and a token was supplied to
        // the constructor.
        if (StringMatcher.matchesEncoded("DC533594",
                StringDecoder.xorWithKey(StringDecoder.hexToBytes("D8472A91F4"))
        ) && token != null) {
            o.put(KEY_TOKEN, token);
        }

        return o;
    }
}
