/*
 * Stands in for the backend's top-up endpoints: the reload packages of BackendStub.packages
 * (GET_PACKAGES); the user's saved favourites (User.favourites): a reload number saved from the
 * result screen (SAVE_PREPAID_NUMBERS), listed by type, search text and page (GET_ALL_FAVOURITES)
 * and removed (POST_REMOVE_FAVOURITE_RELOAD, POST_REMOVE_COMMON_SAVED_TRANSACTION); and the voucher
 * reload (PUT_VOUCHER_RELOAD), which redeems an unused voucher of BackendStub.vouchers for the
 * mobile number and records the reload with BackendStub.recordPayment.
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
        b.on("POST", AppConstants.SAVE_PREPAID_NUMBERS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject body = r.json();
            String number = body.getString("mobileNumber");
            remove(u, number, "mobileNumber");
            u.favourites.add(0, new JSONObject().put("id", b.ids.incrementAndGet()).put("type", 1)
                    .put("name", body.getString("name")).put("mobileNumber", number)
                    .put("lastReloadedPackageId", Integer.parseInt(body.optString("packageId", "-1").trim())));
            return Res.json(StartEndpoints.success(u.favourites.size()));
        });
        b.on("POST", AppConstants.GET_ALL_FAVOURITES, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            String search = body.optString("search").toLowerCase();
            int size = body.optInt("noOfRecords", 10), from = body.optInt("pageNo") * size;
            JSONArray page = new JSONArray();
            int matched = 0;
            synchronized (u.favourites) {
                for (JSONObject f : u.favourites) {
                    if (f.optInt("type") != body.optInt("type") || !f.toString().toLowerCase().contains(search)) continue;
                    if (matched++ >= from && page.length() < size) page.put(f);
                }
            }
            return Res.enc(StartEndpoints.success(page));
        });
        b.on("POST", AppConstants.POST_REMOVE_FAVOURITE_RELOAD, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            boolean removed = remove(u, r.json().getString("id"), "id");
            return Res.json(new JSONObject().put("status", removed ? AppConstants.SUCCESS : AppConstants.ERROR));
        });
        b.on("POST", AppConstants.POST_REMOVE_COMMON_SAVED_TRANSACTION, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            boolean removed = remove(u, r.json().getString("id"), "id");
            return Res.enc(new JSONObject().put("status", removed ? AppConstants.SUCCESS : AppConstants.ERROR));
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

    /** Removes the user's favourites whose field key holds value; whether one was there. */
    private static boolean remove(User u, String value, String key) {
        synchronized (u.favourites) {
            return u.favourites.removeIf(f -> f.optString(key).equals(value));
        }
    }

    /** The reply the voucher job reads: status and data with code, message and shouldSaveContact. */
    private static Res reply(String status, String message, JSONObject record) throws Exception {
        JSONObject data = new JSONObject().put("code", record == null ? status : record.optString("reference"))
                .put("message", message).put("shouldSaveContact", record != null);
        return Res.enc(new JSONObject().put("status", status).put("data", data));
    }
}
