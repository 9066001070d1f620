/*
 * Decodes a member's id, username, image URL and admin flag from a JSON object, keeping defaults
 * of 0, empty strings and false for keys that are absent or null.
 */
package app.model3;

import java.io.Serializable;

import org.json.JSONObject;

public class Member implements Serializable {
    private static final String TAG = Member.class.getSimpleName();
    private long    id;
    private String  username;
    private String  imageUrl;
    private boolean admin;

    public Member() {
        id = 0;
        username = "";
        imageUrl = "";
        admin = false;
    }

    public long getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The id is read with getInt and widened into the long field. All reads share one try, so a
     * failure on admin, such as a non-boolean value, leaves username and imageUrl at their prior
     * values, and this is still returned.
     */
    public Member parseJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id")) {
                id = json.getInt("id");
            }

            if (json.has("admin") && !json.isNull("admin")) {
                admin = json.getBoolean("admin");
            }

            if (json.has("username") && !json.isNull("username")) {
                username = json.getString("username");
            }

            if (json.has("imageUrl") && !json.isNull("imageUrl")) {
                imageUrl = json.getString("imageUrl");
            }

        } catch (Exception ignored) {
        }
        return this;
    }

    public boolean isAdmin() {
        return admin;
    }
}
