/*
 * Couples a word with a list of EwaHistoryItem entries. The list is kept by reference, so changes
 * made by the caller remain visible through getItems.
 */
package app.events;

import app.data.EwaHistoryItem;

import java.util.ArrayList;

public class WordList
{
    String word;
    ArrayList<EwaHistoryItem> items;

    public WordList(String word, ArrayList<EwaHistoryItem> items)
    {
        this.word = word;
        this.items = items;
    }

    public ArrayList<EwaHistoryItem> getItems() { return items; }

    public String getWord()
    {
        return word;
    }
}
