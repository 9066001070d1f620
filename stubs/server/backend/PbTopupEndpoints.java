/*
 * Stands in for the backend's top-up endpoints: the signed-in user's top-up account
 * (GET_PB_USER_DATA, from the user's extra fields merchantName and pbUsername, else the name and
 * mobile number) and the fee tiers stored in BackendStub.pbTopupFees (GET_PB_TOPUP_FEES).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;

public final class PbTopupEndpoints {

    private PbTopupEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_PB_USER_DATA, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject data = new JSONObject()
                    .put("merchantName", u.extra.optString("merchantName", u.name))
                    .put("pbUsername", u.extra.optString("pbUsername", u.mobile));
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", data));
        });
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
