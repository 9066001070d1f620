/*
 * Turns a JSONArray of JSONObjects into CSV text. toCsv takes the keys of the first object as the
 * header row, then toCsvRows writes each object's values in that key order, and toCsvRow builds
 * every line.
 */
package app.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExcelUtils {
    public static String toCsvRow(JSONArray row) {
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < row.length(); i++) {
            if (i > 0) {
                csv.append(',');
            }
            Object value = row.opt(i);
            // A null entry, such as a key missing from a row, leaves the field empty.
            if (value != null) {
                String text = value.toString();
                // A field is written as is when it is empty or has no comma, CR, LF or NUL and
                // does not start with a quote; otherwise it is quoted.
                if (text.length() <= 0 || (text.indexOf(',') < 0 && text.indexOf('\n') < 0 && text.indexOf('\r') < 0 && text.indexOf(0) < 0 && text.charAt(0) != '\"')) {
                    csv.append(text);
                } else {
                    csv.append('\"');
                    int length = text.length();
                    for (int j = 0; j < length; j++) {
                        char c = text.charAt(j);
                        // Quotes and characters below space are dropped, not escaped, e.g. a,"b"
                        // becomes "a,b" and a line break inside a value is removed.
                        if (c >= ' ' && c != '\"') {
                            csv.append(c);
                        }
                    }
                    csv.append('\"');
                }
            }
        }
        csv.append('\n');
        return csv.toString();
    }

    public static String toCsv(JSONArray rows) throws JSONException {
        // An empty array, a first element that is not an object, or a first object without keys
        // gives null.
        JSONObject first = rows.optJSONObject(0);
        if (first != null) {
            JSONArray names = first.names();
            if (names != null) {
                return toCsvRow(names) + toCsvRows(names, rows);
            }
            return null;
        }
        return null;
    }

    public static String toCsvRows(JSONArray names, JSONArray rows) throws JSONException {
        if (names == null || names.length() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            // Elements that are not objects add no line.
            JSONObject rowObject = rows.optJSONObject(i);
            if (rowObject != null) {
                sb.append(toCsvRow(rowObject.toJSONArray(names)));
            }
        }
        return sb.toString();
    }
}
