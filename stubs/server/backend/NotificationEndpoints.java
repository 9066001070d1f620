/*
 * Stands in for the backend's notification inbox endpoints: one page of the signed-in user's
 * stored notifications (GET_NOTIFICATIONS_API/{filter}?page=&search=; filter 0 = unread only, a
 * notification is unread while its recordStatus is 1) and marking one read
 * (POST_NOTIFICATION_MARK_AS_READ{id}: recordStatus 2), both on User.notifications.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.config.AppConstants;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class NotificationEndpoints {

    /** Notifications per page; the screen takes a shorter page as the last one. */
    static final int PAGE_SIZE = 10;

    private NotificationEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_NOTIFICATIONS_API + "/*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            boolean unreadOnly = "0".equals(r.path.substring(r.path.lastIndexOf('/') + 1).trim());
            int page = r.query("page") == null ? 0 : Integer.parseInt(r.query("page").trim());
            String search = r.query("search") == null ? "" : r.query("search").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> matching = new ArrayList<>();
            synchronized (u.notifications) {
                for (JSONObject n : u.notifications) {
                    if (unreadOnly && n.optInt("recordStatus", 1) != 1) continue;
                    if (!search.isEmpty() && !text(n).contains(search)) continue;
                    matching.add(n);
                }
            }
            JSONArray data = new JSONArray();
            for (int i = page * PAGE_SIZE; i < Math.min(matching.size(), (page + 1) * PAGE_SIZE); i++) {
                data.put(matching.get(i));
            }
            return Res.json(StartEndpoints.success(data));
        });
        b.on("POST", AppConstants.POST_NOTIFICATION_MARK_AS_READ + "*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            String id = r.path.substring(AppConstants.POST_NOTIFICATION_MARK_AS_READ.length()).trim();
            synchronized (u.notifications) {
                for (JSONObject n : u.notifications) {
                    if (n.optString("id").equals(id)) {
                        n.put("recordStatus", 2);
                        return Res.json(StartEndpoints.success(id));
                    }
                }
            }
            return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", "no notification " + id));
        });
    }

    /** The titles and messages in every language, lower case, for the search. */
    private static String text(JSONObject n) {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[] {"titleEn", "titleSi", "titleTa", "messageEn", "messageSi", "messageTa"}) {
            sb.append(n.optString(key)).append('\n');
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
