/*
 * Report that extends ReportBase's JSON with a rules object. The rules object holds an identifier
 * and up to two nested objects, each filled by its list's JsonWritable elements. toJson throws
 * instead of building when the identifier is null or when both lists are null or empty.
 */
package app.detect;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThreatReport extends ReportBase {

    public static final String KEY_RULES = StringDecoder.decode("D3483A91F3D91268A6F2F33AC0C2");
    public static final String KEY_IDENTIFIER = StringDecoder.xorWithKey(
            StringDecoder.hexToBytes("CE5F299D"));
    public static final String KEY_PRIMARY_RULES = StringDecoder.xorWithKey(
            StringDecoder.hexToBytes("D3483F97"));
    public static final String KEY_SECONDARY_RULES = StringDecoder.xorWithKey(
            StringDecoder.hexToBytes("DC43388CE2CE194891E4F73CDCD1F85B5E08C73557"));
    public final List<JsonWritable> primaryRules;
    public final List<JsonWritable> secondaryRules;
    public final String identifier;

    public ThreatReport(SecurityConfig config, DeviceInfo3 deviceInfo3, String identifier,
                        List<JsonWritable> primaryRules, List<JsonWritable> secondaryRules,
                        EventLog eventLog, String nonce, boolean verbose) {
        super(config, deviceInfo3, eventLog, nonce, verbose);
        this.identifier = identifier;
        this.primaryRules = primaryRules;
        this.secondaryRules = secondaryRules;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The base JSON is built before the validity check, so the base work runs even when the
        // exception is thrown.
        JSONObject mJson = super.toJson();

        // && binds tighter than ||, so one non-empty list is enough. Example: with a non-null
        // identifier, an empty primary list and one secondary element, the report is built.
        if (identifier == null
                || (primaryRules == null || primaryRules.isEmpty())
                && (secondaryRules == null || secondaryRules.isEmpty())) {
            throw new JSONException(
                    StringDecoder.decode("F8473DD8F6CE1B6999F2ED2192DFDF1C7A14DA3E"));
        }

        JSONObject mRulesJson = buildRulesJson();
        mJson.put(KEY_RULES, mRulesJson);
        return mJson;
    }

    public final JSONObject buildRulesJson() throws JSONException {
        JSONObject mJson = new JSONObject();

        // A null or empty list adds no nested key at all.
        if (primaryRules != null && !primaryRules.isEmpty()) {
            JSONObject mPrimary = new JSONObject();
            for (JsonWritable mElement : primaryRules) {
                // Every element writes into the same nested object, so elements that share a key
                // overwrite each other.
                mElement.writeJson(mPrimary);
            }
            mJson.put(KEY_PRIMARY_RULES, mPrimary);
        }

        if (secondaryRules != null && !secondaryRules.isEmpty()) {
            JSONObject mSecondary = new JSONObject();
            for (JsonWritable mElement : secondaryRules) {
                mElement.writeJson(mSecondary);
            }
            mJson.put(KEY_SECONDARY_RULES, mSecondary);
        }

        mJson.put(KEY_IDENTIFIER, identifier);
        return mJson;
    }
}
