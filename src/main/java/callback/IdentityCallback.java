package callback;

import crypto.IdentityParser;

/**
 * Outcome of fetching or creating an identity. Callers that need the identity override
 * onSuccess(IdentityParser); the others override onSuccess().
 */
public interface IdentityCallback {

    default void onSuccess(IdentityParser identity) {
        onSuccess();
    }

    default void onSuccess() {
    }

    void onError(int code, String message);
}
