/*
 * Holds one description text with its id and status, parsed from the same three JSON keys as
 * DescriptionEntry. fromJson returns the same instance for chaining.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class DescriptionItem implements Serializable {
    private int descriptionId;
    private String description;
    private int recordStatus;

    public DescriptionItem() {
    }

    public String getDescription() {
        return description;
    }

    public DescriptionItem fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id"))
                this.descriptionId = json.getInt("id");
            // getDescription returns null when the JSON lacks "description" or holds null there,
            // because the field has no default.
            if (json.has("description") && !json.isNull("description"))
                this.description = json.getString("description");
            if (json.has("recordStatus") && !json.isNull("recordStatus"))
                this.recordStatus = json.getInt("recordStatus");
        } catch (Exception ignored) {

        }
        return this;
    }
}
