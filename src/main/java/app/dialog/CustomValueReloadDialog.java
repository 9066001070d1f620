/*
 * Collects a custom reload amount in a dialog and hands it to the host activity through
 * ReloadListener. newInstance puts a string and a CategoryList into the arguments. onViewCreated
 * restores them, forces the soft keyboard open and wires Proceed and Cancel. Proceed accepts an
 * amount that matches a listed item value or exceeds a minimum from shared preferences, and caps
 * it at 25000 before it dismisses and calls onAmountEntered. The host must implement
 * ReloadListener, and the reference is cleared in onDestroyView.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.config.AppConstants;
import app.model.CategoryList;
import app.model.ItemInfo;

import com.zenvinix.mobile.R;

public class CustomValueReloadDialog extends DialogFragment {
    private static final String TAG = "CustomValueReloadDialog";

    private ReloadListener listener;

    private String data;

    InputMethodManager inputMethodManager;

    private CategoryList productsBundle;



    /**
     * Implemented by the host activity. onAmountEntered receives the text exactly as typed, not
     * the parsed double.
     */
    public interface ReloadListener {
        void onAmountEntered(String amount);
        void onReloadCancelled();
    }


    /**
     * Both values ride in the arguments so they come back with the fragment. Proceed iterates the
     * productsBundle lists with no null check, so callers must pass a populated CategoryList.
     */
    public static CustomValueReloadDialog newInstance(String dataItem, CategoryList productsBundle) {

        CustomValueReloadDialog fragment = new CustomValueReloadDialog();

        Bundle args = new Bundle();
        args.putSerializable("data", dataItem);
        args.putSerializable("productsBundle",productsBundle);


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
        // Fails at attach time if the host cannot receive results. After that, the listener is
        // null only once onDestroyView has run.
        if (context instanceof ReloadListener) {
            listener = (ReloadListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnBtnClick");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_custom_value_reload_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is torn down, which is why both click handlers check for null
        // before calling it.
        listener = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Makes the window background transparent and the window full width, with height wrapping
        // the content.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button proceedBtn = view.findViewById(R.id.proceedBtn);
        Button cancelBtn = view.findViewById(R.id.cancelBtn);
        Typeface regularFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.jakartasans_regular));


        final EditText amountEt = view.findViewById(R.id.amountEt);
        amountEt.setTypeface(regularFont);
        if (getArguments() != null) {
            data = getArguments().getString("data");
            productsBundle = (CategoryList) getArguments().getSerializable("productsBundle");
        }
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Opens the keyboard and focuses the amount field so typing can start at once.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        amountEt.setFocusable(true);
        amountEt.requestFocus();

        amountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any error as soon as the text changes, so an old error never sits beside
                // a new entry.
                if (amountEt.getError() != null && amountEt.getError().length() > 0) {
                    amountEt.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Empty input does nothing: no error is set and the dialog stays open.
                if(amountEt.getText() != null && amountEt.getText().length() > 0) {
                    double triggerdAmount;
                    try {
                        // Text that does not parse as a double shows "Invalid Amount" and stops
                        // here.
                        triggerdAmount = Double.parseDouble(String.valueOf(amountEt.getText()));
                    } catch (NumberFormatException e) {
                        amountEt.setError("Invalid Amount");
                        return;
                    }

                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
                    // The minimum is stored as a string and defaults to 50 when unset.
                    int consumerReloadMinimumAmount_BOC = Integer.parseInt(sharedPreferences.getString(AppConstants.CONSUMER_RELOAD_MINIMUM_AMOUNT_BOC, "50"));
                    boolean isPreConfigured = false;

                    // An amount counts as preconfigured when it equals some item key divided by
                    // 100, in either the item list or the selected item list. For example, key
                    // "5000" gives 50.0.
                    for (ItemInfo x : getProductsBundle(CustomValueReloadDialog.this).getItemList()) {

                        if( triggerdAmount == (Double.parseDouble(x.getKey())/100) ){
                            isPreConfigured = true;
                        }
                    }

                    for (ItemInfo x : getProductsBundle(CustomValueReloadDialog.this).getSelectedItemList()) {

                        if( triggerdAmount == (Double.parseDouble(x.getKey())/100) ){
                            isPreConfigured = true;
                        }
                    }

                    // The minimum test is strict. With a minimum of 50, entering 50.01 passes,
                    // while 50 passes only through a preconfigured match. Every accepted amount
                    // must still be at most 25000.
                    if(isPreConfigured || triggerdAmount > consumerReloadMinimumAmount_BOC){
                        if(triggerdAmount <= 25000){
                            // The dialog closes first, and the listener then gets the original
                            // text, e.g. "100.50", rather than the parsed double.
                            dismiss();
                            if (getListener(CustomValueReloadDialog.this) != null) {
                                getListener(CustomValueReloadDialog.this).onAmountEntered(String.valueOf(amountEt.getText()));
                            }
                        }else{
                            amountEt.setError(getResources().getString(R.string.max_allowed_is_25000));
                        }
                    }else {
                        amountEt.setError("Invalid Amount");
                    }

                }

            }
        });


        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (getListener(CustomValueReloadDialog.this) != null) {
                    getListener(CustomValueReloadDialog.this).onReloadCancelled();
                }
            }
        });
    }

    /**
     * Static accessors through which the anonymous click handlers reach the private fields.
     */
    static ReloadListener getListener(CustomValueReloadDialog customValueReloadDialog) {
        return customValueReloadDialog.listener;
    }

    static CategoryList getProductsBundle(CustomValueReloadDialog customValueReloadDialog) {
        return customValueReloadDialog.productsBundle;
    }


}
