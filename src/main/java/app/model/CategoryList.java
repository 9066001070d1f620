/*
 * Holds one page of ItemInfo entries and a separate list of selected entries, with the page index
 * and page size set by the caller.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategoryList implements Serializable {

    public ArrayList<ItemInfo> getItems() {
        return items;
    }

    /**
     * Returns the same list as getItems, typed as List. Because items has no initializer, both
     * return null until setItems is called.
     */
    public List<ItemInfo> getItemList() {
        return this.items;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    private ArrayList<ItemInfo> items;

    public ArrayList<ItemInfo> getSelectedItems() {
        return selectedItems;
    }

    public List<ItemInfo> getSelectedItemList() {
        return this.selectedItems;
    }

    /**
     * Unlike items, this starts as an empty list, so getSelectedItems returns a non-null list
     * unless setSelectedItems is given null.
     */
    private ArrayList<ItemInfo> selectedItems = new ArrayList<>();
    private int pageIndex;
    private int pageSize;

    public void setItems(ArrayList<ItemInfo> items) {
        this.items = items;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setSelectedItems(ArrayList<ItemInfo> selectedItems) {
        this.selectedItems = selectedItems;
    }

}
