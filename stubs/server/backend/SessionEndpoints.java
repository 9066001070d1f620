/*
 * Stands in for the backend's sign-out endpoint (POST_SIGNOUT): it revokes the signed-in user's
 * access and refresh tokens in the stand-in's token stores, so neither is accepted afterwards.
 */
package backend;

import org.json.JSONObject;

import app.config.AppConstants;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class SessionEndpoints {

    private SessionEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("POST", AppConstants.POST_SIGNOUT, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            b.accessTokens.values().removeIf(owner -> owner == u);
            b.refreshTokens.values().removeIf(owner -> owner == u);
            u.accessToken = null;
            u.refreshToken = null;
            return Res.json(new JSONObject().put("status", AppConstants.SUCCESS).put("data", "user " + u.id + " signed out"));
        });
    }
}
