/*
 * Builds the long-press menu for one payment card row: a single item labelled with the remove
 * string, whose handler passes this listener's adapter and bound position to requestDelete.
 */
package app.adapters;

import android.view.ContextMenu;
import android.view.View;

import com.zenvinix.mobile.R;

class PaymentMethodContextMenuListener implements View.OnCreateContextMenuListener {
    final PaymentMethodAdapter5 adapter;
    final int position;

    PaymentMethodContextMenuListener(PaymentMethodAdapter5 adapter, int i) {
        this.adapter = adapter;
        this.position = i;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        contextMenu.add(this.adapter.context.getString(R.string.remove)).setOnMenuItemClickListener(new PaymentMethodMenuItemListener(this));
    }
}
