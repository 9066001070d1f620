/*
 * Serializable pair of title and body strings, set once by the constructor and read through
 * getTitle and getBody.
 */
package app.events;

import java.io.Serializable;

public class TextPairA implements Serializable {
    private String title;
    private String body;
    public TextPairA(String title, String body) {
        this.title=title;
        this.body=body;
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }
}
