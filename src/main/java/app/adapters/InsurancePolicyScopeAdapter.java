/*
 * Shows insurance policy terms as a list of titled rows, one per TermItem, and reports a tap on a
 * row's header to an optional listener. setScopes replaces the list and redraws it.
 * setClickListener may be called at any time, and taps made before a listener is set are ignored.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.InsurancePolicyDetailsActivity;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.List;

public class InsurancePolicyScopeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = InsurancePolicyScopeAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Held as passed in, not copied, so changes the caller makes to it show after the next redraw.
     */
    private List<InsurancePolicyDetailsActivity.TermItem> scopes;
    private OnScopeClickListener clickListener;

    public InsurancePolicyScopeAdapter(Context context, List<InsurancePolicyDetailsActivity.TermItem> scopes) {
        this.context = context;
        this.scopes = scopes;
    }

    @NonNull
    @Override
    public ScopeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_insurance_scope, parent, false);
        return new ScopeViewHolder(listItem);
    }

    public void setScopes(List<InsurancePolicyDetailsActivity.TermItem> scopes) {
        this.scopes = scopes;
        notifyDataSetChanged();
    }

    public void setClickListener(OnScopeClickListener clickListener) {
        this.clickListener = clickListener;
    }


    @Override
    public int getItemCount() {
        // The list passed in must not be null, because its size is read directly.
        return scopes.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ScopeViewHolder vh = (ScopeViewHolder) holder;
        InsurancePolicyDetailsActivity.TermItem scope = scopes.get(position);
        vh.titleView.setText(scope.getText());

        // A new listener is set on each bind, so a reused holder reports the term it shows now,
        // not the one it held before.
        vh.headerBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onScopeClick(scope);
                }
            }
        });
    }

    public class ScopeViewHolder extends RecyclerView.ViewHolder  {
        private final CustomFontTextView titleView;
        private final LinearLayout headerBackground;

        public ScopeViewHolder(@NonNull View itemView) {
            super(itemView);
            headerBackground = itemView.findViewById(R.id.llHeaderBackground);
            titleView = itemView.findViewById(R.id.title);
        }
    }

    public interface OnScopeClickListener {
        void onScopeClick(InsurancePolicyDetailsActivity.TermItem scope);
    }
}
