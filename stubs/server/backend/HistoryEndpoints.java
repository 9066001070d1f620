/*
 * Stands in for the backend's transaction history endpoints: the history categories
 * (GET_HISTORY_CATEGORIES) and one page of the user's transactions of a category's type, narrowed
 * by the account number searched for (GET_HISTORY_FOR_CATEGORY_TYPE), read from the stored state.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class HistoryEndpoints {

    /** Records per page of GET_HISTORY_FOR_CATEGORY_TYPE; the screen takes a shorter page as the last. */
    static final int PAGE_SIZE = 10;

    private HistoryEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_HISTORY_CATEGORIES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            JSONArray data;
            synchronized (b.historyCategories) {
                data = new JSONArray(b.historyCategories);
            }
            return Res.enc(StartEndpoints.success(data));
        });
        b.on("GET", AppConstants.GET_HISTORY_FOR_CATEGORY_TYPE, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            int page = number(r.query("page_no")), type = number(r.query("type"));
            String search = r.query("accountNumber");
            search = search == null || search.equals("null") ? "" : search.trim();
            JSONArray data = new JSONArray();
            int matched = 0;
            synchronized (u.transactions) {
                for (JSONObject t : u.transactions) {
                    if (type != 0 && t.optInt("transactionType") != type) continue;
                    if (!t.optString("mobileOrAccountNumber").contains(search)) continue;
                    if (matched++ / PAGE_SIZE == page) data.put(t);
                }
            }
            return Res.json(StartEndpoints.success(data));
        });
    }

    private static int number(String value) {
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }
}
