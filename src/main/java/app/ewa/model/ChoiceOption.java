package app.ewa.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One reason an employer can pick to reject or deactivate an EWA registration; flagged marks
 * the reason shown as checked.
 */
public class ChoiceOption implements Serializable {
    private String reason = "";
    private boolean flagged;

    public String getReason() {
        return reason;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Absent or null keys keep their defaults; a wrong-typed value stops the parse there.
     */
    public ChoiceOption fromJson(JSONObject json) {
        try {
            if (json.has("reason") && !json.isNull("reason"))
                this.reason = json.getString("reason");
            if (json.has("flagged") && !json.isNull("flagged"))
                this.flagged = json.getBoolean("flagged");
        } catch (Exception ignored) {

        }
        return this;
    }
}
