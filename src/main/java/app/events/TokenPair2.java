/*
 * Pairs a token with a source string, both set once and exposed by getters.
 */
package app.events;

public class TokenPair2 {
    private String token;
    private String source;
    public TokenPair2(String t, String s){
        token = t;
        source = s;
    }

    public String getSource() {
        return source;
    }

    public String getToken() {
        return token;
    }
}
