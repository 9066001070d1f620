/*
 * Lists beneficiaries as account cards whose look depends on the record status. A status equal to
 * SENT, ignoring case, shows normal colours and either an add button or an added-as-favourite
 * marker. Any other status shows all three texts in red with a redo button. Both buttons report
 * the beneficiary and its bind position to the single AccountActionListener. setFavourites
 * replaces the list and redraws it at once.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.model.Bank;
import app.model.Beneficiary;

import java.util.ArrayList;

public class FavouriteAccountAdapter extends RecyclerView.Adapter<FavouriteAccountAdapter.AccountViewHolder> {

    private static final String TAG = FavouriteAccountAdapter.class.getSimpleName();
    Context context;
    /**
     * Null until setFavourites is called; getItemCount treats null as an empty list.
     */
    private ArrayList<Beneficiary> favourites;
    private AccountActionListener listener;
    public double amount = 0;
    public int count = 0;
    public String text = "";
    public Bank detail = null;
    protected SharedPreferences sharedPreferences;

    public FavouriteAccountAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_foreign_transfer_add_favourite, viewGroup, false);
        return new AccountViewHolder(view);
    }

    /**
     * The argument must be an ArrayList, or the cast throws. Passing null empties the list,
     * because getItemCount returns 0 for null.
     */
    public void setFavourites(Object instance) {
        favourites = (ArrayList<Beneficiary>) instance;
        notifyDataSetChanged();
    }

    public void setListener(AccountActionListener listener) {
        this.listener = listener;
    }

    public interface AccountActionListener {
        void onFavouriteAction(Beneficiary favourite, int position);
    }

    /**
     * Each branch sets the visibility of the add button, redo button and added marker, because a
     * recycled holder may still show its previous beneficiary's state.
     */
    @Override
    public void onBindViewHolder(final AccountViewHolder holder, final int position) {


        sharedPreferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // getRecordStatus must be non-null for the equalsIgnoreCase call below. Because the match
        // ignores case, sent and Sent also take the first branch.
        final Beneficiary beneficiary = favourites.get(position);

        holder.getNumberText().setText(beneficiary.getBeneficiaryAccountNumber());
        holder.getNameText().setText(beneficiary.getBeneficiaryAccountName());
        holder.getBankText().setText("("+beneficiary.getBeneficiaryBankName()+")");


        if(beneficiary.getRecordStatus().equalsIgnoreCase("SENT")){

            holder.getMainLayout().setBackground(context.getDrawable(R.drawable.background_fmt_white_background));

            holder.getNumberText().setTextColor(context.getResources().getColor(R.color.colorPrimaryTextPurple));
            holder.getBankText().setTextColor(context.getResources().getColor(R.color.colorPrimaryTextPurple));
            holder.getNameText().setTextColor(context.getResources().getColor(R.color.colorPrimaryTextDarkGray));

            holder.getEditLayout().setVisibility(View.VISIBLE);
            holder.getRedoButton().setVisibility(View.GONE);
            // Example: a SENT beneficiary with isFavourite false shows the add button. The same
            // record with isFavourite true hides that button and shows the added marker, so no add
            // action is offered.
            if (!beneficiary.isFavourite()) {
                holder.getAddButton().setVisibility(View.VISIBLE);
                holder.getAddedLayout().setVisibility(View.GONE);

                holder.getAddButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at tap time, so setListener must have been called
                        // before the user taps.
                        listener.onFavouriteAction(beneficiary, position);
                    }
                });

            } else {
                holder.getAddButton().setVisibility(View.GONE);
                holder.getAddedLayout().setVisibility(View.VISIBLE);
            }

        }else{
            holder.getRedoButton().setVisibility(View.VISIBLE);
            holder.getAddButton().setVisibility(View.GONE);
            holder.getAddedLayout().setVisibility(View.GONE);
            holder.getRedoButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFavouriteAction(beneficiary, position);
                }
            });

            holder.getMainLayout().setBackground(context.getDrawable(R.drawable.background_fmt_white_background));

            holder.getNumberText().setTextColor(context.getResources().getColor(R.color.colorUnverifiedRed));
            holder.getBankText().setTextColor(context.getResources().getColor(R.color.colorUnverifiedRed));
            holder.getNameText().setTextColor(context.getResources().getColor(R.color.colorUnverifiedRed));

            holder.getEditLayout().setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return favourites != null ? favourites.size() : 0;
    }

    /**
     * Holds the card's views, looked up once when the row layout is inflated so binding does no
     * findViewById calls.
     */
    public class AccountViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout addedLayout, mainLayout;
        private final CustomFontTextView statusText;
        private final RelativeLayout editLayout;
        private final CustomFontButton addButton, redoButton;
        private final CustomFontTextView nameText, numberText, bankText;

        public AccountViewHolder(View view) {
            super(view);

            addButton = view.findViewById(R.id.btnAdd);
            addedLayout = view.findViewById(R.id.llAddedAsFavourite);
            statusText = view.findViewById(R.id.tvStatus);
            mainLayout = view.findViewById(R.id.main_ll);
            editLayout = view.findViewById(R.id.llEdit);
            redoButton = view.findViewById(R.id.btnRedo);

            nameText = view.findViewById(R.id.tvAccountName);
            numberText = view.findViewById(R.id.tvAccountNumber);
            bankText = view.findViewById(R.id.tvBankName);

        }

        CustomFontButton getAddButton() {
            return this.addButton;
        }
        CustomFontButton getRedoButton() {
            return this.redoButton;
        }

        LinearLayout getAddedLayout() {
            return this.addedLayout;
        }

        RelativeLayout getEditLayout() {
            return this.editLayout;
        }

        LinearLayout getMainLayout() {
            return this.mainLayout;
        }

        CustomFontTextView getNameText() {
            return this.nameText;
        }

        CustomFontTextView getNumberText() {
            return this.numberText;
        }

        CustomFontTextView getBankText() {
            return this.bankText;
        }


    }
}
