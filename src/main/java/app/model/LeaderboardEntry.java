package app.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One row of a leaderboard: the user's name, masked number, profile image and points.
 */
public class LeaderboardEntry implements Serializable {
    private String name = "";
    private String number = "";
    private String imageUrl = "";
    private String points = "0";

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPoints() {
        return points;
    }

    /**
     * Absent or null keys keep their defaults; a wrong-typed value stops the parse there.
     */
    public LeaderboardEntry fromJson(JSONObject json) {
        try {
            if (json.has("name") && !json.isNull("name"))
                this.name = json.getString("name");
            if (json.has("number") && !json.isNull("number"))
                this.number = json.getString("number");
            if (json.has("imageUrl") && !json.isNull("imageUrl"))
                this.imageUrl = json.getString("imageUrl");
            if (json.has("points") && !json.isNull("points"))
                this.points = json.getString("points");
        } catch (Exception ignored) {

        }
        return this;
    }
}
