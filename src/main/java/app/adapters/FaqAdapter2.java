/*
 * Shows FAQ questions as tappable rows and reports the tapped FaqItem to a FaqClickListener.
 * setFaqs replaces the list and redraws it. Each bind chooses which question text to show from a
 * language code read from SharedPreferences.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.model.FaqItem;

import java.util.List;

public class FaqAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	@SuppressWarnings("unused")
	private static final String TAG = FaqAdapter2.class.getSimpleName();

	private final Context context;
	private List<FaqItem> faqs;

	private FaqClickListener listener;
	
	public FaqAdapter2(Context context , List<FaqItem> faqs , int selectedLanguage) {
		this.context = context;
		this.faqs = faqs;
	}

	@NonNull
	@Override
	public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq_question, parent, false);
		return new FaqViewHolder(view);
	}

	public void setFaqs(List<FaqItem> faqs) {
		
		this.faqs = faqs;
		
		notifyDataSetChanged();
	}

	public void setListener(FaqClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return faqs.size();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder , int i) {

		final FaqItem faqItem = faqs.get(i);

		FaqViewHolder viewHolder = (FaqViewHolder) holder;

		// Preferences are read again on every bind, so a language change saved elsewhere appears
		// the next time rows are redrawn, with no need to rebuild the adapter.
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
		
		// Question text follows the language code saved in preferences
		int selectLanguage = sharedPreferences.getInt("SELECTED_LANGUAGE" , 15);

		// Code 16 selects getQuestionSi, code 17 selects getQuestionTa, and any other value
		// selects getQuestionEn. With nothing saved, the default 15 falls through to the
		// getQuestionEn text.
		if(selectLanguage == 16) {
			viewHolder.questionText.setText(faqItem.getQuestion().getQuestionSi());
		} else if (selectLanguage == 17) {
			viewHolder.questionText.setText(faqItem.getQuestion().getQuestionTa());
		} else {
			viewHolder.questionText.setText(faqItem.getQuestion().getQuestionEn());
		}
		
		// A tap anywhere on the row background hands this row's FaqItem to the listener, which
		// must be set first.
		viewHolder.background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onQuestionClick(faqItem);
			}
		});
	}

	public interface FaqClickListener {

		void onQuestionClick(FaqItem faq);

	}

	public class FaqViewHolder extends RecyclerView.ViewHolder {
		
		LinearLayout background;
		CustomFontTextView questionText;

		public FaqViewHolder(View v) {
			super(v);

			questionText = v.findViewById(R.id.tvQuestion);

			background = v.findViewById(R.id.llBackground);
		}
	}
}
