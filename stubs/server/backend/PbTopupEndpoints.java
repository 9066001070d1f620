/*
 * Stands in for the backend's top-up endpoints: the signed-in user's top-up account
 * (GET_PB_USER_DATA, from the user's extra fields merchantName and pbUsername, else the name and
 * mobile number), the fee tiers stored in BackendStub.pbTopupFees (GET_PB_TOPUP_FEES) and the
 * top-up itself (PUT_PB_TOPUP_USER): paid from one of the user's bank accounts behind the payment
 * password, its fee the tier that holds the amount, recorded with BackendStub.recordPayment.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;

public final class PbTopupEndpoints {

    /** The transaction type the top-up screen sends its payments under. */
    static final int PB_TOPUP = 179;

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
        b.on("PUT", AppConstants.PUT_PB_TOPUP_USER, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            String status = AppConstants.SUCCESS;
            JSONObject record = null;
            if (!BackendStub.passwordOk(u, BackendStub.plain(body.optString("userEnteredPassword")))) {
                status = AppConstants.INVALID_PASSWORD;
            } else if (CheckoutEndpoints.find(BankAccountEndpoints.accounts(u), BackendStub.plain(body.optString("accountId"))) == null) {
                status = "invalid_account_number";
            } else {
                double points = Math.round(Double.parseDouble(body.getString("amount")) * 100), fee = 0;
                synchronized (b.pbTopupFees) {
                    for (JSONObject tier : b.pbTopupFees) {
                        if (points >= tier.optDouble("minAmountInPoints") && points <= tier.optDouble("maxAmountInPoints")) {
                            fee = tier.optDouble("convenienceFeeInPoints");
                        }
                    }
                }
                record = b.recordPayment(u, null, PB_TOPUP, CheckoutEndpoints.ACCOUNT,
                        BackendStub.plain(body.optString("accountOrMobileNumber")), points, fee);
                b.reward(u, points, record);
            }
            JSONObject data = new JSONObject().put("code", record == null ? status : record.optString("reference"))
                    .put("message", status).put("shouldSaveContact", false).put("responseCode", record == null ? 1 : 0)
                    .put("cashbackAmountInPoints", record == null ? 0 : record.get("cashbackAmountInPoints"))
                    .put("surpriceAmountInPoints", record == null ? 0 : record.get("surpriceAmountInPoints"));
            return BackendStub.Res.enc(new JSONObject().put("status", status).put("data", data));
        });
    }
}
