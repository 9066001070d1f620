/*
 * Serializable entry with a title, url, level, kind and a long timestamp, all fixed at
 * construction.
 */
package app.events;

import java.io.Serializable;

public class DetailedEntry implements Serializable {
    private String title;
    private String url;
    private int level;
    private String kind;
    private long timestamp;
    /**
     * Parameter order is title, url, level, kind, timestamp; the timestamp is kept as a raw long
     * with no unit conversion.
     */
    public DetailedEntry(String t,String u,int l,String k,long s){
        title = t;
        url = u;
        level = l;
        kind = k;
        timestamp = s;
    }

    public String getKind() {
        return kind;
    }

    public String getUrl() {
        return url;
    }

    public int getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
