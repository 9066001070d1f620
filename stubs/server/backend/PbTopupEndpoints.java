/*
 * Stands in for the backend's top-up fee endpoint (GET_PB_TOPUP_FEES): the fee tiers stored in
 * BackendStub.pbTopupFees, for a signed-in user.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;

public final class PbTopupEndpoints {

    private PbTopupEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_PB_TOPUP_FEES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            JSONArray tiers = new JSONArray();
            synchronized (b.pbTopupFees) {
                for (JSONObject tier : b.pbTopupFees) tiers.put(tier);
            }
            return BackendStub.Res.json(new JSONObject().put("status", AppConstants.SUCCESS).put("data", tiers));
        });
    }
}
