/*
 * Serializable pair of a name and a list of ResponseMessage items; the list is stored as passed in
 * and returned by getItems.
 */
package app.events;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.ResponseMessage;

public class DetailList implements Serializable {
    private String name;
    private ArrayList<ResponseMessage> items;
    public DetailList(String name, ArrayList<ResponseMessage> items) {
        this.name= name;
        this.items=items;
    }

    public ArrayList<ResponseMessage> getItems() {
        return items;
    }

}
