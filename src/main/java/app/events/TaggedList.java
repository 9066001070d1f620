/*
 * Serializable bundle of a tag, a list of TierRate items and a list of DisplayItem lines. The
 * constructor overwrites the field initializers, so a null argument leaves a null field despite
 * the defaults.
 */
package app.events;

import app.model.DisplayItem;
import app.model.TierRate;

import java.io.Serializable;
import java.util.ArrayList;

public class TaggedList implements Serializable
{
    private String tag = "";
    private ArrayList<TierRate> items = new ArrayList<>();

    public TaggedList(String tag, ArrayList<TierRate> items, ArrayList<DisplayItem> lines)
    {
        this.tag = tag;
        this.items = items;
        this.lines = lines;
    }

    private ArrayList<DisplayItem> lines;

    public ArrayList<TierRate> getItems()
    {
        return items;
    }

    public ArrayList<DisplayItem> getLines()
    {
        return lines;
    }

    public String getTag()
    {
        return tag;
    }
}
