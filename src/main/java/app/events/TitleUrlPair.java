/*
 * Holds a title and a url string, set once by the constructor and read via getters.
 */
package app.events;

public class TitleUrlPair {
    private String title;
    private String url;
    public TitleUrlPair(String t, String u){
        title = t;
        url = u;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
