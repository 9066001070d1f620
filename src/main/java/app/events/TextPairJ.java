/*
 * Holds serializable title and body strings, passed to the constructor and read back through
 * getters.
 */
package app.events;

import java.io.Serializable;

public class TextPairJ implements Serializable {
    private String title;
    private String body;
    public TextPairJ(String title, String body) {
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
