/*
 * Holds one named priority level with its id, status and numeric priority, parsed from JSON by
 * fromJson, which returns the same instance.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PriorityEntry implements Serializable {
    private int priorityId = 0;
    private String name = "";
    private int recordStatus = 0;
    private int priority = 0;

    public PriorityEntry() {
    }

    public String getName() {
        return name;
    }

    /**
     * name keeps "" and the ints keep 0 for any key that is missing or null. A value getInt cannot
     * read as a number throws, and the swallowed exception skips the keys after it.
     */
    public PriorityEntry fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id"))
                this.priorityId = json.getInt("id");
            if (json.has("name") && !json.isNull("name"))
                this.name = json.getString("name");
            if (json.has("recordStatus") && !json.isNull("recordStatus"))
                this.recordStatus = json.getInt("recordStatus");
            if (json.has("priority") && !json.isNull("priority"))
                this.priority = json.getInt("priority");
        } catch (Exception ignored) {

        }
        return this;
    }

}
