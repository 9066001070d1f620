/*
 * Serializable carrier for a string value, a list position and a tag code. toString prints these
 * and three further fields under the label AdapterOnItemClickListenerEvent.
 */
package app.model;

import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;

public class FavouriteSelection implements Serializable {



    private String object;
    private int position;
    private int view;
    private String amount;
    private int tag;
    /**
     * view, amount and adapter have no setters here, so toString shows their defaults: 0, null and
     * null.
     */
    private RecyclerView.Adapter adapter;

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTag(int button) {
        this.tag=button;
    }

    @Override
    public String toString() {
        return "AdapterOnItemClickListenerEvent{" +
                "adapter=" + adapter +
                ", object=" + object +
                ", position=" + position +
                ", view=" + view +
                ", amount='" + amount + '\'' +
                ", tag=" + tag +
                '}';
    }

    public int getTag() {
        return tag;
    }
}
