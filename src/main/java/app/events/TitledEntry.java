/*
 * Holds a name plus an optional title, extra string and JSONArray.
 */
package app.events;

import org.json.JSONArray;

public class TitledEntry {
    private  String name;
    private String title;
    private JSONArray array;
    private String extra;
    /**
     * With this constructor the title, array and extra stay null, so getTitle returns null.
     */
    public TitledEntry(String s){
        name = s;
    }

    public TitledEntry(String s, String t, String e, JSONArray a){
        name = s;
        title = t;
        array = a;
        extra = e;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }
}
