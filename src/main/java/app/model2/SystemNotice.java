/*
 * Holds a notice message in three variants, messageEn, messageSi and messageTa, with an id, a
 * numeric type and a status code. fromJson copies each present, non-null key into its field and
 * returns the same instance. A value that cannot be converted ends the pass silently, leaving that
 * field and every later one as they were.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONObject;

public class SystemNotice implements Serializable {
    private static final String TAG = SystemNotice.class.getSimpleName();

    private long id = 0;
    private String messageEn = "";
    private String messageSi = "";
    private String messageTa = "";
    private int type = 0;
    /**
     * Unlike the other fields, this one has no initializer, so it starts at Java's default of 0.
     */
    private int recordStatus;

    public String getMessageEn() {
        return messageEn;
    }

    public String getMessageSi() {
        return messageSi;
    }

    public String getMessageTa() {
        return messageTa;
    }

    public int getType() {
        return type;
    }

    public SystemNotice fromJson(JSONObject j) {
        try {
            if (j.has("id") && !j.isNull("id")) {
                id = j.getLong("id");
            }

            if (j.has("messageEn") && !j.isNull("messageEn")) {
                messageEn = j.getString("messageEn");
            }

            if (j.has("messageSi") && !j.isNull("messageSi")) {
                messageSi = j.getString("messageSi");
            }

            if (j.has("messageTa") && !j.isNull("messageTa")) {
                messageTa = j.getString("messageTa");
            }

            if (j.has("type") && !j.isNull("type")) {
                type = j.getInt("type");
            }

            if (j.has("recordStatus") && !j.isNull("recordStatus")) {
                recordStatus = j.getInt("recordStatus");
            }

        } catch (Exception e) {
        }

        return this;
    }
}
