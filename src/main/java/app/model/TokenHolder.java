/*
 * Wraps a single token string that the constructor receives and getToken returns unchanged; there
 * is no setter.
 */
package app.model;

import java.io.Serializable;

public class TokenHolder implements Serializable {
    private static final String TAG = TokenHolder.class.getSimpleName();

    private String token;

    public TokenHolder(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
