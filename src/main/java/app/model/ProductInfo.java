/*
 * Holds a product's id, record status, type, name and hint parsed from JSON. name, hint and
 * productType have getters, while id and recordStatus are only stored.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ProductInfo implements Serializable {

    private String name = "", hint = "";
    /**
     * recordStatus has no initializer but, as a field, still starts at 0 like id and productType.
     */
    private int id = 0, recordStatus, productType = 0;

    public ProductInfo() {

    }

    public String getHint() {
        return hint;
    }

    public String getName() {
        return name;
    }

    public int getProductType() {
        return productType;
    }

    /**
     * Integers are read before strings, so a malformed id throws before name and hint are read,
     * and they stay empty strings.
     */
    public ProductInfo parse(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getInt("id");
            }
            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                this.recordStatus = jsonObject.getInt("recordStatus");
            }
            if (jsonObject.has("productType") && !jsonObject.isNull("productType")) {
                this.productType = jsonObject.getInt("productType");
            }
            if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                this.name = jsonObject.getString("name");
            }
            if (jsonObject.has("hint") && !jsonObject.isNull("hint")) {
                this.hint = jsonObject.getString("hint");
            }
        } catch (Exception ignored) {

        }
        return this;
    }
}
