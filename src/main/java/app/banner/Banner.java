package app.banner;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A city of the cities list (chosen on the shop, classified and medicine request forms).
 * Absent or null keys leave a field at its default.
 */
public class Banner implements Serializable {

    private int id = 0;
    private String name = "";
    private double latitude = 0;
    private double longitude = 0;
    private int recordStatus = 0;
    private String createdDate = "";

    public Banner() {
    }

    /** Parses in place and returns this. */
    public Banner fromJson(JSONObject obj) {
        if (obj.has("id") && !obj.isNull("id"))
            this.id = obj.optInt("id");
        if (obj.has("name") && !obj.isNull("name"))
            this.name = obj.optString("name");
        if (obj.has("latitude") && !obj.isNull("latitude"))
            this.latitude = obj.optDouble("latitude");
        if (obj.has("longitude") && !obj.isNull("longitude"))
            this.longitude = obj.optDouble("longitude");
        if (obj.has("recordStatus") && !obj.isNull("recordStatus"))
            this.recordStatus = obj.optInt("recordStatus");
        if (obj.has("createdDate") && !obj.isNull("createdDate"))
            this.createdDate = obj.optString("createdDate");
        return this;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public String getCreatedDate() {
        return createdDate;
    }
}
