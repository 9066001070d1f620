/*
 * Holds one FAQ category parsed from JSON: titles in three language variants, an id, a priority, a
 * record status and a type. The id defaults to 1 and the type to 2, so a JSON object without those
 * keys still yields 1 and 2 rather than 0.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class FaqCategory implements Serializable {

    private int id = 1;
    private String titleEn = "";
    private String titleSi =  "";
    private String titleTa = "";
    private int priority = 0;
    private int recordStatus = 0;
    private int type = 2;

    public String getTitleEn() {
        return titleEn;
    }

    public String getTitleSi() {
        return titleSi;
    }

    public String getTitleTa() {
        return titleTa;
    }

    /**
     * Titles are read before the integers, so a title value that getString rejects stops parsing
     * before id, priority, recordStatus and type, which then stay at 1, 0, 0 and 2. The nested
     * parse in FaqQuestion swallows such failures itself.
     */
    public FaqCategory parse(JSONObject jsonObject) {
        try {
            if (jsonObject.has("title_en") && !jsonObject.isNull("title_en")) {
                this.titleEn = jsonObject.getString("title_en");
            }
            if (jsonObject.has("title_si") && !jsonObject.isNull("title_si")) {
                this.titleSi = jsonObject.getString("title_si");
            }
            if (jsonObject.has("title_ta") && !jsonObject.isNull("title_ta")) {
                this.titleTa = jsonObject.getString("title_ta");
            }
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getInt("id");
            }
            if (jsonObject.has("priority") && !jsonObject.isNull("priority")) {
                this.priority = jsonObject.getInt("priority");
            }
            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                this.recordStatus = jsonObject.getInt("recordStatus");
            }
            if (jsonObject.has("type") && !jsonObject.isNull("type")) {
                this.type = jsonObject.getInt("type");
            }

        } catch (Exception ignored) {

        }
        return this;
    }
}
