/*
 * Holds a list of entry keys with a count and an ordered flag. The constructor copies the given
 * list, so later changes to the caller's list do not reach it, but getItems returns that internal
 * copy itself. Equality and hashing use the items and the flag but not the count. matches compares
 * only the items, so a list marked ordered still matches the same keys passed as a plain list.
 */
package entries;

import java.util.ArrayList;
import java.util.List;

final class EntryList {

    private final List<EntryKey> items;
    private final int count;
    private final boolean ordered;

    EntryList(List<EntryKey> items, int count, boolean ordered) {
        this.items = new ArrayList<>(items);
        this.count = count;
        this.ordered = ordered;
    }

    List<EntryKey> getItems() {
        return items;
    }

    int getCount() {
        return count;
    }

    boolean matches(List<EntryKey> list) {
        return items.equals(list);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntryList)) return false;
        EntryList other = (EntryList) o;
        if (!items.equals(other.getItems())) return false;
        if (ordered != other.ordered) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return items.hashCode() ^ Boolean.valueOf(ordered).hashCode();
    }

    @Override
    public String toString() {
        return "{ " + items + " }";
    }

}
