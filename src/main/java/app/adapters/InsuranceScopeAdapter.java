/*
 * Shows insurance scope entries as rows with a title and an amount. Both come from one token
 * string per entry, split on a marker. The list is set at construction and can be grown with
 * addScopes, which redraws. A tap on the row header passes that entry to the click listener if one
 * is set.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.model.TokenHolder;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.List;

public class InsuranceScopeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = InsuranceScopeAdapter.class.getSimpleName();

    private final Context context;
    /**
     * Held by reference, so addScopes grows the caller's list as well.
     */
    private List<TokenHolder> page;
    private OnScopeClickListener clickListener;

    public InsuranceScopeAdapter(Context context, List<TokenHolder> page) {
        this.context = context;
        this.page = page;
    }

    /**
     * Appends the new entries to the held list and redraws all rows.
     */
    public void addScopes(List<TokenHolder> pagesToAdd) {
        page.addAll(pagesToAdd);
        notifyDataSetChanged();
    }

    @Override
    public ScopeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_insurance_scope, parent, false);
        return new ScopeViewHolder(view);
    }

    public void setClickListener(OnScopeClickListener clickListener) {
        this.clickListener = clickListener;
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
        ScopeViewHolder imageHolder = (ScopeViewHolder) holder;
        TokenHolder token = page.get(position);
        // The title and the amount are separated by a "<break>" marker
        String[] tokens = token.getToken().split("<break>");

        // Java's split drops trailing empty parts. For example "Fire<break>500" gives title "Fire"
        // and amount "500", while "Fire<break>" gives only "Fire". A token made of the marker
        // alone gives no parts, which leaves the row's texts untouched.
        if (tokens.length >= 1) {
            imageHolder.title.setText(tokens[0]);
            // With no amount part, the amount text is cleared so a recycled row shows none.
            if (tokens.length >= 2) {
                imageHolder.amount.setText(tokens[1]);
            } else {
                imageHolder.amount.setText("");
            }
        }

        // Taps are ignored while no listener is set, so binding before setClickListener is
        // harmless.
        imageHolder.headerBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onScopeSelected(token);
                }
            }
        });
    }

    public interface OnScopeClickListener {
        void onScopeSelected(TokenHolder page);
    }

    public class ScopeViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout headerBackground;
        private final CustomFontTextView title;
        private final CustomFontTextView amount;

        public ScopeViewHolder(View view) {
            super(view);
            headerBackground = view.findViewById(R.id.llHeaderBackground);
            title = view.findViewById(R.id.title);
            amount = view.findViewById(R.id.tvAmount);

        }
    }
}
