/*
 * A named group of MarketplaceProduct entries built from a JSON array, one per element. An element
 * that is not an object makes getJSONObject throw JSONException out of the constructor, and an
 * empty array gives an empty list.
 */
package app.cart;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ShopCategory implements Serializable {
    private static final String TAG = "ShopCategory";
    private String name = "";//category name
    private ArrayList<MarketplaceProduct> items = new ArrayList<>();//category items

    public ShopCategory(String name, JSONArray jsonArray) throws JSONException {
        this.name = name;

        for (int i = 0; i < jsonArray.length(); i++) {
            this.items.add(new MarketplaceProduct().fromJson(jsonArray.getJSONObject(i)));
        }
    }

    public ArrayList<MarketplaceProduct> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

}
