/*
 * The JSONArray field is transient. So writeObject appends it as a string after the default
 * fields, and readObject reads that string back in the same order and parses it. A null array is
 * written as null and restored as null.
 */
package app.events;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pairs a name with a JSON array; the array is serialized as its JSON text.
 */
public class NamedJsonArray2 implements Serializable {
    private String name;
    private transient JSONArray array;
    public NamedJsonArray2(String name, JSONArray array) {
        this.name=name;
        this.array=array;
    }

    public JSONArray getArray() {
        return array;
    }

    public String getName() {
        return name;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(array == null ? null : array.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        try {
            array = json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            // A string that fails to parse surfaces as InvalidObjectException, the serialization
            // error type, carrying the parser's message.
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
