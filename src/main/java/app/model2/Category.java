/*
 * Holds one category as read from a JSON object: an id, the names nameEn, nameSi and nameTa, two
 * fee amounts, a type and a status code, a favourite flag and a deep-link name. A caller creates
 * an instance with its defaults and calls fromJson, which overwrites only the fields whose keys
 * are present and non-null and returns the same instance. The three name setters can change names
 * afterwards.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONObject;

public class Category implements Serializable {
    private static final String TAG = Category.class.getSimpleName();

    /**
     * A caller sees these defaults for any key the JSON omits or sends as null, and for any key
     * checked after the one that failed to parse.
     */
    private long id = 0;
    private String nameEn = "";
    private String nameSi = "";
    private String nameTa = "";
    private double listingFeeAmount = 0;
    private double extendingFeeAmount = 0;
    private int categoryType = 0;
    private int recordStatus = 0;
    private boolean favourite = false;
    private String deepLinkName = "";



    public String getDeepLinkName() {
        return deepLinkName;
    }

    public double getExtendingFeeAmount() {
        return extendingFeeAmount;
    }

    public long getId() {
        return id;
    }

    public double getListingFeeAmount() {
        return listingFeeAmount;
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
     * Each value is read with a typed getter, so a value that cannot be converted, such as "abc"
     * for listingFeeAmount, throws. The catch then ends parsing silently, with the earlier fields
     * already set and the later ones untouched, and the caller still gets this object.
     */
    public Category fromJson(JSONObject j) {
        try {
            if (j.has("id") && !j.isNull("id")) {
                id = j.getLong("id");
            }

            if (j.has("nameEn") && !j.isNull("nameEn")) {
                nameEn = j.getString("nameEn");
            }

            if (j.has("nameSi") && !j.isNull("nameSi")) {
                nameSi = j.getString("nameSi");
            }

            if (j.has("nameTa") && !j.isNull("nameTa")) {
                nameTa = j.getString("nameTa");
            }

            if (j.has("listingFeeAmount") && !j.isNull("listingFeeAmount")) {
                listingFeeAmount = j.getDouble("listingFeeAmount");
            }

            if (j.has("extendingFeeAmount") && !j.isNull("extendingFeeAmount")) {
                extendingFeeAmount = j.getDouble("extendingFeeAmount");
            }

            if (j.has("categoryType") && !j.isNull("categoryType")) {
                categoryType = j.getInt("categoryType");
            }

            if (j.has("recordStatus") && !j.isNull("recordStatus")) {
                recordStatus = j.getInt("recordStatus");
            }

            if (j.has("favourite") && !j.isNull("favourite")) {
                favourite = j.getBoolean("favourite");
            }

            if (j.has("deepLinkName") && !j.isNull("deepLinkName")) {
                deepLinkName = j.getString("deepLinkName");
            }

        } catch (Exception e) {
        }

        return this;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The argument is stored as given, so passing null makes getNameEn return null instead of the
     * empty default.
     */
    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setNameSi(String nameSi) {
        this.nameSi = nameSi;
    }

    public void setNameTa(String nameTa) {
        this.nameTa = nameTa;
    }
}
