/*
 * Carries a notification parsed from JSON: an id, titles, messages and action messages in three
 * languages, media, link and video URLs, screen and type codes, and a reference id. fromJson
 * changes this instance and returns it. Each field is set only when its key is present and not
 * null, so absent keys keep the empty-string or zero defaults. Getters expose the parsed values.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Notification implements Serializable {

    /**
     * Read with getInt, so this holds an integer and is 0 when the key is absent.
     */
    public int getAdditionalData() {
        return additionalData;
    }

    /**
     * Read with getLong, and 0 when the key is absent or parsing stopped before it.
     */
    public long getCreatedDate() {
        return createdDate;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMessageEnglish() {
        return messageEnglish;
    }

    public String getMessageSinhala() {
        return messageSinhala;
    }

    public String getMessageTamil() {
        return messageTamil;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public int getScreenType() {
        return screenType;
    }

    public String getTitleEnglish() {
        return titleEnglish;
    }

    public String getTitleSinhala() {
        return titleSinhala;
    }

    public String getTitleTamil() {
        return titleTamil;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Filled from the JSON key id, not from a key named notificationId.
     */
    private String notificationId = "";
    /**
     * title has no getter, while the per-language titles below come from the keys titleEn, titleSi
     * and titleTa.
     */
    private String title = "";
    private String messageSinhala = "";
    private String messageTamil = "";
    private String messageEnglish = "";
    private int screenType = 0;
    private long createdDate = 0;
    private String mediaUrl = "";
    private String url = "";
    private String videoUrl = "";
    private int type = 0;
    private String titleEnglish = "";
    private String titleSinhala = "";
    private String titleTamil = "";
    /**
     * The action message fields are parsed by fromJson but have no getters here.
     */
    private String actionMessageEnglish = "";
    private String actionMessageSinhala = "";
    private String actionMessageTamil = "";
    private int additionalData = 0;
    private String referenceId = "";

    public Notification(){}


    public Notification fromJson(JSONObject obj){
        try {
            // Keys are read in this order. If a value cannot be read as its type, the catch ends
            // parsing and every later field keeps its prior value. For example, an unreadable
            // screenType leaves createdDate through referenceId unread.
            if(obj.has("id")&&!obj.isNull("id"))
                this.notificationId = obj.getString("id");
            if(obj.has("title")&&!obj.isNull("title"))
                this.title = obj.getString("title");
            if(obj.has("messageSi")&&!obj.isNull("messageSi"))
                this.messageSinhala = obj.getString("messageSi");
            if(obj.has("messageTa")&&!obj.isNull("messageTa"))
                this.messageTamil = obj.getString("messageTa");
            if(obj.has("messageEn")&&!obj.isNull("messageEn"))
                this.messageEnglish = obj.getString("messageEn");

            if(obj.has("actionMessageEn")&&!obj.isNull("actionMessageEn"))
                this.actionMessageEnglish = obj.getString("actionMessageEn");
            if(obj.has("actionMessageSi")&&!obj.isNull("actionMessageSi"))
                this.actionMessageSinhala = obj.getString("actionMessageSi");
            if(obj.has("actionMessageTa")&&!obj.isNull("actionMessageTa"))
                this.actionMessageTamil = obj.getString("actionMessageTa");
            if(obj.has("screenType")&&!obj.isNull("screenType"))
                this.screenType = obj.getInt("screenType");
            if(obj.has("createdDate")&&!obj.isNull("createdDate"))
                this.createdDate = obj.getLong("createdDate");
            if(obj.has("mediaUrl")&&!obj.isNull("mediaUrl"))
                this.mediaUrl = obj.getString("mediaUrl");
            if(obj.has("mediaUrl")&&!obj.isNull("mediaUrl"))
                this.mediaUrl = obj.getString("mediaUrl");
            if(obj.has("url")&&!obj.isNull("url"))
                this.url = obj.getString("url");
            if(obj.has("videoUrl")&&!obj.isNull("videoUrl"))
                this.videoUrl = obj.getString("videoUrl");
            if(obj.has("type")&&!obj.isNull("type"))
                this.type = obj.getInt("type");
            if(obj.has("titleEn")&&!obj.isNull("titleEn"))
                this.titleEnglish = obj.getString("titleEn");
            if(obj.has("titleSi")&&!obj.isNull("titleSi"))
                this.titleSinhala = obj.getString("titleSi");
            if(obj.has("titleTa")&&!obj.isNull("titleTa"))
                this.titleTamil = obj.getString("titleTa");
            // Read with getInt, so a value that cannot be converted to an int ends parsing before
            // referenceId.
            if(obj.has("additionalData")&&!obj.isNull("additionalData"))
                this.additionalData = obj.getInt("additionalData");
            if(obj.has("referenceId")&&!obj.isNull("referenceId"))
                this.referenceId = obj.getString("referenceId");
        }catch (Exception ignored){}
        // Returns this even after a failure, holding whatever was read before it.
        return this;
    }
}
