/*
 * Holds a profile's id, its record status and a nested IdentityType that IdentityType.fromJson
 * builds from the profileJob object.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ProfileInfo implements Serializable {

    private int id = 0;
    private IdentityType profileJob =  null;
    private int recordStatus = 0;

    public ProfileInfo() {

    }

    public int getId() {
        return id;
    }

    public IdentityType getProfileJob() {
        return profileJob;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    /**
     * profileJob is read last and stays null when it is missing or JSON null, so callers of
     * getProfileJob need a null check. A non-integer id throws first and leaves all three fields
     * at their defaults.
     */
    public ProfileInfo parse(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getInt("id");
            }
            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                this.recordStatus = jsonObject.getInt("recordStatus");
            }
            if (jsonObject.has("profileJob") && !jsonObject.isNull("profileJob") ) {
                this.profileJob = new IdentityType().fromJson(jsonObject.getJSONObject("profileJob"));
            }
        } catch (Exception ignored) {

        }
        return this;
    }
}
