/*
 * Lists credit options as radio buttons and checks the one whose code matches selectedCredit.
 * setCredits replaces the rows, and setSelectedCredit picks which one is checked on the next bind.
 * A tap on any button is reported to CreditSelectListener rather than changing the selection here.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.model.TaggedValue;

import java.util.List;

public class CreditDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = CreditDetailAdapter.class.getSimpleName();
	private final Context context;
	private List<TaggedValue> credits;
	private TaggedValue selectedCredit = null;
	

	public CreditDetailAdapter(Context context, List<TaggedValue> credits) {
		this.context = context;
		this.credits = credits;
	}
	
	private CreditSelectListener listener;

	@Override
	public CreditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_in_app_credit_detail, parent,
						false);
		return new CreditViewHolder(view);
	}

	public void setCredits(List<TaggedValue> credits) {
		this.credits = credits;
		notifyDataSetChanged();
	}
	
	public void setListener(CreditSelectListener listener) {
		this.listener = listener;
	}
	/**
	 * Does not refresh the list, so call setCredits or notify the adapter to redraw the checked
	 * state.
	 */
	public void setSelectedCredit(TaggedValue credit) {
		this.selectedCredit = credit;
	}
	public interface CreditSelectListener {
		void onSelected(TaggedValue credit);
	}

	@Override
	public int getItemCount() {
		return credits.size();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final CreditViewHolder cvh = (CreditViewHolder) holder;
		
		final TaggedValue credit = credits.get(position);
		
		cvh.radioButton.setText(credit.getLabel());
		cvh.radioButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setListener must have been called before any tap, because the listener is used
				// without a null check.
				listener.onSelected(credit);
				
			}
		});
		// The check is reset on every bind, so a recycled button never keeps an old check.
		// selectedCredit must be set before the first bind, because it is read without a null
		// check.
		cvh.radioButton.setChecked(credit.getCode() == selectedCredit.getCode());
	}

	public class CreditViewHolder extends RecyclerView.ViewHolder {
		private final CustomFontTextView scoreView;
		private final AppCompatRadioButton radioButton;
		private final LinearLayout header;
		
		

		public CreditViewHolder(View itemView) {
			super(itemView);
			header = itemView.findViewById(R.id.llHeaderBackground);
			radioButton = itemView.findViewById(com.facebook.applinks.R.id.title);
			scoreView = itemView.findViewById(R.id.tvCreditScore);
			
		}

	}

}
