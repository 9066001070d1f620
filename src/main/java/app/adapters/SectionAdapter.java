package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.cart.CountrySection;

/**
 * Every method here throws on call, so attaching this adapter to a RecyclerView fails as soon as
 * the view asks for the item count.
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final String TAG = "b2";

  public void setItems(ArrayList<CountrySection> items) {
    throw null;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    throw null;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    throw null;
  }

  @Override
  public int getItemCount() {
    throw null;
  }
}
