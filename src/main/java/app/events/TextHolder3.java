/*
 * Serializable pair of title and body strings set in the constructor; only the title has a getter.
 */
package app.events;

import java.io.Serializable;

public class TextHolder3 implements Serializable {
    private String title;
    private String body;

    public TextHolder3(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }
}
