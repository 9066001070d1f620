package models;

import java.io.Serializable;

/**
 * A tap on a row of a favourites or cards list: the row's type, the id of the view tapped and
 * the row's data (a favourite's JSONObject or a card's CardDetails).
 */
public class Bill implements Serializable {
    private int type;
    private int viewId;
    private Object data;

    public Bill(int type, int viewId, Object data) {
        this.type = type;
        this.viewId = viewId;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public int getViewId() {
        return viewId;
    }

    public Object getData() {
        return data;
    }
}
