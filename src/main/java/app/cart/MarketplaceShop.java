/*
 * Holds one shop record parsed from a JSON object, with identity, description, coordinates,
 * contact details, opening hours, status, city and image fields. Order builds one per order
 * through fromJson, which updates this instance in place and returns it. Getters expose only the
 * id, name, description, address, phone number, opening hours and image name.
 */
package app.cart;

import java.io.Serializable;

import org.json.JSONObject;

public class MarketplaceShop implements Serializable {

 private static final String TAG = "MarketplaceShop";

    private long id = 0;
    private String name = "";
    private String description = "";
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String address = "";
    private String phoneNumber = "";
    private String email = "";
    private String selfieNic = "";
    private String openingHours = "";
    private int recordStatus = 0;
    private String nic = "";
    private int cityId = 0;
    private String imageName = "";

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getImageName() {
        return imageName;
    }

    public String getName() {
        return name;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Keys are read in a fixed order and copied only when present and not JSON null; otherwise the
     * field keeps its previous value. A single exception ends the whole try and is dropped. For
     * example, a non-numeric latitude keeps id, name and description but leaves latitude and every
     * later key, longitude through cityId, unchanged.
     */
    public MarketplaceShop fromJson(JSONObject jsonObject) {

        try {

            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getLong("id");
            }

            if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                this.name = jsonObject.getString("name");
            }

            if (jsonObject.has("description") && !jsonObject.isNull("description")) {
                this.description = jsonObject.getString("description");
            }

            // getDouble accepts a JSON number or numeric text; anything else throws into the catch
            // below.
            if (jsonObject.has("latitude") && !jsonObject.isNull("latitude")) {
                this.latitude = jsonObject.getDouble("latitude");
            }

            if (jsonObject.has("longitude") && !jsonObject.isNull("longitude")) {
                this.longitude = jsonObject.getDouble("longitude");
            }

            if (jsonObject.has("address") && !jsonObject.isNull("address")) {
                this.address = jsonObject.getString("address");
            }

            if (jsonObject.has("phoneNumber") && !jsonObject.isNull("phoneNumber")) {
                this.phoneNumber = jsonObject.getString("phoneNumber");
            }

            if (jsonObject.has("email") && !jsonObject.isNull("email")) {
                this.email = jsonObject.getString("email");
            }

            if (jsonObject.has("selfieNic") && !jsonObject.isNull("selfieNic")) {
                this.selfieNic = jsonObject.getString("selfieNic");
            }

            // imageName is read before openingHours, which decides which of the two survives a
            // failure further down.
            if (jsonObject.has("imageName") && !jsonObject.isNull("imageName")) {
                this.imageName = jsonObject.getString("imageName");
            }

            if (jsonObject.has("openingHours") && !jsonObject.isNull("openingHours")) {
                this.openingHours = jsonObject.getString("openingHours");
            }


            if (jsonObject.has("recordStatus") && !jsonObject.isNull("recordStatus")) {
                this.recordStatus = jsonObject.getInt("recordStatus");
            }


            if (jsonObject.has("nic") && !jsonObject.isNull("nic")) {
                this.nic = jsonObject.getString("nic");
            }

            // getInt drops the fraction of a decimal number, so 12.7 is stored as 12.
            if (jsonObject.has("cityId") && !jsonObject.isNull("cityId")) {
                this.cityId = jsonObject.getInt("cityId");
            }


        } catch (Exception ignored) {
        }

        return this;
    }

}
