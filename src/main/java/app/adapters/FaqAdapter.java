/*
 * Lists FAQ entries as tappable rows that show their category title. On each bind the title is
 * chosen by the language id read from shared preferences, and a tap on the row background hands
 * that entry to the registered listener. The list is given at construction and can be swapped with
 * replaceItems, which also redraws.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import app.model.EntryRef;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.List;

public class FaqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = FaqAdapter.class.getSimpleName();



    private final Context context;
    /**
     * Stored by reference, so later changes to the caller's list change the rows shown.
     */
    private List<EntryRef> page;
    private OnFaqSelectedListener listener;



    /**
     * The language id argument is not kept; the language is read from preferences at bind time
     * instead.
     */
    public FaqAdapter(Context context, List<EntryRef> page, int languageId) {
        this.context = context;
        this.page = page;
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq_question, parent, false);
        return new FaqViewHolder(view);
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void replaceItems(List<EntryRef> page) {
        this.page = page;
        notifyDataSetChanged();
    }

    public void setListener(OnFaqSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return page.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final EntryRef item = page.get(position);
        FaqViewHolder _holder = (FaqViewHolder) holder;
        // Reading the preferences on each bind lets a changed language show on the next redraw;
        // when none is stored, 15 selects the default title.
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // 16 and 17 select the localized titles, anything else the default one
        int langId = prefs.getInt("SELECTED_LANGUAGE", 15);
        if (langId == 16) {
            _holder.questionText.setText(item.getFaqCategory().getTitleSi());
        } else if (langId == 17) {
            _holder.questionText.setText(item.getFaqCategory().getTitleTa());
        } else {
            _holder.questionText.setText(item.getFaqCategory().getTitleEn());
        }



        // The listener is called without a check, so it must be set before the user can tap a row.
        _holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFaqSelected(item);
            }
        });

    }

    /**
     * Receives the whole entry of the tapped row.
     */
    public interface OnFaqSelectedListener {
        void onFaqSelected(EntryRef response);
    }

    public class FaqViewHolder extends RecyclerView.ViewHolder {
        CustomFontTextView questionText;
        LinearLayout background;

        public FaqViewHolder(View itemView) {
            super(itemView);

            background = itemView.findViewById(R.id.llBackground);
            questionText = itemView.findViewById(R.id.tvQuestion);

        }
    }
}
