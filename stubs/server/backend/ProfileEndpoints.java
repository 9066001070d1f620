/*
 * Stands in for the backend's profile update endpoints: the display name (PROFILE_NAME_API) and
 * the account password, email and security option (POST_SET_PASSWORD_AND_EMAIL), stored on the
 * signed-in User, the lowering of the security option behind the account password
 * (POST_LEVEL_DOWN_SECURITY_OPTION) and the profile picture (UPDATE_PROFILE_IMAGE_API, kept with the
 * uploaded images in PharmacyEndpoints.images, its name in the profile's imageUrl); PROFILE_API in
 * StartEndpoints returns them.
 */
package backend;

import org.json.JSONObject;

import app.config.AppConstants;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class ProfileEndpoints {

    private ProfileEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("PUT", AppConstants.PROFILE_NAME_API, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject in = r.json();
            String name = in.optString("display_name", "").trim();
            if (name.isEmpty()) return Res.json(new JSONObject().put("status", AppConstants.ERROR));
            u.name = name;
            String language = in.optString("language", "");
            if (!language.isEmpty()) u.language = language;
            return Res.json(StartEndpoints.success(name));
        });
        b.on("PUT", AppConstants.POST_SET_PASSWORD_AND_EMAIL, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject in = r.json();
            String password = BackendStub.plain(in.optString("userEnteredPassword", ""));
            String email = in.optString("email", "");
            int option = Integer.parseInt(in.optString("securityOption", "-1").trim());
            if (!email.isEmpty() && !"null".equals(email) && !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
                return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", "invalid email"));
            }
            if (password != null && !password.isEmpty()) u.password = password;
            if (!email.isEmpty() && !"null".equals(email)) u.email = email;
            if (option >= 0) u.securityOption = option;
            return Res.json(StartEndpoints.success(StartEndpoints.profile(u)));
        });
        b.on("POST", AppConstants.POST_LEVEL_DOWN_SECURITY_OPTION, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            String password = BackendStub.plain(r.json().optString("userEnteredPassword", ""));
            if (u.password == null || !u.password.equals(password)) {
                return Res.json(StartEndpoints.success(AppConstants.INVALID_PASSWORD));
            }
            u.securityOption = 0;
            return Res.json(StartEndpoints.success(AppConstants.SUCCESS));
        });
        b.on("PUT", AppConstants.UPDATE_PROFILE_IMAGE_API, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            Object image = r.multipart().get("user_image");
            if (!(image instanceof byte[]) || ((byte[]) image).length == 0) {
                return Res.json(new JSONObject().put("status", AppConstants.FAILED).put("data", "no image"));
            }
            String name = "profile-" + u.id + "-" + System.nanoTime() + ".jpg";
            b.pharmacy.images.put(name, (byte[]) image);
            u.extra.put("imageUrl", name);
            return Res.json(StartEndpoints.success(name));
        });
    }
}
