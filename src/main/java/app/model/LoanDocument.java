/*
 * Serializable document record with an id, description, image name, type, status and creation
 * time, plus a nested HospitalListAdapter built from the userLoan object. fromJson fills the
 * fields from a JSON object and returns the same instance.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class LoanDocument  implements Serializable {
        private static final String TAG = LoanDocument.class.getSimpleName();
    private int id;
        private String description;
        private String imageName;
        private int type;
        private int recordStatus;
        private long createdDate;
        private HospitalListAdapter userLoan;

        public LoanDocument fromJson(JSONObject json) {
            try {
                // isNull is true both for an absent key and for JSON null. Each field is therefore
                // read only when a non-null value is present, and the order of the two checks does
                // not change the result.
                if (!json.isNull("id") && json.has("id")) {
                    id=json.getInt("id");
                }
                if (!json.isNull("description") && json.has("description")) {
                    description=json.getString("description");
                }
                if (!json.isNull("imageName") && json.has("imageName")) {
                    imageName=json.getString("imageName");
                }
                if (!json.isNull("type") && json.has("type")) {
                    type=json.getInt("type");
                }
                if (!json.isNull("recordStatus") && json.has("recordStatus")) {
                    recordStatus=json.getInt("recordStatus");
                }
                if (!json.isNull("createdDate") && json.has("createdDate")) {
                    createdDate=json.getLong("createdDate");
                }
                // Any exception, here or at an earlier key, is swallowed and leaves the later
                // fields at their previous values.
                if (!json.isNull("userLoan") && json.has("userLoan")) {
                    userLoan=new HospitalListAdapter().parse(json.getJSONObject("userLoan"));
                }
            } catch (Exception e) {

            }
            return this;
        }
}
