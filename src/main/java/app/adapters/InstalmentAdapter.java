/*
 * Shows a loan's instalments in a RecyclerView, one row per Installment. The list can also hold a
 * special row, with id -99, that shows the loan application summary from the HospitalListAdapter
 * passed to setLoanSummary. For ordinary rows, onBindViewHolder picks the status text, colour,
 * date line, icon and pay button from the record status and the overdue and active flags. For the
 * summary row it uses the loan status and the instalment count instead. setInstalments replaces
 * the list and refreshes the view, but setLoanSummary does not refresh, and it must be called
 * before a summary row binds because that row reads the summary without a null check.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.CryptoUtils;
import app.model.Installment;
import app.model.HospitalListAdapter;

import java.util.List;
import java.util.Locale;

public class InstalmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read directly by getItemCount and onBindViewHolder, so it must not be null.
     */
    private List<Installment> instalments;
    /**
     * Starts null. Only the summary row reads it.
     */
    private HospitalListAdapter loanSummary;
    private final Context context;
    private PayClickListener payListener;
    private static final String TAG = InstalmentAdapter.class.getSimpleName();

    /**
     * The list is used as given, so later changes to it show only after a notify call.
     */
    public InstalmentAdapter(Context context, List<Installment> instalments) {
        this.loanSummary = null;
        this.context = context;
        this.instalments = instalments;
    }

    @Override
    public InstalmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loan_summary_installement_details, parent, false);
        return new InstalmentViewHolder(itemView);
    }

    /**
     * Calls notifyDataSetChanged, so the caller does not need to refresh the view.
     */
    public void setInstalments(List<Installment> instalments) {
        this.instalments = instalments;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh rows that are already bound. Call setInstalments or notify the adapter
     * afterwards if a summary row is showing.
     */
    public void setLoanSummary(HospitalListAdapter loanSummary) {
        this.loanSummary = loanSummary;
    }

    /**
     * Needed before a pay button is tapped, since the click handler calls it without a null check.
     */
    public void setPayListener(PayClickListener listener) {
        this.payListener = listener;
    }

    @Override
    public int getItemCount() {
        // Throws if the list is null.
        return instalments.size();
    }


    /**
     * Stable ids are not enabled here, and the superclass returns RecyclerView.NO_ID.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Holders are recycled, so every view this method may change must be set again on each bind.
     * Otherwise a row keeps the text, colour or visibility of the row it last showed. The two
     * background resets and the check-mark hiding exist for that reason. For ordinary rows, any
     * text not set by a status branch keeps its previous content.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final InstalmentViewHolder instalmentViewHolder = (InstalmentViewHolder) holder;
        final Installment item = instalments.get(position);
        instalmentViewHolder.backgroundLayout.setBackground(null);
        instalmentViewHolder.statusIcon.setBackground(null);

        // An item id of -99 marks the row that shows the loan application status
        if (item.getId() != -99) {
            instalmentViewHolder.checkMark.setVisibility(View.GONE);
            Log.d(TAG, "Enable pay item.getRecordStatus(): " + item.getRecordStatus());
            Log.d(TAG, "Enable pay item.isOverdue(): " + item.isOverdue());
            Log.d(TAG, "Enable pay item.isActiveInstallment(): " + item.isActiveInstallment());
            // Pay is offered for overdue or currently active instalments. In the hidden case the
            // old click listener stays attached, but it cannot be reached while the button is
            // gone.
            if (item.isOverdue() || item.isActiveInstallment()) {
                Log.d(TAG, "Enable pay button");
                instalmentViewHolder.payButton.setVisibility(View.VISIBLE);
                instalmentViewHolder.payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        payListener.onPayClick(item);
                    }
                });
            } else {
                Log.d(TAG, "Disable pay button");

                instalmentViewHolder.payButton.setVisibility(View.GONE);
            }

            instalmentViewHolder.statusText.setVisibility(View.GONE);
            // Fills the label with the currency string and the formatted sum of principal and
            // interest. For example, principal 1000 and interest 50 pass 1050 to formatAmount.
            // Locale.ENGLISH keeps the formatting independent of the device locale.
            instalmentViewHolder.instalmentLabel.setText(String.format(Locale.ENGLISH, context.getString(R.string.instalment_for), context.getString(R.string.lkr) + " " + CryptoUtils.formatAmount(item.getPrincipal() + item.getInterest())));
            instalmentViewHolder.amountText.setVisibility(View.GONE);

            // Status 3: an overdue instalment reads over due in red. Otherwise it reads pending,
            // in red when not active and in yellow when active. The date line shows the due date.
            if (item.getRecordStatus() == 3) {
                if (item.isOverdue()) {
                    instalmentViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                    instalmentViewHolder.statusText.setText(context.getString(R.string.over_due));
                } else {
                    if (!item.isActiveInstallment()) {
                        instalmentViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                    } else {
                        instalmentViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
                    }

                    instalmentViewHolder.statusText.setText(context.getString(R.string.pending));
                }
                instalmentViewHolder.dateText.setText(context.getResources().getString(R.string.due_on) + " " + CryptoUtils.formatDate(item.getDueDate()));
            } else if (item.getRecordStatus() == 5) {
                if (item.isOverdue()) {
                    instalmentViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                    instalmentViewHolder.statusText.setText(context.getString(R.string.over_due));
                } else {
                    instalmentViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
                    instalmentViewHolder.statusText.setText(context.getString(R.string.pending));
                }

                instalmentViewHolder.dateText.setText(context.getResources().getString(R.string.due_on) + " " + CryptoUtils.formatDate(item.getDueDate()));
            }  else if (item.getRecordStatus() == 4) {
                instalmentViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                instalmentViewHolder.statusText.setText(context.getString(R.string.loan_rejected));
                instalmentViewHolder.dateText.setText(context.getResources().getString(R.string.due_on) + " " + CryptoUtils.formatDate(item.getDueDate()));
            }  else if (item.getRecordStatus() == 2) {
                if (item.isOverdue()) {
                    instalmentViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                    instalmentViewHolder.statusText.setText(context.getString(R.string.over_due));
                } else {
                    if (item.isActiveInstallment()) {
                        instalmentViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                    } else {
                        instalmentViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
                    }

                    instalmentViewHolder.statusText.setText(context.getString(R.string.pending));
                }
                instalmentViewHolder.dateText.setText("Waiting Approval");
            }  else if (item.getRecordStatus() == 1) {
                instalmentViewHolder.dateText.setText(context.getResources().getString(R.string.paid_on_instalment) + " " + CryptoUtils.formatDate(item.getPaymentDate()));
                instalmentViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorVerifiedGreen));
                instalmentViewHolder.statusText.setText(context.getString(R.string.loan_completed));
                instalmentViewHolder.checkMark.setVisibility(View.VISIBLE);
            } else if (item.getRecordStatus() == 6) {
                if (item.isOverdue())
                    instalmentViewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.red_circle));
                else
                    instalmentViewHolder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.partially_paid));
                instalmentViewHolder.dateText.setText(context.getResources().getString(R.string.due_on) + " " + CryptoUtils.formatDate(item.getDueDate()));
            }

            // Ordinary rows show the instalment and pay areas and hide the application summary.
            // This undoes the visibility a recycled summary row may have left behind.
            instalmentViewHolder.ongoingLayout.setVisibility(View.VISIBLE);
            instalmentViewHolder.pendingLayout.setVisibility(View.GONE);
            instalmentViewHolder.payLayout.setVisibility(View.VISIBLE);
            instalmentViewHolder.dateText.setVisibility(View.VISIBLE);
        } else {
            // The summary row reverses the ordinary row's visibility and hides the status text,
            // instalment count and check mark.
            instalmentViewHolder.ongoingLayout.setVisibility(View.GONE);
            instalmentViewHolder.pendingLayout.setVisibility(View.VISIBLE);
            instalmentViewHolder.payLayout.setVisibility(View.GONE);
            instalmentViewHolder.statusText.setVisibility(View.GONE);
            instalmentViewHolder.instalmentCount.setVisibility(View.GONE);
            instalmentViewHolder.checkMark.setVisibility(View.GONE);

            instalmentViewHolder.applicationStatus.setText(context.getString(R.string.application_status) + ":");
            // Counts above one use the plural string, and 0 or 1 use the singular. For example, 3
            // fills the plural pattern with "3". The count is turned into a string with + "", so
            // the format pattern receives text.
            if (loanSummary.getNoOfInstalments() > 1) {
                instalmentViewHolder.instalmentCount.setText(String.format(context.getString(R.string.instalments), loanSummary.getNoOfInstalments() + ""));
            } else {
                instalmentViewHolder.instalmentCount.setText(String.format(context.getString(R.string.instalment), loanSummary.getNoOfInstalments() + ""));
            }

            // The applied date is shown only when details are present. Otherwise dateText keeps
            // its earlier visibility and text. The applied date is cast to long before formatting.
            if (loanSummary.getDetails() != null) {
                instalmentViewHolder.dateText.setVisibility(View.VISIBLE);

                instalmentViewHolder.dateText.setText(context.getResources().getString(R.string.applied_on) + ": " +
                        CryptoUtils.formatDate((long) loanSummary.getAppliedDate()));
            }


            // Chooses the summary's status text and colour from the loan status. Statuses 3 and 6
            // share one message, as do 2 and 8, and any unlisted status shows pending in yellow.
            switch (loanSummary.getLoanStatus()) {
                case 1:
                    instalmentViewHolder.pendingStatus.setText(context.getString(R.string.loan_approved));
                    instalmentViewHolder.pendingStatus.setTextColor(context.getResources().getColor(R.color.colorVerifiedGreen));
                    break;
                case 7:
                    instalmentViewHolder.pendingStatus.setText(context.getString(R.string.loan_new_offer));
                    instalmentViewHolder.pendingStatus.setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
                    break;
                case 3:
                case 6:
                    instalmentViewHolder.pendingStatus.setText(context.getString(R.string.waiting_for_approval));
                    instalmentViewHolder.pendingStatus.setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
                    break;
                case 5:
                    instalmentViewHolder.pendingStatus.setText(context.getString(R.string.pending));
                    instalmentViewHolder.pendingStatus.setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
                    break;
                case 4:
                    instalmentViewHolder.pendingStatus.setText(context.getString(R.string.loan_completed));
                    instalmentViewHolder.pendingStatus.setTextColor(context.getResources().getColor(R.color.colorVerifiedGreen));
                    break;
                case 2:
                // INVISIBLE hides the applied date but keeps its space, so the row's layout does
                // not shift for rejected or cancelled loans.
                case 8:
                    instalmentViewHolder.pendingStatus.setText(context.getString(R.string.loan_rejected));
                    instalmentViewHolder.pendingStatus.setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                    instalmentViewHolder.dateText.setVisibility(View.INVISIBLE);
                    break;
                case 9:
                    instalmentViewHolder.pendingStatus.setText(context.getString(R.string.loan_cancelled));
                    instalmentViewHolder.pendingStatus.setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                    instalmentViewHolder.dateText.setVisibility(View.INVISIBLE);
                    break;
                default:
                    instalmentViewHolder.pendingStatus.setText(context.getString(R.string.pending));
                    instalmentViewHolder.pendingStatus.setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
                    break;
            }
        }
    }

    /**
     * Receives the Installment bound to the row whose pay button was tapped.
     */
    public interface PayClickListener {
        void onPayClick(Installment installment);
    }

    /**
     * Caches the row's views once per holder. Some fields are swapped between the instalment and
     * summary layouts depending on the row being bound.
     */
    public class InstalmentViewHolder extends RecyclerView.ViewHolder {
        private final CustomFontButton payButton;
        private final CustomFontTextView instalmentLabel, amountText, dateText, statusText;
        private final AppCompatImageView statusIcon;
        private LinearLayout backgroundLayout;
        private LinearLayout pendingLayout;
        private RelativeLayout ongoingLayout, payLayout;
        private AppCompatImageView checkMark;
        private CustomFontTextView applicationStatus, instalmentCount, pendingStatus;

        public InstalmentViewHolder(View itemView) {
            super(itemView);
            payButton = itemView.findViewById(R.id.btnPay);
            payLayout = (RelativeLayout) itemView.findViewById(R.id.rlPay);
            checkMark = itemView.findViewById(R.id.ivCheckMark);
            pendingStatus = (CustomFontTextView) itemView.findViewById(R.id.tvPendingInAppStatus);
            applicationStatus = itemView.findViewById(R.id.tvApplicationStatus);
            instalmentCount = (CustomFontTextView) itemView.findViewById(R.id.tvNumberOfInstalments);
            pendingLayout = itemView.findViewById(R.id.llPendingInApp);
            ongoingLayout = itemView.findViewById(R.id.rlOngoingInApp);
            instalmentLabel = itemView.findViewById(R.id.tvInstallment);
            amountText = (CustomFontTextView) itemView.findViewById(R.id.etAmount);
            dateText = (CustomFontTextView) itemView.findViewById(R.id.tvDate);
            statusIcon = itemView.findViewById(R.id.ivStatus);
            statusText = (CustomFontTextView) itemView.findViewById(R.id.tvStatus);
            backgroundLayout = itemView.findViewById(R.id.llBackgroundColor);
        }

    }
}
