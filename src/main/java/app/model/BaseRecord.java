package app.model;

import java.io.Serializable;

/**
 * A friend or invited user: user id, profile name, phone number, points earned (as the server
 * sends them, in cents) and profile image.
 */
public class BaseRecord implements Serializable {
    private int userId;
    private String name;
    private String phoneNumber;
    private String score;
    private String image;

    public BaseRecord(int userId, String name, String phoneNumber, String score, String image) {
        this.userId = userId;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.score = score;
        this.image = image;
    }

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getScore() {
        return score;
    }
}
