/*
 * Product details with three name variants, three description variants, an image string and a
 * record status, parsed from JSON. fromJson fills this instance and returns it; MarketplaceProduct
 * and ShopProduct call it for their nested "product" object.
 */
package app.cart;

import java.io.Serializable;

import org.json.JSONObject;

//marketplace product
public class MarketplaceProduct2 implements Serializable {

    private static final String TAG = "MarketplaceProduct2";
    private long id = 0;//record id
    private String nameEn = "";//Product english name
    private String nameSi = "";//Product sinhala name
    private String nameTa = "";//Product tamil name
    private String descriptionEn = "";//Product description
    private String descriptionSi = "";//Product description
    private String descriptionTa = "";//Product description
    /**
     * Stored as the string given in JSON; nothing here loads or checks it.
     */
    private String image = "";//Product image
    private int recordStatus = 0;

    public String getDescriptionEn() {
        return descriptionEn;
    }

    public String getDescriptionSi() {
        return descriptionSi;
    }

    public String getDescriptionTa() {
        return descriptionTa;
    }

    public long getId() {
        return id;
    }

    public String getImage() {
        return image;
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
     * Every key is optional, and a missing or JSON null value keeps the default of 0 or an empty
     * string, so the text getters return empty strings rather than null for missing data. One
     * catch covers every step, so a single failing getter ends parsing. If "id" is the text "p1",
     * getLong throws before any name is read, and the object comes back with only default values.
     * Callers get no sign that parsing stopped early, because the exception is dropped and this is
     * returned as usual.
     */
    public MarketplaceProduct2 fromJson(JSONObject jsonObject) {

        try {
            //id
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getLong("id");
            }

            //name English
            if (jsonObject.has("nameEn") && !jsonObject.isNull("nameEn")) {
                nameEn = jsonObject.getString("nameEn");
            }
            //name sinhala
            if (jsonObject.has("nameSi") && !jsonObject.isNull("nameSi")) {
                nameSi = jsonObject.getString("nameSi");
            }
            //name tamil
            if (jsonObject.has("nameTa") && !jsonObject.isNull("nameTa")) {
                nameTa = jsonObject.getString("nameTa");
            }

            //image
            if (jsonObject.has("image") && !jsonObject.isNull("image")) {
                image = jsonObject.getString("image");
            }
            //description English
            if (jsonObject.has("descriptionEn") && !jsonObject.isNull("descriptionEn")) {
                descriptionEn = jsonObject.getString("descriptionEn");
            }
            //description sinhala
            if (jsonObject.has("descriptionSi") && !jsonObject.isNull("descriptionSi")) {
                descriptionSi = jsonObject.getString("descriptionSi");
            }
            //description tamil
            if (jsonObject.has("descriptionTa") && !jsonObject.isNull("descriptionTa")) {
                descriptionTa = jsonObject.getString("descriptionTa");
            }
            //record status
            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getInt("recordStatus");
            }
        } catch (Exception e) {
            //keep the values parsed so far
        }

        return this;
    }
}
