/*
 * Lists point options as radio-button rows, each showing an amount and an optional cashback line,
 * with the row at selectedIndex checked. The adapter never moves the check itself. A tap only
 * tells the PointsClickListener which summary and position were chosen, so the caller must call
 * setSelectedIndex and refresh the list to move the check.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.model.PointsSummary;

import java.util.ArrayList;

public class PointsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	@SuppressWarnings("unused")
	private static final String TAG = PointsAdapter.class.getSimpleName();

	private final Context context;
	private ArrayList<PointsSummary> points;

	private PointsClickListener listener;
	/**
	 * Position of the checked row. It starts at 0, so the first row is checked until this is
	 * changed.
	 */
	private int selectedIndex;

	public PointsAdapter(Context context , ArrayList<PointsSummary> points) {
		
		selectedIndex = 0;
		
		this.context = context;
		this.points = points;
	}

	@NonNull
	@Override
	public PointsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pp_points, parent, false);
		return new PointsViewHolder(view);
	}

	public void setPoints(ArrayList<PointsSummary> points) {

		this.points = points;
		
		notifyDataSetChanged();
	}

	public void setListener(PointsClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Requests no redraw, so the rows keep their old checked state until the adapter is notified
	 * of a change.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getItemCount() {
		return points.size();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder , int position) {

		PointsViewHolder viewHolder = (PointsViewHolder) holder;

		final PointsSummary summary = points.get(position);

		// The point amount is divided by 100 and formatted with no decimals, rounding half up. For
		// example, 123456 points shows as the lkr string, a space and "1235".
		viewHolder.getRadioButton().setText(context.getResources().getString(R.string.lkr) + " " + String.format("%.0f" , summary.getAmountInPoints() / 100d));
		// The cashback line appears only for a positive cashback, and its point count is inserted
		// as text into the pp_get_cashback format string. Zero or a negative value hides the line.
		if(summary.getCashbackInPoints() > 0) {
			viewHolder.getCashbackText().setVisibility(View.VISIBLE);
			viewHolder.getCashbackText().setText(String.format(context.getString(R.string.pp_get_cashback) , "" + summary.getCashbackInPoints()));
		} else {
			viewHolder.getCashbackText().setVisibility(View.GONE);
		}
		// Every bind sets the checked state explicitly, so a reused holder never keeps the check
		// from another row.
		viewHolder.getRadioButton().setChecked(selectedIndex == position);
		viewHolder.getRadioButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reports the row's summary and the position captured at bind time; the listener
				// must be set before any tap.
				listener.onPointsSelected(summary , position);
			}
		});
	}

	public interface PointsClickListener {

		void onPointsSelected(PointsSummary points , int position);

	}

	public class PointsViewHolder extends RecyclerView.ViewHolder {

		private final LinearLayout headerBackground;

		private final AppCompatRadioButton radioButton;

		private final CustomFontTextView cashbackText;

		public PointsViewHolder(View v) {
			super(v);

			headerBackground = v.findViewById(R.id.llHeaderBackground);

			radioButton = v.findViewById(R.id.title);

			cashbackText = v.findViewById(R.id.tvCashback);
		}

		public AppCompatRadioButton getRadioButton() {
			return radioButton;
		}

		public CustomFontTextView getCashbackText() {
			return cashbackText;
		}
	}
}
