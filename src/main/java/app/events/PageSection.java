/*
 * Groups a list of EwaHistoryItem pages under a title.
 */
package app.events;

import java.util.ArrayList;
import app.data.EwaHistoryItem;

public class PageSection {
    String title;
    ArrayList<EwaHistoryItem> pages;
    /**
     * The passed list is stored directly, so changes the caller makes later appear through
     * getPages.
     */
    public PageSection(String title,ArrayList<EwaHistoryItem> ewaHistoryItems){
        this.title = title;
        this.pages = ewaHistoryItems;
    }

    public ArrayList<EwaHistoryItem> getPages() {
        return pages;
    }

    public String getTitle() {
        return title;
    }
}
