/*
 * Holds one country record read from a JSON object: an id, three name fields, a record status and
 * a deep-link name. fromJson fills the fields of this instance and returns it, so it can be
 * chained after construction, and reset restores every default.
 */
package app.cart;

import java.io.Serializable;

import org.json.JSONObject;

public class CountrySection implements Serializable {

 private static final String TAG = "CountrySection";

    /**
     * Fields start non-null and fromJson assigns only after its isNull check, so the string
     * getters return empty text rather than null for missing keys.
     */
    private long id = 0;
    private String nameEn = "";
    private String nameSi = "";
    private String nameTa = "";
    private int recordStatus = 0;
    private String deepLinkName = "";

    /**
     * Needed before reusing an instance, because fromJson leaves the fields of absent keys
     * untouched.
     */
    public void reset() {
        id = 0;
        nameEn = "";
        nameSi = "";
        nameTa = "";
        recordStatus = 0;
        deepLinkName = "";
    }

    public String getDeepLinkName() {
        return deepLinkName;
    }

    public long getId() {
        return id;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameSi() {
        return nameSi;
    }

    public String getNameTa() {
        return nameTa;
    }

    /**
     * One failing conversion ends the try and is swallowed, keeping the keys read before it and
     * skipping the rest.
     */
    public CountrySection fromJson(JSONObject jsonObject) {

        try {

            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getLong("id");
            }

            if (jsonObject.has("nameEn") && !jsonObject.isNull("nameEn")) {
                this.nameEn = jsonObject.getString("nameEn");
            }

            if (jsonObject.has("nameSi") && !jsonObject.isNull("nameSi")) {
                this.nameSi = jsonObject.getString("nameSi");
            }

            if (jsonObject.has("nameTa") && !jsonObject.isNull("nameTa")) {
                this.nameTa = jsonObject.getString("nameTa");
            }

            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                this.recordStatus = jsonObject.getInt("recordStatus");
            }

            if (jsonObject.has("deepLinkName") && !jsonObject.isNull("deepLinkName")) {
                this.deepLinkName = jsonObject.getString("deepLinkName");
            }




        } catch (Exception ignored) {
        }

        return this;
    }

}
