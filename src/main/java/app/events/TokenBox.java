/*
 * Holds one token string with no getter or other methods.
 */
package app.events;

public class TokenBox {
    private String token;
    public TokenBox(String t){
        token = t;
    }
}
