/*
 * Holds statistics for one category read from JSON: an id, a count of classifieds, an amount and
 * three description strings. fromJson copies present, non-null keys in the order written and
 * returns the same instance. A value that fails to convert ends the pass silently, and the
 * remaining fields keep their defaults.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONObject;

public class CategoryStats implements Serializable {
    private static final String TAG = CategoryStats.class.getSimpleName();

    private long id = 0;
    private int classifiedCount = 0;
    private double amount = 0;
    private String descriptionEn = "";
    private String descriptionSi = "";
    private String descriptionTa = "";

    public double getAmount() {
        return amount;
    }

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

    public int getClassifiedCount() {
        return classifiedCount;
    }

    public CategoryStats fromJson(JSONObject j) {
        try {
            if (j.has("id") && !j.isNull("id")) {
                id = j.getLong("id");
            }

            // The JSON key here is noOfClassifieds, not the field name, so a payload that sends
            // classifiedCount is ignored and the count stays 0.
            if(j.has("noOfClassifieds")&& !j.isNull("noOfClassifieds")) {
                classifiedCount = j.getInt("noOfClassifieds");
            }

            if(j.has("amount")&& !j.isNull("amount")) {
                amount = j.getDouble("amount");
            }

            if (j.has("descriptionEn") && !j.isNull("descriptionEn")) {
                descriptionEn = j.getString("descriptionEn");
            }

            if (j.has("descriptionSi") && !j.isNull("descriptionSi")) {
                descriptionSi = j.getString("descriptionSi");
            }

            if (j.has("descriptionTa") && !j.isNull("descriptionTa")) {
                descriptionTa = j.getString("descriptionTa");
            }

        } catch (Exception e) {
        }

        return this;
    }
}
