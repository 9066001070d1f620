/*
 * Accumulates detection outcomes keyed by name, keeping one TimedEntry per key, and serialises
 * them as a JSON object whose members are each entry's own JSON form.
 */
package app.detect;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds and serialises the detection outcomes. */
public class EventLog {
    public final Map<String, TimedEntry> entries = new HashMap<>(10);

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, TimedEntry> entry : entries.entrySet()) {
            o.put(entry.getKey(), entry.getValue().toJson());
        }
        return o;
    }

    public final void applyEvent(TimedEntry result,
            TimedEntry.EntryType outcome,
            Long time) {
        if (time != null) {
            result.record(outcome, time);
        } else {
            result.record(outcome);
        }
    }

    /**
     * The first event for a key creates its entry from the outcome and time. Later events for the
     * same key are recorded onto that existing entry, with or without a time depending on whether
     * time is null.
     */
    public void recordEvent(String key, TimedEntry.EntryType outcome,
            Long time) {
        TimedEntry result = entries.get(key);
        if (result != null) {
            applyEvent(result, outcome, time);
        } else {
            result = new TimedEntry(outcome, time);
            entries.put(key, result);
        }
    }
}
