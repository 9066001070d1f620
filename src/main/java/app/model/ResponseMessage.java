/*
 * Holds a server reply's id and message text, which parse reads from JSON, along with a success
 * flag read through isSuccessful.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ResponseMessage implements Serializable {
    private static final String TAG = ResponseMessage.class.getSimpleName();

    private int id;
    private String message;

    private boolean successful;

    public ResponseMessage() {

    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message field has no initializer, so a missing or JSON null message leaves it null. A
     * non-integer id throws first, and the message is then skipped too.
     */
    public ResponseMessage parse(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getInt("id");
            }
            if (jsonObject.has("message") && !jsonObject.isNull("message")) {
                this.message = jsonObject.getString("message");
            }

        } catch (Exception ignored) {

        }
        return this;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
