package listeners;

import models.Bill;

/**
 * Taps on a saved favourite or card row: the row itself, and the row's action button (remove,
 * or set as default for cards).
 */
public interface CardItemListener {

    void onItemClicked(Bill bill);

    void onItemActionSelected(Bill bill);
}
