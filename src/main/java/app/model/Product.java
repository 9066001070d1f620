/*
 * Holds one product record parsed from JSON, with an En, Si and Ta name, type codes, an image URL
 * and two ids. getLocalizedName picks one of the three names using the language id stored in
 * SharedPreferences. Setters let callers build or change a record without JSON. No field has an
 * initializer, so the Strings are null and the ints are 0 until fromJson or a setter fills them.
 */
package app.model;

import android.content.SharedPreferences;

import java.io.Serializable;

import org.json.JSONObject;

public class Product implements Serializable {
    private int recordId;
    private String nameEn;
    private String nameSi;
    private String nameTa;
    private int type;
    private int transactionType;
    private int recordStatus;
    /**
     * productId is read from its own "productId" key, separate from recordId, which comes from
     * "id"; the two can differ.
     */
    private int productId;
    private String imageUrl;
    private int utilityType;

    public int getRecordId() {
        return recordId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Reads the language id from the given preferences on every call. When SELECTED_LANGUAGE is
     * unset it defaults to 15, so the result is nameEn. The result can be null: for example,
     * langId 17 with no "nameTa" in the JSON returns null, since nameTa was never set. A null
     * preferences argument throws here, because nothing catches it.
     */
    public String getLocalizedName(SharedPreferences preferences) {
        // 16 selects Sinhala, 17 Tamil; anything else falls back to English
        int langId = preferences.getInt("SELECTED_LANGUAGE", 15);
        if (langId == 16) return nameSi;
        if (langId == 17) return nameTa;
        return nameEn;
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

    public int getProductId() {
        return productId;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public int getType() {
        return type;
    }

    public int getUtilityType() {
        return utilityType;
    }

    /**
     * Keys that are absent or null leave their current values, so a value set earlier through a
     * setter survives unless the JSON carries that key. A parse exception is swallowed, and the
     * keys after it go unread.
     */
    public Product fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id"))
                this.recordId = json.getInt("id");
            if (json.has("nameEn") && !json.isNull("nameEn"))
                this.nameEn = json.getString("nameEn");
            if (json.has("nameSi") && !json.isNull("nameSi"))
                this.nameSi = json.getString("nameSi");
            if (json.has("nameTa") && !json.isNull("nameTa"))
                this.nameTa = json.getString("nameTa");
            if (json.has("type") && !json.isNull("type"))
                this.type = json.getInt("type");
            if (json.has("transactionType") && !json.isNull("transactionType"))
                this.transactionType = json.getInt("transactionType");
            if (json.has("recordStatus") && !json.isNull("recordStatus"))
                this.recordStatus = json.getInt("recordStatus");
            if (json.has("productId") && !json.isNull("productId"))
                this.productId = json.getInt("productId");
            if (json.has("imageUrl") && !json.isNull("imageUrl"))
                this.imageUrl = json.getString("imageUrl");
            if (json.has("utilityType") && !json.isNull("utilityType"))
                this.utilityType = json.getInt("utilityType");
        } catch (Exception ignored) {

        }
        return this;
    }

    /**
     * The setters assign directly without checks, which lets a caller override any value parsed by
     * fromJson.
     */
    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setNameSi(String nameSi) {
        this.nameSi = nameSi;
    }

    public void setNameTa(String nameTa) {
        this.nameTa = nameTa;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUtilityType(int utilityType) {
        this.utilityType = utilityType;
    }
}
