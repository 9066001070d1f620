/*
 * Shows each TermItem's label as one item_tc text row. setTerms replaces the list and redraws all
 * rows. The list must be non-null, since getItemCount calls size() on it.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import app.model.TermItem;

public class TermsConditionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = TermsConditionAdapter.class.getSimpleName();
    private final Context context;
    private int selectedIndex = 0;
    private ArrayList<TermItem> terms;

    public TermsConditionAdapter(Context context, ArrayList<TermItem> terms) {
        this.context = context;
        this.terms = terms;
    }

    @NonNull
    @Override
    public TermViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tc, parent, false);
        return new TermViewHolder(v);
    }


    public void setTerms(ArrayList<TermItem> terms) {
        this.terms = terms;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return terms.size();
    }

    @Override
    public long getItemId(int position) {
        // The base adapter returns RecyclerView.NO_ID because stable ids are not enabled.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TermViewHolder t_cHolder = (TermViewHolder) holder;
        TermItem term = terms.get(position);
        // Only the label is bound; no other TermItem field is shown.
        t_cHolder.textView.setText(term.getLabel());

    }

    public class TermViewHolder extends RecyclerView.ViewHolder {
        private final CustomFontTextView textView;

        public TermViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.tvText);

        }

    }
}
