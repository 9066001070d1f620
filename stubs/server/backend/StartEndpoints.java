/*
 * Stands in for the backend's start-path endpoints: app settings, OAuth token (password and
 * refresh_token grants), registration and verification, profile, reload fees, exception log and
 * push token. Replies are built from the request and the stand-in's stored state.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.config.AppConstants;
import backend.BackendStub.Req;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class StartEndpoints {

    private StartEndpoints() {
    }

    public static void register(BackendStub b) {
        Map<String, Object> s = b.settings;
        s.putIfAbsent("should_update_app", false);
        s.putIfAbsent("allowed_telcos", "070,071,072,074,075,076,077,078");
        s.putIfAbsent(AppConstants.VERIFICATION_CODE_LENGTH, 4);
        s.putIfAbsent("default_security_option", "1");
        s.putIfAbsent("timeout", 300000);
        s.putIfAbsent("timeout_enabled", "false");
        s.putIfAbsent("add_card_contact_number", "94112345678");
        s.putIfAbsent("contact_us_email", "help@support.example");
        s.putIfAbsent(AppConstants.ADD_ACCOUNTS_ENABLED, "true");
        for (String telco : new String[]{"dialog", "mobitel", "airtel", "hutch"}) {
            s.putIfAbsent("prepaid_package_payment_card_fee_" + telco, 25);
            s.putIfAbsent("prepaid_package_payment_jp_fee_" + telco, 10);
        }

        b.on("GET", AppConstants.SETTINGS_API, r -> settings(b, r));
        b.on("POST", AppConstants.OAUTH_TOKEN_API, r -> token(b, r));
        b.on("POST", AppConstants.REGISTER_USER_API, r -> registerUser(b, r));
        b.on("POST", AppConstants.VERIFY_USER_API, r -> verifyUser(b, r));
        b.on("GET", AppConstants.PROFILE_API, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            String device = r.query("device_uuid");
            if (device != null && !device.isEmpty()) u.deviceUuid = device;
            return Res.enc(success(profile(u).put("ewaCompanyId", b.ewa.companyId(u.mobile))));
        });
        b.on("GET", AppConstants.GET_RELOAD_FEES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            return Res.enc(success(fees(b)));
        });
        b.on("POST", AppConstants.POST_EXCEPTION_LOG, r -> {
            JSONObject log = r.json();
            b.exceptionLogs.add(log);
            return Res.json(new JSONObject().put("status", AppConstants.SUCCESS).put("data", b.exceptionLogs.size()));
        });
        b.on("POST", AppConstants.PUSH_TOKEN_API, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject in = r.json();
            u.pushToken = BackendStub.plain(in.optString("pushToken", u.pushToken));
            String device = BackendStub.plain(in.optString("deviceUuid", ""));
            if (device != null && !device.isEmpty()) u.deviceUuid = device;
            return Res.enc(success(profile(u).put("ewaCompanyId", b.ewa.companyId(u.mobile))));
        });
    }

    static JSONObject success(Object data) throws Exception {
        return new JSONObject().put("status", AppConstants.SUCCESS).put("data", data);
    }

    /** SETTINGS_API: {status, data: [{key, values}]}; app_version first, as the job expects. */
    static Res settings(BackendStub b, Req r) throws Exception {
        String mobile = r.query("mobile_number"), device = r.query("device_id");
        Object minVersion = b.settings.containsKey("app_version") ? b.settings.get("app_version")
                : r.query("appVersion") == null ? 0 : Integer.parseInt(r.query("appVersion").trim());
        JSONArray data = new JSONArray()
                .put(entry("app_version", minVersion))
                .put(entry("blocked", b.blocked.contains(mobile) || b.blocked.contains(device)));
        List<Map.Entry<String, Object>> rest;
        synchronized (b.settings) {
            rest = new ArrayList<>(b.settings.entrySet());
        }
        for (Map.Entry<String, Object> e : rest) {
            if (!e.getKey().equals("app_version")) data.put(entry(e.getKey(), e.getValue()));
        }
        return Res.json(success(data));
    }

    private static JSONObject entry(String key, Object values) throws Exception {
        return new JSONObject().put("key", key).put("values", values);
    }

    /** GET_RELOAD_FEES data: the prepaid fee settings under the job's camel-case names. */
    static JSONObject fees(BackendStub b) throws Exception {
        JSONObject data = new JSONObject();
        List<Map.Entry<String, Object>> all;
        synchronized (b.settings) {
            all = new ArrayList<>(b.settings.entrySet());
        }
        for (Map.Entry<String, Object> e : all) {
            if (!e.getKey().startsWith("prepaid_package_payment_") || !e.getKey().contains("fee")) continue;
            StringBuilder name = new StringBuilder();
            for (String w : e.getKey().split("_")) {
                name.append(name.length() == 0 ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1));
            }
            data.put(name.toString(), Integer.parseInt(String.valueOf(e.getValue()).trim()));
        }
        return data;
    }

    /** The user as PROFILE_API and PUSH_TOKEN_API return it; phoneNumber and id encrypted. */
    public static JSONObject profile(User u) throws Exception {
        JSONObject p = new JSONObject()
                .put("phoneNumber", BackendStub.encrypt(u.mobile))
                .put("id", BackendStub.encrypt(String.valueOf(u.id)))
                .put("name", u.name)
                .put("email", u.email)
                .put("emailVerifed", u.email != null && !u.email.isEmpty())
                .put("userEnteredPassword", u.password != null)
                .put("securityOption", u.securityOption)
                .put("imageUrl", "")
                .put("role", "PM_USER")
                .put("countryCode", u.countryCode)
                .put("language", u.language)
                .put("paymentOptions", new JSONArray());
        for (java.util.Iterator<String> it = u.extra.keys(); it.hasNext(); ) {
            String k = it.next();
            p.put(k, u.extra.get(k));
        }
        JSONArray cards = new JSONArray();
        synchronized (u.cards) {
            for (JSONObject card : u.cards) {
                cards.put(new JSONObject(card.toString()).put("id", BackendStub.encrypt(card.optString("id"))));
            }
        }
        p.put("cardTokenPojo", cards);
        JSONArray options = p.optJSONArray("paymentOptions");
        p.put("hasPaymentMethods", options != null && options.length() > 0);
        return p;
    }

    /** OAUTH_TOKEN_API, form body: grant_type password (OTP or PIN screen) or refresh_token; one grant at a time, so a code is used once. */
    static synchronized Res token(BackendStub b, Req r) throws Exception {
        Map<String, String> f = r.form();
        String grant = f.get("grant_type");
        User u = null;
        if ("refresh_token".equals(grant)) {
            u = b.refreshTokens.get(String.valueOf(f.get("refresh_token")));
            if (u == null) return BackendStub.invalidToken(false);
        } else if ("password".equals(grant)) {
            u = b.users.get(String.valueOf(BackendStub.plain(f.get("u"))));
            // The password screen sends the account password as p and the verified code as otp.
            boolean byPassword = "password".equals(f.get("screen"));
            String code = BackendStub.plain(f.get(byPassword ? "otp" : "p"));
            boolean ok = u != null && u.otp != null && u.otp.equals(code);
            if (ok && byPassword) {
                ok = String.valueOf(u.key).equals(f.get("key")) && u.password != null && u.password.equals(BackendStub.plain(f.get("p")));
            }
            if (!ok) {
                return Res.json(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Bad credentials"));
            }
            u.otp = null;
        }
        if (u == null) return Res.json(400, new JSONObject().put("error", "unsupported_grant_type"));
        String device = BackendStub.plain(f.get("device_id"));
        if (device != null && !device.isEmpty()) u.deviceUuid = device;
        return Res.json(b.issueTokens(u));
    }

    /** REGISTER_USER_API, JSON body with encrypted fields; data {key, userState}. */
    static Res registerUser(BackendStub b, Req r) throws Exception {
        JSONObject in = r.json();
        String mobile = BackendStub.plain(in.optString("mobileNumber"));
        String device = BackendStub.plain(in.optString("deviceUuid"));
        String country = in.optString("countryCode", "+94");
        String pattern = "+94".equals(country) ? "^0[0-9]{9}$" : "^[0-9]{6,15}$";
        if (mobile == null || !mobile.matches(pattern)) {
            return Res.json(new JSONObject().put("status", "invalid_mobile_number_format"));
        }
        if (b.blocked.contains(mobile) || b.blocked.contains(device)) {
            return Res.json(new JSONObject().put("status", AppConstants.MOBILE_NUMBER_OR_DEVICE_ID_BLACKLISTED));
        }
        User existing = b.users.get(mobile);
        String status = existing == null || existing.deviceUuid.isEmpty() || existing.deviceUuid.equals(device)
                ? AppConstants.SUCCESS : AppConstants.RETURNING_USER_NEW_DEVICE;
        User u = existing;
        if (u == null) {
            u = b.addUser(mobile);
            u.verified = false;
            u.introducedBy = inviter(b, in, BackendStub.plain(in.optString("introducedByMobileNumber", "")));
        }
        u.countryCode = country;
        u.language = in.optString("language", u.language);
        u.pushToken = BackendStub.plain(in.optString("pushToken", u.pushToken));
        if (device != null && !device.isEmpty() && u.deviceUuid.isEmpty()) u.deviceUuid = device;
        u.otp = b.newOtp();
        u.key = UUID.randomUUID().toString();
        JSONObject data = new JSONObject().put("key", u.key)
                .put("userState", u.verified ? AppConstants.RETURNING_USER : "new_user");
        return Res.json(new JSONObject().put("status", status).put("data", data));
    }

    /** The number of the user whose personal invite code the job sent as referrerCode, else otherwise. */
    private static String inviter(BackendStub b, JSONObject in, String otherwise) {
        String code = in.optString("referrerCode", "");
        for (User other : b.users.values()) {
            if (!code.isEmpty() && code.equalsIgnoreCase(other.extra.optString("personalizedCode"))) return other.mobile;
        }
        return otherwise;
    }

    /**
     * VERIFY_USER_API, JSON body (or one encrypted JSON string): mobileNumber and
     * verificationCode encrypted or plain, key = the secret from registration. Status
     * user_created, invited_user_created, returning_user or invalid_pin.
     */
    static Res verifyUser(BackendStub b, Req r) throws Exception {
        JSONObject in = r.json();
        User u = b.users.get(String.valueOf(BackendStub.plain(in.optString("mobileNumber"))));
        if (u == null) return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", "unknown mobile number"));
        String code = BackendStub.plain(in.optString("verificationCode"));
        String key = in.optString("key", "");
        if (u.otp == null || !u.otp.equals(code) || (!key.isEmpty() && !key.equals(u.key))) {
            return Res.json(new JSONObject().put("status", AppConstants.INVALID_PIN));
        }
        if (!u.verified && (u.introducedBy == null || u.introducedBy.isEmpty())) u.introducedBy = inviter(b, in, u.introducedBy);
        String status = u.verified ? AppConstants.RETURNING_USER
                : u.introducedBy != null && !u.introducedBy.isEmpty() ? AppConstants.INVITED_USER_CREATED : AppConstants.USER_CREATED;
        u.verified = true;
        String email = in.optString("email", "");
        if (!email.isEmpty()) u.email = email;
        JSONObject data = new JSONObject()
                .put("hasPaymentMethods", profile(u).getBoolean("hasPaymentMethods"))
                .put("hasRecentActivities", u.lastLoginDate > 0);
        return Res.json(new JSONObject().put("status", status).put("data", data));
    }
}
