/*
 * Serializable wrapper for a named JSONObject. The object field is transient, so custom
 * writeObject and readObject methods carry it as its JSON text after the default fields and parse
 * it back on read.
 */
package app.events;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JsonPayload implements Serializable {
    private String name;
    private transient JSONObject object;
    public JsonPayload(String name, JSONObject object){ this.name = name; this.object = object; }
    public JSONObject getObject()
    { return object; }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // A null object is written as a null string. readObject must read this value right after
        // defaultReadObject, in the same order.
        out.writeObject(object == null ? null : object.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        try {
            object = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            // Turning a parse failure into InvalidObjectException makes a malformed string fail
            // deserialization as an IOException rather than an unchecked JSONException.
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
