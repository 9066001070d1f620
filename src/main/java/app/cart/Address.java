/*
 * Holds one delivery address record and fills it from a JSON object. fromJson writes into the
 * instance it is called on and returns that same instance, so a call like new
 * Address().fromJson(obj) can be chained.
 */
package app.cart;

import java.io.Serializable;

import org.json.JSONObject;

//Delivery address
public class Address implements Serializable {
    private static final String TAG = "Address";
    private long id = 0;//record id
    private String name = "";//name
    private String contactNumber = "";//contact number
    private String address = "";//Address
    private boolean defaultStatus=false;//default status

    public String getAddress() {
        return address;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Each key is copied only when it is present and not JSON null, so a missing key keeps the
     * current value. Keys are read in order, and if a getter throws (for example getLong on an
     * "id" of "abc"), no later key is read.
     */
    public Address fromJson(JSONObject jsonObject) {

        try {
            //id
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getLong("id");
            }

            //name
            if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                name = jsonObject.getString("name");
            }

            //contactNumber
            if (jsonObject.has("contactNumber") && !jsonObject.isNull("contactNumber")) {
                contactNumber = jsonObject.getString("contactNumber");
            }

            //Address
            if (jsonObject.has("address") && !jsonObject.isNull("address")) {
                address = jsonObject.getString("address");
            }

            //default status
            if (jsonObject.has("defaultStatus") && !jsonObject.isNull("defaultStatus")) {
                defaultStatus = jsonObject.getBoolean("defaultStatus");
            }

        } catch (Exception e) {
            //keep the values parsed so far
        }

        return this;
    }
}
