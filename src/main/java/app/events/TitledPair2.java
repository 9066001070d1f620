/*
 * Serializable title and body pair; the constructor takes the title first, even though body is
 * declared first.
 */
package app.events;

import java.io.Serializable;

public class TitledPair2 implements Serializable {

    private String body;
    private String title;

    public TitledPair2(String title, String body) {

        this.body = body;
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public String getTitle(){
        return this.title;
    }
}
