/*
 * Shows a loan's instalments as rows. Each row has its total amount, an optional late-fee line, a
 * status text and colour, a date line and, for the active instalment, a pay button. Binding first
 * resets the parts every row shares, then picks the status display by recordStatus values 1 to 6.
 * Only status 6 shows the slips section. Pay and view-slips taps go to the InstallmentListener
 * with the bound Installment, and the listener is called without a null check, so setListener
 * comes first. setInstallments replaces the whole list and redraws.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.zenvinix.mobile.custom.NoCopyPaseEditText;

import app.config.CryptoUtils;
import app.model.Installment;

import java.util.List;

public class InstallmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = InstallmentsAdapter.class.getSimpleName();

    /**
     * Pay and view-slips callbacks, each given the Installment of the tapped row.
     */
    public interface InstallmentListener {
        void onPayClick(Installment installment);
        void onViewSlipsClick(Installment installment);
    }

    private InstallmentListener listener;
    private final Context context;

    /**
     * Replaced as a whole by setInstallments; positions index straight into it.
     */
    private List<Installment> installments;

    public InstallmentsAdapter(Context context, List<Installment> installments) {

        this.context = context;
        this.installments = installments;
    }

    @NonNull
    @Override
    public InstallmentsAdapter.InstallmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loan_installement_details, parent, false);
        return new InstallmentsAdapter.InstallmentViewHolder(view);
    }

    public void setInstallments(List<Installment> installments) {
        this.installments = installments;

        notifyDataSetChanged();
    }

    public void setListener(InstallmentListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return installments.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {

        final InstallmentsAdapter.InstallmentViewHolder viewHolder = (InstallmentsAdapter.InstallmentViewHolder) holder;

        final Installment installment = installments.get(pos);


        Drawable background = null;

        // Even positions, counting from 0, get the light blue drawable and odd ones a null
        // background. The null is set explicitly because holders are reused, so an odd row could
        // otherwise keep the blue of an earlier even row.
        if(pos%2==0){
            background = context.getDrawable(R.drawable.background_inapp_summary_light_blue);
            viewHolder.getBackgroundColorLayout().setBackground(background);
        }else{
            background = null;
            viewHolder.getBackgroundColorLayout().setBackground(background);
        }

        viewHolder.getInstallmentView().setText(context.getResources().getString(R.string.instalment_instalment) + " " + installment.getMonth());
        // The amount shown is the instalment plus delayed interest to two decimals: 1000.0 + 25.5
        // gives "1025.50". String.format uses the default locale, so the decimal separator can be
        // a comma.
        viewHolder.getAmountField().setText(String.format("%.2f", (installment.getMonthlyInstallment()+installment.getDelayedInterest())));
        // Hidden for every row here and shown again only in the status 6 branch.
        viewHolder.getSlipsContainer().setVisibility(View.GONE);


        // recordStatus picks a branch below; a value outside 1 to 6 matches none, so the status
        // and date views keep what the holder last showed.
        int status = installment.getRecordStatus();

        // The pay button gets a fresh listener on each bind and is hidden for inactive rows;
        // status 1 hides it again below even when the row is active.
        if(installment.isActiveInstallment()){
            viewHolder.getPayInstallmentLayout().setVisibility(View.VISIBLE);
            viewHolder.getPayInstallmentButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPayClick(installment);
                }
            });
        }else{
            viewHolder.getPayInstallmentLayout().setVisibility(View.GONE);
        }

        if(installment.getDelayedInterest()>0){
            viewHolder.getInterestLayout().setVisibility(View.VISIBLE);


            // The service-fee text is joined into the format pattern itself, so 25.5 becomes
            // "25.50 | " followed by that text.
            viewHolder.getInterestField().setText(String.format("%.2f | " + context.getResources().getString(R.string.service_fee_normal), installment.getDelayedInterest()));

        }else{
            viewHolder.getInterestLayout().setVisibility(View.GONE);
        }



        // Status colour and text are set in each branch; status 6 clears the text so a reused
        // holder does not keep another row's status.
        if(status==3){

            // Status 3: overdue comes first; otherwise an instalment that is not active reads as
            // ongoing and the active one as pending, all with the due date.
            if(installment.isOverdue()){
                viewHolder.getStatusView().setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                viewHolder.getStatusView().setText(context.getString(R.string.over_due));
                viewHolder.getDateView().setText(context.getResources().getString(R.string.due_on) + CryptoUtils.formatDate(installment.getDueDate()));
            }else{

                if(!installment.isActiveInstallment()){
                    viewHolder.getStatusView().setTextColor(context.getResources().getColor(R.color.colorPrimaryTextDarkGray));
                    viewHolder.getStatusView().setText(context.getString(R.string.loan_ongoing));
                    viewHolder.getDateView().setText(context.getResources().getString(R.string.due_on) + CryptoUtils.formatDate(installment.getDueDate()));
                }else{
                    viewHolder.getStatusView().setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
                    viewHolder.getStatusView().setText(context.getString(R.string.pending));
                    viewHolder.getDateView().setText(context.getResources().getString(R.string.due_on) + CryptoUtils.formatDate(installment.getDueDate()));
                }
            }

        }else if(status==2){
            // Status 2 checks active the other way round from status 3: active reads as ongoing
            // and not active as pending. The date line shows a fixed "Waiting Approval" instead of
            // a due date.
            if(installment.isOverdue()){
                viewHolder.getStatusView().setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                viewHolder.getStatusView().setText(context.getString(R.string.over_due));
            }else if(installment.isActiveInstallment()){
                viewHolder.getStatusView().setTextColor(context.getResources().getColor(R.color.colorPrimaryTextDarkGray));
                viewHolder.getStatusView().setText(context.getString(R.string.loan_ongoing));
            }else{
                viewHolder.getStatusView().setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
                viewHolder.getStatusView().setText(context.getString(R.string.pending));
            }

            viewHolder.getDateView().setText("Waiting Approval");

        }else if(status==6){

            viewHolder.getStatusView().setText("");

            // The status icon is set only in this branch: a red circle when overdue, the partially
            // paid drawable otherwise.
            if(installment.isOverdue()){
                viewHolder.getStatusIcon().setBackground(context.getResources().getDrawable(R.drawable.red_circle));
            }else{
                viewHolder.getStatusIcon().setBackground(context.getResources().getDrawable(R.drawable.partially_paid));
            }

            // The amount left is the instalment minus the paid amount, before delayed interest:
            // 1000.0 - 400.0 gives "600.00 | " plus the pending text, and the partially paid line
            // shows "400.00".
            viewHolder.getAmountLeftField().setText(String.format("%.2f", installment.getMonthlyInstallment()-installment.getPaidAmount()) + " | " + context.getResources().getString(R.string.pending));
            viewHolder.getDateView().setText(context.getResources().getString(R.string.due_on) + CryptoUtils.formatDate(installment.getDueDate()));

            viewHolder.getSlipsContainer().setVisibility(View.VISIBLE);
            viewHolder.getPartiallyPaidField().setText(String.format("%.2f", installment.getPaidAmount()) + " | " + context.getResources().getString(R.string.loan_installment_partially_paid));

            // This listener is attached only for status 6 rows; all other rows hide the container
            // that holds it.
            viewHolder.getViewSlipsLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onViewSlipsClick(installment);
                }
            });

        }else if(status==4){

            // Status 4 shows as rejected in red, with the due date.
            viewHolder.getStatusView().setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
            viewHolder.getStatusView().setText(context.getString(R.string.loan_rejected));
            viewHolder.getDateView().setText(context.getResources().getString(R.string.due_on) + CryptoUtils.formatDate(installment.getDueDate()));

        }else if(status==1){
            // Status 1 shows the payment date instead of the due date, in green, and hides the pay
            // layout.
            viewHolder.getDateView().setText(context.getResources().getString(R.string.paid_on_instalment) + CryptoUtils.formatDate(installment.getPaymentDate()));
            viewHolder.getPayInstallmentLayout().setVisibility(View.GONE);
            viewHolder.getStatusView().setTextColor(context.getResources().getColor(R.color.colorVerifiedGreen));
            viewHolder.getStatusView().setText(context.getString(R.string.loan_completed));

        }else if(status==5){
            // Status 5 has no ongoing case: it is either overdue in red or pending in yellow,
            // always with the due date.
            if(installment.isOverdue()){
                viewHolder.getStatusView().setTextColor(context.getResources().getColor(R.color.colorRejectedRedRed));
                viewHolder.getStatusView().setText(context.getString(R.string.over_due));
            }else{
                viewHolder.getStatusView().setTextColor(context.getResources().getColor(R.color.colorPendingYellow));
                viewHolder.getStatusView().setText(context.getString(R.string.pending));
            }

            viewHolder.getDateView().setText(context.getResources().getString(R.string.due_on) + CryptoUtils.formatDate(installment.getDueDate()));

        }

    }

    /**
     * Looks up every view of the row once. Amounts sit in NoCopyPaseEditText fields, and the
     * alternating colour is set on backgroundColorLayout, not backgroundLayout.
     */
    public class InstallmentViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout backgroundLayout, payInstallmentLayout, slipsContainer, viewSlipsLayout, interestLayout, backgroundColorLayout;
        private final CustomFontButton payInstallmentButton;
        private final CustomFontTextView  installmentView, dateView, statusView;
        private final NoCopyPaseEditText amountField, partiallyPaidField, amountLeftField, interestField;

        private final AppCompatImageView statusIcon;


        public InstallmentViewHolder(@NonNull View itemView) {
            super(itemView);

            backgroundLayout = itemView.findViewById(R.id.llBackground);
            installmentView = itemView.findViewById(R.id.tvInstallment);
            amountField = itemView.findViewById(R.id.etAmount);
            dateView = itemView.findViewById(R.id.tvDate);
            statusIcon = itemView.findViewById(R.id.ivStatus);
            payInstallmentLayout = itemView.findViewById(R.id.llPayInstallment);
            payInstallmentButton = itemView.findViewById(R.id.payInstallment);
            slipsContainer = itemView.findViewById(R.id.llViewSlipsContainer);
            viewSlipsLayout = itemView.findViewById(R.id.llViewSlips);
            partiallyPaidField = itemView.findViewById(R.id.etPartiallyPaidAmount);
            amountLeftField = itemView.findViewById(R.id.etAmountLeftToPay);
            interestLayout = itemView.findViewById(R.id.llInterest);
            interestField = itemView.findViewById(R.id.etInterest);
            statusView = itemView.findViewById(R.id.tvStatus);
            backgroundColorLayout = itemView.findViewById(R.id.llBackgroundColor);

        }


        public CustomFontTextView getDateView() {
            return dateView;
        }

        public CustomFontTextView getStatusView() {
            return statusView;
        }

        public LinearLayout getPayInstallmentLayout() {
            return payInstallmentLayout;
        }

        public CustomFontButton getPayInstallmentButton() {
            return payInstallmentButton;
        }

        public CustomFontTextView getInstallmentView() {
            return installmentView;
        }

        public LinearLayout getSlipsContainer() {
            return slipsContainer;
        }

        public LinearLayout getViewSlipsLayout() {
            return viewSlipsLayout;
        }

        public NoCopyPaseEditText getPartiallyPaidField() {
            return partiallyPaidField;
        }

        public NoCopyPaseEditText getAmountLeftField() {
            return amountLeftField;
        }

        public AppCompatImageView getStatusIcon() {
            return statusIcon;
        }

        public NoCopyPaseEditText getAmountField() {
            return amountField;
        }

        public LinearLayout getInterestLayout() {
            return interestLayout;
        }

        public NoCopyPaseEditText getInterestField() {
            return interestField;
        }

        public LinearLayout getBackgroundColorLayout() {
            return backgroundColorLayout;
        }
    }
}
