/*
 * Stands in for the backend's charity endpoints: the charity list (GET_CHARITIES_LIST, pages of
 * ten from BackendStub.charities, DonationCampaign JSON, filtered by name) and a donation from a
 * linked bank account (POST_DONATE_FROM_BANK_ACCOUNT), checked against the password, the account
 * and the charity's LKR limits and recorded with BackendStub.recordPayment.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;

public final class CharityEndpoints {

    private CharityEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_CHARITIES_LIST.split("\\?")[0], r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            int page = Integer.parseInt(r.query("page"));
            String search = r.query("search");
            search = search == null || search.equals("null") ? "" : search.toLowerCase();
            JSONArray data = new JSONArray();
            int seen = 0;
            synchronized (b.charities) {
                for (JSONObject c : b.charities) {
                    if (!c.optString("nameEn").toLowerCase().contains(search)) continue;
                    if (seen++ / 10 == page) data.put(c);
                }
            }
            return BackendStub.Res.json(new JSONObject().put("status", AppConstants.SUCCESS).put("data", data));
        });
        b.on("POST", AppConstants.POST_DONATE_FROM_BANK_ACCOUNT, r -> {
            BackendStub.User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject body = r.json();
            JSONObject charity = find(b, body.optString("charityId"));
            double amount = body.getDouble("amount");
            String error = null;
            if (!BackendStub.passwordOk(u, body.optString("userEnteredPassword"))) {
                error = "The password you entered is incorrect.";
            } else if (charity == null) {
                error = "This charity is no longer accepting donations.";
            } else if (CheckoutEndpoints.find(BankAccountEndpoints.accounts(u), body.optString("accountId")) == null) {
                error = "The selected bank account is not linked.";
            } else if (amount < charity.optDouble("minLkr") || amount > charity.optDouble("maxLkr")) {
                error = "The amount is outside this charity's limits.";
            }
            if (error != null) {
                return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("message", error));
            }
            JSONObject record = b.recordPayment(u, null, Integer.parseInt(AppConstants.PRODUCT_TYPE_DONATION), CheckoutEndpoints.ACCOUNT,
                    charity.getString("uniqueId"), Math.round(amount * 100), Math.round(charity.optDouble("lkrServiceFee") * 100));
            record.put("charityId", charity.getString("uniqueId")).put("description", body.optString("reference"));
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", record));
        });
    }

    /** The charity whose uniqueId is id, or null. */
    static JSONObject find(BackendStub b, String id) {
        synchronized (b.charities) {
            for (JSONObject c : b.charities) {
                if (c.optString("uniqueId").equals(id)) return c;
            }
        }
        return null;
    }
}
