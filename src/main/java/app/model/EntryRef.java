/*
 * Serializable pairing of one FaqCategory with a list of FaqItem objects. fromJson builds both
 * from the faqCategory object and the contentList array of a JSON object.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryRef implements Serializable {



    public ArrayList<FaqItem> getContents() {
        return contents;
    }

    public FaqCategory getFaqCategory() {
        return faqCategory;
    }

    private FaqCategory faqCategory;
    /**
     * Starts empty and is never null. fromJson appends without clearing, so parsing twice into one
     * instance repeats the items.
     */
    private ArrayList<FaqItem> contents=new ArrayList<FaqItem>();

    public EntryRef fromJson(JSONObject json) {
        try {
            if (json.has("faqCategory") && !json.isNull("faqCategory")) {
                faqCategory = new FaqCategory().parse(json.getJSONObject("faqCategory"));
            }

            if (json.has("contentList") && !json.isNull("contentList")) {
                JSONArray array = json.getJSONArray("contentList");
                for(int i=0; i<array.length();i++) {
                    contents.add(new FaqItem().fromJson(array.getJSONObject(i)));
                }
            }
        } catch (Exception e) {

        }

        return this;
    }
}
