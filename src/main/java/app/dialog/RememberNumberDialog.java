/*
 * Shows a number and collects one line of text for it, then reports the result to the host
 * activity's RememberNumberListener. newInstance stores the shown text, a reload-payment flag, a
 * product id, an optional Beneficiary and a position in the argument Bundle. onViewCreated reads
 * them back, chooses the hint and whether the check box appears, and keeps the proceed button
 * disabled until the field has text. Proceed passes the text, the check box state and the stored
 * values to onSubmitted, and cancel calls onCancelled; both dismiss first.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import com.zenvinix.mobile.R;

import app.config.AppConstants;
import app.model.Beneficiary;

public class RememberNumberDialog extends DialogFragment {
    private static final String TAG = "RememberNumberDialog";
    /**
     * May be null; together with the reload flag it decides the hint and whether the check box is
     * shown.
     */
    private Beneficiary beneficiary;
    /**
     * Index echoed back unchanged to the listener.
     */
    private int position;
    private SharedPreferences preferences;
    private EditText inputField;
    private RememberNumberListener listener;

    public RememberNumberDialog() {
    }

    /**
     * param1 is the text shown in numberTv. It is stored under "data" and read back with
     * getString.
     */
    public static RememberNumberDialog newInstance(String param1, boolean isReloadPayment, int favoriteProdId, Beneficiary foreignMTSuccessBeneficiary, int pos) {

        RememberNumberDialog fragment = new RememberNumberDialog();
        Bundle args = new Bundle();
        args.putSerializable("data", param1);
        args.putSerializable("foreignMTSuccessBeneficiary", foreignMTSuccessBeneficiary);
        args.putBoolean("isReloadPayment", isReloadPayment);
        args.putInt("favoritesProductType", favoriteProdId);
        args.putInt("position", pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTheme() {
        return super.getTheme();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RememberNumberListener; any other context makes
        // attaching throw a RuntimeException.
        if (context instanceof RememberNumberListener) {
            listener = (RememberNumberListener) context;
        } else
            throw new RuntimeException(context + " must implement OnBtnClick");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remember_number_dialog, container, false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Back presses and outside taps do not close the dialog, so it ends only through its two
        // buttons.
        getDialog().setCancelable(false);
        preferences = getActivity().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

        Button proceedButton = view.findViewById(R.id.proceedBtn);
        Button cancelButton = view.findViewById(R.id.cancelBtn);
        AppCompatCheckBox checkBox = view.findViewById(R.id.cbSendReminder);
        TextView numberTv = view.findViewById(R.id.numberTv);
        inputField = view.findViewById(R.id.inputEt);

        String data = getArguments().getString("data");
        boolean isReloadPayment = getArguments().getBoolean("isReloadPayment");
        int favoriteProdId = getArguments().getInt("favoritesProductType");
        position = getArguments().getInt("position");
        beneficiary = (Beneficiary) getArguments().getSerializable("foreignMTSuccessBeneficiary");
        numberTv.setText(data);

        // The check box is shown and pre-checked only for a non-reload payment with no
        // beneficiary. Otherwise it is hidden and unchecked, so onSubmitted then receives false
        // for isAdd.
        if (!isReloadPayment && beneficiary == null) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(true);
        } else {
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.jakartasans_regular));
        // The patient hint needs both a reload payment and a beneficiary. Any other combination,
        // for example a reload payment with no beneficiary, uses the account name hint.
        if (isReloadPayment && beneficiary != null) {
            inputField.setHint(getResources().getString(R.string.patient_hint));
        } else {
            inputField.setHint(getResources().getString(R.string.account_name_hint));
        }
        inputField.setTypeface(font);


        // Proceed starts dimmed and disabled because the field starts empty. The watcher below
        // enables it on the first character and disables it again when the text is cleared.
        proceedButton.setAlpha(0.5f);
        proceedButton.setEnabled(false);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (inputField.getText().toString().length() > 0) {
                    proceedButton.setAlpha(1.0f);
                    proceedButton.setEnabled(true);
                } else {
                    proceedButton.setAlpha(0.5f);
                    proceedButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length check repeats the watcher's rule, so a press never submits empty
                // text. The text is read before dismiss, and the listener is told only after the
                // dialog is closed.
                if (inputField.getText() != null && inputField.getText().length() > 0) {
                    // Sets the activity window to keep the soft keyboard hidden once the dialog
                    // goes away.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    String input = inputField.getText().toString();
                    dismiss();

                    if (listener != null)
                        listener.onSubmitted(input, checkBox.isChecked(), favoriteProdId, beneficiary, position);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same keyboard setting and dismiss-then-notify order as proceed; the
                // entered text is discarded.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dismiss();

                if (listener != null)
                    listener.onCancelled();
            }
        });
    }

    /**
     * Implemented by the host activity. In onSubmitted, favoriteProdId, beneficiary and pos are
     * the values given to newInstance, and isAdd is the check box state.
     */
    public interface RememberNumberListener {
        void onSubmitted(String input, boolean isAdd, int favoriteProdId, Beneficiary beneficiary, int pos);

        void onCancelled();
    }
}
