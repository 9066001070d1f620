/*
 * A small lookup entry: an id with three name variants and a record status, parsed from JSON by
 * fromJson, which fills this instance and returns it.
 */
package app.cart;

import java.io.Serializable;

import org.json.JSONObject;

public class IndexItem implements Serializable {
    private static final String TAG = "IndexItem";
    private long id = 0;//record id
    private String nameEn = "";//english name
    private String nameSi = "";//sinhala name
    private String nameTa = "";//tamil name
    private int recordStatus = 0;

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
     * Keys that are absent or JSON null keep their defaults of 0 and empty strings. Reading stops
     * at the first getter that throws, so with "id": "x" none of the names are read and all
     * getters return defaults.
     */
    public IndexItem fromJson(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                id = jsonObject.getLong("id");
            }
            if (jsonObject.has("nameEn") && !jsonObject.isNull("nameEn")) {
                nameEn = jsonObject.getString("nameEn");
            }
            if (jsonObject.has("nameSi") && !jsonObject.isNull("nameSi")) {
                nameSi = jsonObject.getString("nameSi");
            }
            if (jsonObject.has("nameTa") && !jsonObject.isNull("nameTa")) {
                nameTa = jsonObject.getString("nameTa");
            }
            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                recordStatus = jsonObject.getInt("recordStatus");
            }

        } catch (Exception e) {
            //keep the values parsed so far
        }

        return this;
    }
}
