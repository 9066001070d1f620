/*
 * Stands in for the backend's account endpoints: the terms (GET_TAndC), FAQ search (GET_FAQ), the language choice
 * (UPDATE_LANGUAGE_API), the account password's e-mail check, forgot/reset and change
 * (GET_USER_EMAIL_STATUS, GET_REQUEST_FORGOT_PASSWORD, POST_RESET_FORGOT_PASSWORD,
 * POST_CHANGE_PASSWORD), the profile's occupations (GET_USER_JOBS, POST_DELETE_PROFILE_JOB) and the ones that may be
 * added (GET_JOBS, BackendStub.profileJobTypes; POST_ADD_JOB, its images those uploaded to PharmacyEndpoints.images).
 * Replies are built from the request and the stored users and FAQs.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class AccountEndpoints {

    private static final AtomicInteger PROFILE_JOB_IDS = new AtomicInteger(700);

    private AccountEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_TAndC, r -> {
            synchronized (b.terms) {
                return Res.json(StartEndpoints.success(new JSONArray(b.terms)));
            }
        });
        b.on("GET", AppConstants.GET_FAQ, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            String search = r.query("search") == null ? "" : r.query("search").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> all;
            synchronized (b.faqCategories) {
                all = new ArrayList<>(b.faqCategories);
            }
            JSONArray data = new JSONArray();
            for (JSONObject category : all) {
                if (search.isEmpty() || category.optJSONObject("faqCategory").toString().toLowerCase(Locale.ROOT).contains(search)) {
                    data.put(category);
                    continue;
                }
                JSONArray matched = new JSONArray();
                JSONArray contents = category.optJSONArray("contentList");
                for (int i = 0; contents != null && i < contents.length(); i++) {
                    if (contents.getJSONObject(i).toString().toLowerCase(Locale.ROOT).contains(search)) matched.put(contents.get(i));
                }
                if (matched.length() > 0) {
                    data.put(new JSONObject(category.toString()).put("contentList", matched));
                }
            }
            return Res.json(StartEndpoints.success(data));
        });
        b.on("PUT", AppConstants.UPDATE_LANGUAGE_API, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            String language = r.json().optString("language", "");
            if (!language.matches("EN|SI|TA")) {
                return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", "unknown language " + language));
            }
            u.language = language;
            return Res.json(StartEndpoints.success(language));
        });
        b.on("GET", AppConstants.GET_USER_EMAIL_STATUS, r -> {
            User u = b.users.get(String.valueOf(BackendStub.plain(r.query("mobileNumber"))));
            if (u == null || u.email == null || u.email.isEmpty()) {
                return Res.json(new JSONObject().put("status", "email_not_found"));
            }
            return Res.json(StartEndpoints.success(u.email));
        });
        b.on("GET", AppConstants.GET_REQUEST_FORGOT_PASSWORD, r -> {
            User u = b.users.get(String.valueOf(BackendStub.plain(r.query("mobileNumber"))));
            if (u == null || u.password == null || u.email == null || u.email.isEmpty()) {
                return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", "no account password or e-mail"));
            }
            u.tempPassword = b.newOtp();
            return Res.json(StartEndpoints.success("temporary password sent to " + u.email));
        });
        b.on("POST", AppConstants.POST_RESET_FORGOT_PASSWORD, r -> {
            JSONObject in = r.json();
            User u = b.users.get(String.valueOf(BackendStub.plain(in.optString("mobileNumber"))));
            String temp = BackendStub.plain(in.optString("tempPassword"));
            String next = BackendStub.plain(in.optString("newPassword"));
            if (u == null || u.tempPassword == null || !u.tempPassword.equals(temp)) {
                return Res.json(StartEndpoints.success("invalid_temp_password"));
            }
            return Res.json(StartEndpoints.success(setPassword(u, next)));
        });
        b.on("POST", AppConstants.POST_CHANGE_PASSWORD, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject in = r.json();
            if (u.password == null || !u.password.equals(BackendStub.plain(in.optString("currentPassword")))) {
                return Res.json(StartEndpoints.success("invalid_current_password"));
            }
            return Res.json(StartEndpoints.success(setPassword(u, BackendStub.plain(in.optString("newPassword")))));
        });
        b.on("GET", AppConstants.GET_USER_JOBS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            synchronized (u.profileJobs) {
                return Res.enc(StartEndpoints.success(new JSONArray(u.profileJobs)));
            }
        });
        b.on("POST", AppConstants.POST_DELETE_PROFILE_JOB, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            int id = r.json().optInt("id", -1);
            if (!u.profileJobs.removeIf(job -> job.optInt("id") == id)) {
                return Res.enc(new JSONObject().put("status", AppConstants.ERROR).put("data", "no job " + id));
            }
            return Res.enc(StartEndpoints.success(id));
        });
        b.on("GET", AppConstants.GET_JOBS, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            synchronized (b.profileJobTypes) {
                return Res.enc(StartEndpoints.success(new JSONArray(b.profileJobTypes)));
            }
        });
        b.on("POST", AppConstants.POST_ADD_JOB, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject in = r.json();
            JSONObject type = null;
            synchronized (b.profileJobTypes) {
                for (JSONObject t : b.profileJobTypes) if (t.optInt("id") == in.optInt("profileJobId", -1)) type = t;
            }
            if (type == null) return addJobError("Unknown job");
            if (type.optBoolean("nicImageVerificationRequired") && !b.pharmacy.images.containsKey(in.optString("nicImageName"))
                    || type.optBoolean("imageVerificationRequired") && !b.pharmacy.images.containsKey(in.optString("imageName"))) {
                return addJobError("Please upload the image again");
            }
            synchronized (u.profileJobs) {
                for (JSONObject job : u.profileJobs) {
                    if (job.getJSONObject("profileJob").optInt("id") == type.getInt("id")) return addJobError("This job is already on your profile");
                }
                boolean checked = type.optBoolean("nicRequired") || type.optBoolean("imageVerificationRequired");
                u.profileJobs.add(new JSONObject().put("id", PROFILE_JOB_IDS.incrementAndGet()).put("recordStatus", checked ? 1 : 2)
                        .put("profileJob", new JSONObject().put("id", type.getInt("id")).put("name", type.optString("name")))
                        .put("nic", in.optString("nic")).put("nicImageName", in.optString("nicImageName"))
                        .put("imageName", in.optString("imageName")).put("address", in.optString("address"))
                        .put("additionalDataField", in.optString("additionalDataField")));
            }
            return Res.json(StartEndpoints.success(type.optString("name")));
        });
    }

    private static Res addJobError(String message) throws Exception {
        return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", message));
    }

    /** Stores a new four-digit password that differs from the current one; the reply's data. */
    private static String setPassword(User u, String next) {
        if (next == null || !next.matches("[0-9]{4}") || next.equals(u.password)) return AppConstants.INVALID_PASSWORD;
        u.password = next;
        u.tempPassword = null;
        return AppConstants.SUCCESS;
    }
}
