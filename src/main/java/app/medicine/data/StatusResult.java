/*
 * Carries a status and a JSONArray. MedSearchSubmitTask posts it through EventBus to report each
 * submission's outcome.
 */
package app.medicine.data;

import org.json.JSONArray;

public class StatusResult {

    private String status;

    private JSONArray items;

    public StatusResult(String status, JSONArray items){
        this.status=status;
        this.items=items;
    }

    public String getStatus() {
        return status;
    }
}
