package app.events;

import java.io.Serializable;
import java.util.ArrayList;

import app.banner.Banner;

/**
 * Serializable text plus a Banner list; the constructor overwrites both field defaults, so passing
 * null leaves that field null.
 */
public class TextList implements Serializable {
        private String text="";
        private ArrayList<Banner> items=new ArrayList<>();
        public TextList(String text, ArrayList<Banner> items) {
            this.text = text;
            this.items = items;
        }
        public ArrayList<Banner> getItems() {
            return items;
        }
}
