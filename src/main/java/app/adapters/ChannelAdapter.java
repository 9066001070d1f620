/*
 * Shows a list of FaqGroup records, each row with a title, a second line and a nested vertical
 * RecyclerView of the group's items. At bind time each UserDetails is copied into a
 * PersonalDetails that also carries the group's summary, code, icon and nameTa, and these rows go
 * to a new HospitalAdapter2. A selection in any nested list is passed straight to this adapter's
 * ItemClickListener. setChannels swaps the data, and the list is redrawn only when the caller
 * notifies the adapter.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import app.config.AppConstants;
import app.model.FaqGroup;
import app.model.PersonalDetails;
import app.model.UserDetails;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    private static final String TAG = ChannelAdapter.class.getSimpleName();
    /**
     * Starts empty, so getItemCount returns 0 until setChannels supplies data. A null stored by
     * setChannels also counts as empty.
     */
    private List<FaqGroup> channels;
    Context context;
    private HospitalAdapter2 hospitalAdapter;
    private ItemClickListener itemClickListener;
    private final SharedPreferences sharedPreferences = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

    public ChannelAdapter(Context context) {
        this.context = context;
        channels = new ArrayList<>();
    }


    @Override
    public void onBindViewHolder(final ChannelViewHolder holder, final int position) {
        try {
            // Any exception from here on is caught below and printed, for example a bad position
            // or a null item list. The row then keeps whatever it showed before.
            final FaqGroup channel = channels.get(position);

            String drName = channel.getSummary();
            holder.getNameText().setText(drName);
            holder.getSpecialtyText().setText(channel.getNameTa());

            ArrayList<PersonalDetails> personalInformationArrayList = new ArrayList<>();
            PersonalDetails personalInformation;
            // Mobile number goes to nicBackImage and first name to billImage. The account fields
            // take the group's values, so every entry in one group shares the same account name,
            // number, image and bank name.
            for (UserDetails hospitalDetail : channel.getItems()) {
                personalInformation = new PersonalDetails();
                personalInformation.setNicBackImage(hospitalDetail.getMobileNumber());
                personalInformation.setBillImage(hospitalDetail.getFirstName());
                personalInformation.setAccountName(channel.getSummary());
                personalInformation.setAccountNumber(channel.getCode());
                personalInformation.setProfileImage(channel.getIcon());
                personalInformation.setBankName(channel.getNameTa());
                personalInformation.setNic("");

                personalInformationArrayList.add(personalInformation);
            }
            // A fresh HospitalAdapter2 is attached to this holder's own list for every bind.
            HospitalAdapter2 hospitalAdapter = new HospitalAdapter2(context);
            holder.hospitalsList.setAdapter(hospitalAdapter);
            hospitalAdapter.addItems(personalInformationArrayList);
            hospitalAdapter.notifyDataSetChanged();
            // itemClickListener is read at tap time, so a listener set after binding still
            // receives the selection.
            hospitalAdapter.setListener(new HospitalAdapter2.HospitalSelectListener() {
                @Override
                public void onHospitalSelected(PersonalDetails hospitalDetail) {

                    itemClickListener.onItemClick(hospitalDetail);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channel_again_adapter_item, viewGroup, false);
        return new ChannelViewHolder(view);
    }

    /**
     * Only the List type is checked here. A non-FaqGroup element fails later in onBindViewHolder,
     * where the exception is caught. No notify call is made.
     */
    public void setChannels(Object instance) {
        channels = (List<FaqGroup>) instance;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(PersonalDetails hospitalDetail);
    }

    @Override
    public int getItemCount() {
        return channels != null ? channels.size() : 0;
    }


    /**
     * Non-static so its constructor can use the adapter's context and assign the adapter's
     * hospitalAdapter field.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private final TextView nameText, specialtyText;
        private final RecyclerView hospitalsList;

        public ChannelViewHolder(View view) {
            super(view);

            nameText = view.findViewById(R.id.nameTv);
            specialtyText = view.findViewById(R.id.specialtyTV);
            hospitalsList = view.findViewById(R.id.rvHospitalsList);

            // Sets the layout manager and an initial adapter once per holder. Each bind replaces
            // the adapter but keeps this vertical layout manager.
            hospitalAdapter = new HospitalAdapter2(context);
            hospitalsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            hospitalsList.setAdapter(hospitalAdapter);

        }

        @Override
        public void onClick(View v) {

        }

        TextView getNameText() {
            return this.nameText;
        }

        TextView getSpecialtyText() {
            return this.specialtyText;
        }

    }
}
