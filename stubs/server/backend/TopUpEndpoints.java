/*
 * Stands in for the backend's top-up endpoints: the reload packages of BackendStub.packages
 * (GET_PACKAGES); the user's saved favourites (User.favourites): a reload number saved from the
 * result screen (SAVE_PREPAID_NUMBERS), listed by type, search text and page (GET_ALL_FAVOURITES)
 * and removed (POST_REMOVE_FAVOURITE_RELOAD, POST_REMOVE_COMMON_SAVED_TRANSACTION); a bill account
 * checked, saved from the result screen, listed by product types and deleted (POST_CHECK_BILL_FAVORITES,
 * POST_SAVE_FAVORITE_FOR_BILL, GET_ALL_FAVORITES_FOR_BILLS, DELETE_ALL_FAVORITES_FOR_BILLS); and the voucher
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
                    if (f.optInt("searchType", f.optInt("type")) != body.optInt("type") || !f.toString().toLowerCase().contains(search)) continue;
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
        b.on("POST", AppConstants.POST_CHECK_BILL_FAVORITES, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            boolean saved = billFavourite(u, body.optString("accountNumber"), body.optInt("productType")) != null;
            return Res.enc(new JSONObject().put("status", saved ? "already_saved" : AppConstants.SUCCESS));
        });
        b.on("POST", AppConstants.POST_SAVE_FAVORITE_FOR_BILL, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            int type = body.optInt("productType");
            JSONObject old = billFavourite(u, body.optString("accountNumber"), type);
            if (old != null) u.favourites.remove(old);
            u.favourites.add(0, new JSONObject().put("id", b.ids.incrementAndGet()).put("type", 2)
                    .put("accountNumber", body.getString("accountNumber")).put("accountName", body.optString("name"))
                    .put("productType", type).put("productId", body.optString("productId").isEmpty() ? 0 : body.optInt("productId"))
                    .put("companyName", body.optString("companyName")).put("isFavourite", body.optBoolean("isFavourite")));
            return Res.enc(StartEndpoints.success(u.favourites.size()));
        });
        b.on("GET", AppConstants.GET_ALL_FAVORITES_FOR_BILLS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            java.util.List<String> types = java.util.Arrays.asList(String.valueOf(r.query("productTypeList")).split(","));
            int from = Integer.parseInt(r.query("pageNo") == null ? "0" : r.query("pageNo")) * 10;
            JSONArray page = new JSONArray();
            int matched = 0;
            synchronized (u.favourites) {
                for (JSONObject f : u.favourites) {
                    if (f.optInt("type") != 2 || !types.contains(f.optString("productType"))) continue;
                    if (matched++ >= from && page.length() < 10) page.put(f);
                }
            }
            return Res.enc(StartEndpoints.success(page));
        });
        b.on("DELETE", AppConstants.DELETE_ALL_FAVORITES_FOR_BILLS, r -> {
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

    /** The user's saved bill account of this number and product type, or null. */
    private static JSONObject billFavourite(User u, String accountNumber, int productType) {
        synchronized (u.favourites) {
            for (JSONObject f : u.favourites) {
                if (f.optInt("type") == 2 && f.optString("accountNumber").equals(accountNumber)
                        && f.optInt("productType") == productType) return f;
            }
        }
        return null;
    }

    /** The reply the voucher job reads: status and data with code, message and shouldSaveContact. */
    private static Res reply(String status, String message, JSONObject record) throws Exception {
        JSONObject data = new JSONObject().put("code", record == null ? status : record.optString("reference"))
                .put("message", message).put("shouldSaveContact", record != null);
        return Res.enc(new JSONObject().put("status", status).put("data", data));
    }
}
