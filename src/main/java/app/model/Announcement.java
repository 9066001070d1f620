package app.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Announcement text in three languages, chosen at read time by a language code.
 */
public class Announcement implements Serializable {
    private int id = 0;

    public int getId() {
        return id;
    }

    // language 16: Sinhala, 17: Tamil, otherwise English
    public String getDescription(int language) {
        return language == 16 ? sinhalaDescription :
                language == 17 ? tamilDescription : englishDescription;
    }

    /**
     * Uses the same language codes as getDescription.
     */
    public String getTitle(int language) {
        return language == 16 ? sinhalaTitle :
                language == 17 ? tamilTitle : englishTitle;
    }

    private String englishTitle = "";
    private String sinhalaTitle = "";
    private String tamilTitle = "";

    private String englishDescription = "";
    private String sinhalaDescription = "";
    private String tamilDescription = "";

    private long createdDate = 0;

    private int recordStatus = 0;
    private int transactionType = 0;

    public Announcement(){

    }

    /**
     * Unlike the other parsers, this one checks only has(), not isNull, so a JSON null makes
     * getString or getInt throw and stops parsing, leaving the remaining fields at their defaults.
     */
    public Announcement fromJson(JSONObject obj){
        try {
            this.id = obj.has("id")?obj.getInt("id"):0;
            this.englishTitle = obj.has("titleEn")?obj.getString("titleEn"):"";
            this.sinhalaTitle = obj.has("titleSi")?obj.getString("titleSi"):"";
            this.tamilTitle = obj.has("titleTa")?obj.getString("titleTa"):"";
            this.englishDescription = obj.has("descriptionEn")?obj.getString("descriptionEn"):"";
            this.sinhalaDescription = obj.has("descriptionSi")?obj.getString("descriptionSi"):"";
            this.tamilDescription = obj.has("descriptionTa")?obj.getString("descriptionTa"):"";
            this.createdDate = obj.has("createdDate")?obj.getLong("createdDate"):0;
            this.recordStatus = obj.has("recordStatus")?obj.getInt("recordStatus"):0;
            this.transactionType = obj.has("transactionType")?obj.getInt("transactionType"):0;

        }catch (Exception ignored){}
        return this;
    }
}
