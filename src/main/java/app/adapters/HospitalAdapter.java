/*
 * Lists hospitals, each held as a UserDetails, showing its last-name field as the hospital name
 * with a book button. addHospitals appends to the internal list without redrawing. A tap on a
 * row's book button passes that row's UserDetails to HospitalSelectListener.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import app.config.AppConstants;
import app.model.UserDetails;

public class HospitalAdapter extends RecyclerView.Adapter<HospitalAdapter.HospitalViewHolder> {

  private static final String TAG = HospitalAdapter.class.getSimpleName();

  Context context;

  private HospitalSelectListener listener;
  private ArrayList<UserDetails> hospitals;
  private final SharedPreferences prefs;

  public HospitalAdapter(Context context) {
    this.context = context;
    prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    hospitals = new ArrayList<>();
  }

  @Override
  public void onBindViewHolder(HospitalViewHolder holder, int position) {
    try {
      // Holders are kept out of the recycled pool, so every row gets its own views.
      holder.setIsRecyclable(false);
      final UserDetails user = hospitals.get(position);
      // The hospital's name is taken from the last-name field of UserDetails.
      String name = user.getLastName();
      holder.nameText.setText(name);

      holder.bookButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Requires setListener before any tap, or this throws NullPointerException.
          listener.onHospitalSelected(user);
        }
      });

    } catch (Exception e) {
      // Any failure while binding is only printed, and the row keeps whatever its views already
      // showed.
      e.printStackTrace();
    }
  }

  @Override
  public HospitalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_adapter_hospital_item, parent, false);
    return new HospitalViewHolder(view);
  }

  /**
   * Appends one at a time without notifying the adapter. A null list throws inside the try, is
   * printed, and nothing is added.
   */
  public void addHospitals(ArrayList<UserDetails> hospitals) {
    try {
      for (int i = 0; i < hospitals.size(); i++) {
        this.hospitals.add(hospitals.get(i));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setListener(HospitalSelectListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return hospitals != null ? hospitals.size() : 0;
  }

  public class HospitalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final CustomFontButton bookButton;
    private final CustomFontTextView nameText;

    public HospitalViewHolder(View abstractView) {
      super(abstractView);

      bookButton = abstractView.findViewById(R.id.bookNow);
      nameText= abstractView.findViewById(R.id.tvHospitalName);

    }

    @Override
    public void onClick(View v) {


    }
  }

  public interface HospitalSelectListener {

    void onHospitalSelected(UserDetails user);
  }
}
