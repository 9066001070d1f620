/*
 * Lists shipping addresses as item_marketplace_consumer_shipping_address rows, each showing the
 * name and full address text. A radio button marks the address whose id matches the one given to
 * setSelectedAddress. Tapping a row passes that address to ShippingAddressClickListener, which
 * must be set first. setAddresses refreshes every row, while setSelectedAddress does not notify
 * the RecyclerView.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.cart.Address;

import java.util.ArrayList;
import java.util.List;

public class ShippingAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final int addressType;
    private final String authToken;
    /**
     * The constructor overwrites this empty list with the caller's list, so the initializer never
     * stays in use.
     */
    private List<Address> addresses = new ArrayList<>();
    private ShippingAddressClickListener listener;
    private Address selectedAddress;
    private static final String TAG = ShippingAddressAdapter.class.getSimpleName();

    public ShippingAddressAdapter(Context context, List<Address> addresses, int addressType, String authToken) {
        this.context = context;
        this.addresses = addresses;

        this.addressType = addressType;
        this.authToken = authToken;
    }

    @Override
    public ShippingAddressViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_marketplace_consumer_shipping_address, viewGroup, false);
        return new ShippingAddressViewHolder(v);
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
        notifyDataSetChanged();
    }

    public void setListener(ShippingAddressClickListener listener) {
        this.listener = listener;
    }

    /**
     * No refresh is triggered, so the radio marks change only when rows are next bound.
     */
    public void setSelectedAddress(Address selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Non-recyclable holders are never reused for another position, so each bound row keeps
        // its own radio state and click target.
        holder.setIsRecyclable(false);
        ShippingAddressViewHolder myViewHolder = (ShippingAddressViewHolder) holder;
        final Address address = addresses.get(position);


        // Addresses are matched by id, not by object, so a separate Address instance with the same
        // id still counts as selected.
        if (selectedAddress != null && selectedAddress.getId() == address.getId()) {
            myViewHolder.radioButton.setChecked(true);
        } else {
            myViewHolder.radioButton.setChecked(false);
        }

        myViewHolder.nameText.setText(address.getName());
        myViewHolder.descriptionText.setText(address.getAddress());

        // The listener is read when the row is tapped, not when the row is bound.
        myViewHolder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddressClicked(address);
            }
        });
    }


    @Override
    public int getItemCount() {
        // There is no null check, so neither the constructor nor setAddresses may pass a null
        // list.
        return addresses.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public interface ShippingAddressClickListener {
        void onAddressClicked(Address item);
    }

    public class ShippingAddressViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView nameText;
        CustomFontTextView descriptionText;
        AppCompatRadioButton radioButton;

        RelativeLayout backgroundLayout;


        public ShippingAddressViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.tvName);
            descriptionText = v.findViewById(R.id.tvDescription);
            radioButton = v.findViewById(R.id.rbSelection);

            backgroundLayout = v.findViewById(R.id.rlBackground);
        }

    }
}
