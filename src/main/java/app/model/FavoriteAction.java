/*
 * Serializable carrier for an arbitrary object, its list position, two int codes (view and tag),
 * an amount string and a RecyclerView adapter, each set separately. toString prints all of them
 * under the label AdapterOnItemClickListenerEvent.
 */
package app.model;

import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;

public class FavoriteAction implements Serializable {



    /**
     * This field is untyped, so a caller must cast what getObject returns to the type it stored.
     */
    private Object object;
    private int position;
    private int view;
    private String amount;
    private int tag;
    /**
     * Set through setAdapter but has no getter here; only toString reads it.
     */
    private RecyclerView.Adapter adapter;

    public String getAmount() {
        return amount;
    }

    public Object getObject() {
        return object;
    }

    public int getPosition() {
        return position;
    }

    public int getTag() {
        return tag;
    }

    public int getView() {
        return view;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setView(int view) {
        this.view = view;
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
}
