/*
 * Stands in for the backend's dashboard endpoints: wallet balances (WALLET_BALANCE_API), dashboard
 * notifications (GET_DASHBOARD_NOTIFICATIONS), recent transactions (GET_DASHBOARD_RECENT), saved
 * and foreign cards (GET_USER_CARDS, GET_USER_FOREIGN_CARDS), bill fee tiers (GET_UTIL_FEES) and
 * bill categories (GET_BILL_MAIN_CATEGORIES), all read from the stand-in's stored state; clearing
 * the recent list (DELETE_DASHBOARD_RECENT: the transactions stay in the history), the payments
 * not rated yet (GET_PENDING_TRANSACTION_RATINGS) and a payment's rating
 * (POST_PENDING_TRANSACTION_RATING), both kept on the user's transactions.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import app.config.AppConstants;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class DashboardEndpoints {

    /** Notifications per page of GET_DASHBOARD_NOTIFICATIONS. */
    static final int PAGE_SIZE = 10;
    /** Keys kept on a stored transaction: cleared from the recent list; its rating (-1 skipped). */
    static final String CLEARED = "clearedFromRecent", RATING = "rating";

    private DashboardEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.WALLET_BALANCE_API, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject data = new JSONObject()
                    .put("loyaltyPoints", amount(u.loyaltyPoints))
                    .put("inAppCredits", amount(u.inAppCredits))
                    .put("paymasterPoints", amount(u.paymasterPoints))
                    .put("refundedMoney", amount(u.refundedMoney))
                    .put("refundedMoneyJp", amount(u.refundedMoneyJp));
            return Res.json(StartEndpoints.success(data));
        });
        b.on("GET", AppConstants.GET_DASHBOARD_NOTIFICATIONS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            int page = r.query("page") == null ? 0 : Integer.parseInt(r.query("page").trim());
            JSONArray data = new JSONArray();
            synchronized (u.notifications) {
                for (int i = page * PAGE_SIZE; i < Math.min(u.notifications.size(), (page + 1) * PAGE_SIZE); i++) {
                    data.put(u.notifications.get(i));
                }
            }
            return Res.json(StartEndpoints.success(data));
        });
        b.on("GET", AppConstants.GET_DASHBOARD_RECENT, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONArray data = new JSONArray();
            synchronized (u.transactions) {
                for (JSONObject t : u.transactions) {
                    if (!t.optBoolean(CLEARED)) data.put(t);
                }
            }
            return Res.json(StartEndpoints.success(data));
        });
        b.on("DELETE", AppConstants.DELETE_DASHBOARD_RECENT, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            synchronized (u.transactions) {
                for (JSONObject t : u.transactions) t.put(CLEARED, true);
            }
            return Res.json(StartEndpoints.success(u.transactions.size()));
        });
        b.on("GET", AppConstants.GET_PENDING_TRANSACTION_RATINGS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONArray data = new JSONArray();
            synchronized (u.transactions) {
                for (JSONObject t : u.transactions) {
                    if (t.has(RATING)) continue;
                    data.put(new JSONObject().put("id", t.optLong("id")).put("titleEn", t.optString("description"))
                            .put("descriptionEn", t.optString("reference")).put("createdDate", t.optLong("createdDate"))
                            .put("transactionType", t.optInt("transactionType")));
                }
            }
            return Res.enc(StartEndpoints.success(data));
        });
        b.on("POST", AppConstants.POST_PENDING_TRANSACTION_RATING, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = r.json();
            synchronized (u.transactions) {
                for (JSONObject t : u.transactions) {
                    if (t.optLong("id") == in.getLong("id")) {
                        t.put(RATING, in.getInt("rating"));
                        return Res.enc(StartEndpoints.success(String.valueOf(in.getLong("id"))));
                    }
                }
            }
            return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", "no transaction " + in.opt("id")));
        });
        b.on("GET", AppConstants.GET_USER_CARDS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            return Res.enc(StartEndpoints.success(cards(u.cards)));
        });
        b.on("GET", AppConstants.GET_USER_FOREIGN_CARDS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            return Res.enc(StartEndpoints.success(cards(u.foreignCards)));
        });
        b.on("GET", AppConstants.GET_UTIL_FEES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            return Res.json(StartEndpoints.success(array(b.utilFees)));
        });
        b.on("GET", AppConstants.GET_BILL_MAIN_CATEGORIES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            int type = r.query("type") == null ? 0 : Integer.parseInt(r.query("type").trim());
            List<JSONObject> categories = b.billCategories.getOrDefault(type, Collections.emptyList());
            return Res.enc(StartEndpoints.success(array(categories)));
        });
    }

    /** A balance as the job parses it: a numeric string, "0" for none. */
    private static String amount(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static JSONArray array(List<JSONObject> list) {
        synchronized (list) {
            return new JSONArray(list);
        }
    }

    /** Card list data {cardTokenPojo: [...]}: id encrypted, the numbers the jobs read with getInt. */
    private static JSONObject cards(List<JSONObject> stored) throws Exception {
        JSONArray out = new JSONArray();
        synchronized (stored) {
            for (JSONObject c : stored) {
                JSONObject card = new JSONObject(c.toString())
                        .put("id", BackendStub.encrypt(c.optString("id")))
                        .put("cardNumber", c.optString("cardNumber"))
                        .put("defaultStatus", c.optInt("defaultStatus"))
                        .put("cardType", c.optInt("cardType"))
                        .put("tokenType", c.optInt("tokenType"));
                out.put(card);
            }
        }
        return new JSONObject().put("cardTokenPojo", out);
    }
}
