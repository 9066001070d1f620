/*
 * Serializable trio of final strings; first is stored without a getter, second and third have
 * getters, and none can change after construction.
 */
package app.events;

import java.io.Serializable;

public class TextTriple implements Serializable {
    private final String first;
    private final String second;
    private final String third;
    public TextTriple(String first, String second, String third) {
        this.first=first;
        this.second=second;
        this.third=third;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }
}
