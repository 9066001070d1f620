/*
 * Stands in for the backend's top-up endpoints: the reload packages of BackendStub.packages
 * (GET_PACKAGES) and the voucher reload (PUT_VOUCHER_RELOAD), which
 * redeems an unused voucher of BackendStub.vouchers for the mobile number and records the reload
 * with BackendStub.recordPayment.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class TopUpEndpoints {

    /** Payment method recorded for a reload the voucher pays. */
    static final int VOUCHER = 9;

    private TopUpEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_PACKAGES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            JSONArray list;
            synchronized (b.packages) {
                list = new JSONArray(b.packages);
            }
            return Res.json(StartEndpoints.success(new JSONObject().put("prepaidProductList", list)));
        });
        b.on("POST", AppConstants.PUT_VOUCHER_RELOAD, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            String number = body.optString("accountOrMobileNumber");
            if (!BackendStub.passwordOk(u, body.optString("userEnteredPassword"))) {
                return reply(AppConstants.INVALID_PASSWORD, "check the password and try again", null);
            }
            Double value = b.vouchers.remove(body.optString("voucherCode"));
            if (value == null) return reply(AppConstants.ERROR, "invalid or used voucher code", null);
            JSONObject record = b.recordPayment(u, null, AppConstants.RELOAD_CODE, VOUCHER, number, value, 0);
            return reply(AppConstants.SUCCESS, "reloaded", record);
        });
    }

    /** The reply the voucher job reads: status and data with code, message and shouldSaveContact. */
    private static Res reply(String status, String message, JSONObject record) throws Exception {
        JSONObject data = new JSONObject().put("code", record == null ? status : record.optString("reference"))
                .put("message", message).put("shouldSaveContact", record != null);
        return Res.enc(new JSONObject().put("status", status).put("data", data));
    }
}
