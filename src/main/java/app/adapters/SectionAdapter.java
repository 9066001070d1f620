package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;

import java.util.ArrayList;

import app.cart.CountrySection;
import app.config.AppConstants;

/**
 * Lists marketplace subcategories (CountrySection), each row its name in the language chosen in
 * shared preferences (16 Sinhala, 17 Tamil, else English).
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final String TAG = SectionAdapter.class.getSimpleName();

  private ArrayList<CountrySection> items = new ArrayList<>();

  /** Keeps the caller's list without notifying the adapter. */
  public void setItems(ArrayList<CountrySection> items) {
    this.items = items;
  }

  /** Adds a later page after the items held, without notifying the adapter. */
  public void addItems(ArrayList<CountrySection> items) {
    this.items.addAll(items);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false)) {
    };
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    CountrySection item = items.get(position);
    int langId = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).getInt("SELECTED_LANGUAGE", 15);
    ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(langId == 16 ? item.getNameSi() : langId == 17 ? item.getNameTa() : item.getNameEn());
  }

  @Override
  public int getItemCount() {
    return items.size();
  }
}
