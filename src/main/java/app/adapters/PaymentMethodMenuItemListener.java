/*
 * Handles the remove item in a card's context menu by asking the adapter to delete the card at the
 * stored position; returning true marks the click as consumed.
 */
package app.adapters;

import android.view.MenuItem;

class PaymentMethodMenuItemListener implements MenuItem.OnMenuItemClickListener {
    final PaymentMethodContextMenuListener menuListener;

    PaymentMethodMenuItemListener(PaymentMethodContextMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        this.menuListener.adapter.requestDelete(this.menuListener.position);

        return true;
    }
}
