/*
 * Serializable class holding title and body strings, with no accessors.
 */
package app.events;

import java.io.Serializable;

public class TextPairK implements Serializable {
    private String title;
    private String body;
    public TextPairK(String title, String body) {
        this.title=title;
        this.body=body;
    }
}
