package app.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExcelUtils {
    /**
     * Joins one row with commas and ends it with a newline.
     */
    public static String toCsvRow(JSONArray jSONArray) {
        StringBuilder sb2 = new StringBuilder();
        for (int i3 = 0; i3 < jSONArray.length(); i3++) {
            if (i3 > 0) {
                sb2.append(',');
            }
            Object opt = jSONArray.opt(i3);
            if (opt != null) {
                String obj = opt.toString();
                // Fields containing a comma, line break or NUL, or starting with a quote, are
                // wrapped in quotes. Inside them, quotes and characters below space are dropped
                // rather than escaped. Example: say "hi", ok becomes "say hi, ok".
                if (obj.length() <= 0 || (obj.indexOf(',') < 0 && obj.indexOf('\n') < 0 && obj.indexOf('\r') < 0 && obj.indexOf(0) < 0 && obj.charAt(0) != '\"')) {
                    sb2.append(obj);
                } else {
                    sb2.append('\"');
                    int length = obj.length();
                    for (int i4 = 0; i4 < length; i4++) {
                        char charAt = obj.charAt(i4);
                        if (charAt >= ' ' && charAt != '\"') {
                            sb2.append(charAt);
                        }
                    }
                    sb2.append('\"');
                }
            }
        }
        sb2.append('\n');
        return sb2.toString();
    }

    public static String toCsv(JSONArray jSONArray) throws JSONException {
        // The header comes from the first element's keys in names() order. Returns null if the
        // first element is missing, is not an object, or has no keys.
        JSONObject optJSONObject = jSONArray.optJSONObject(0);
        if (optJSONObject != null) {
            JSONArray names = optJSONObject.names();
            if (names != null) {
                return toCsvRow(names) + toCsvRows(names, jSONArray);
            }
            return null;
        }
        return null;
    }

    public static String toCsvRows(JSONArray jSONArray, JSONArray jSONArray2) throws JSONException {
        if (jSONArray == null || jSONArray.length() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i3 = 0; i3 < jSONArray2.length(); i3++) {
            JSONObject optJSONObject = jSONArray2.optJSONObject(i3);
            if (optJSONObject != null) {
                // Values are taken in header order, and elements that are not objects are skipped.
                sb.append(toCsvRow(optJSONObject.toJSONArray(jSONArray)));
            }
        }
        return sb.toString();
    }
}
