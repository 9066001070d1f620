/*
 * Holds an announcement whose title and description each come in three language variants. Callers
 * create an empty instance and then call fromJson, which fills the fields and returns the same
 * object, so the two can be chained. getTitle and getDescription each pick one variant per call
 * from a language code.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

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
     * Uses the same language codes as getDescription, and any other code, such as 0 or 18, returns
     * the English title.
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
     * Checks isNull before reading, so a missing key or a JSON null leaves only that field
     * at its default while the remaining fields are still parsed.
     */
    public Announcement fromJson(JSONObject obj){
        try {
            // Keys are read in this order. A value that cannot be read as the requested type
            // throws, the catch ends parsing, and every field after it keeps the value it held
            // before the call.
            this.id = !obj.isNull("id")?obj.getInt("id"):0;
            this.englishTitle = !obj.isNull("titleEn")?obj.getString("titleEn"):"";
            this.sinhalaTitle = !obj.isNull("titleSi")?obj.getString("titleSi"):"";
            this.tamilTitle = !obj.isNull("titleTa")?obj.getString("titleTa"):"";
            this.englishDescription = !obj.isNull("descriptionEn")?obj.getString("descriptionEn"):"";
            this.sinhalaDescription = !obj.isNull("descriptionSi")?obj.getString("descriptionSi"):"";
            this.tamilDescription = !obj.isNull("descriptionTa")?obj.getString("descriptionTa"):"";
            this.createdDate = !obj.isNull("createdDate")?obj.getLong("createdDate"):0;
            this.recordStatus = !obj.isNull("recordStatus")?obj.getInt("recordStatus"):0;
            this.transactionType = !obj.isNull("transactionType")?obj.getInt("transactionType"):0;

        }catch (Exception ignored){}
        return this;
    }
}
