/*
 * Shows a full-screen dialog where the user picks how to pay an amount, from saved cards, bank
 * accounts, points, in-app credit or refunded balances, sees the fee for that choice and confirms.
 * onCreate reads the arguments from newInstance. onViewCreated binds the views and then does one
 * of three things: it lists saved cards, it starts a background job and waits for its EventBus
 * reply, or it calls loadPaymentOptions directly. loadPaymentOptions builds the card, account and
 * option lists from JSON stored in SharedPreferences, enables or disables each entry against
 * balances and limits, picks a default, and then runs showSummary and updateTotal in that order. A
 * tap in any one of the three adapters clears the other two, prices the new choice and re-checks
 * the pay button, which tests the per-method limit and hands the option, promo code and total to
 * the host's Listener.
 */
package app.dialog;

import app.jobs.BuyPointsCashbackJob;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.birbit.android.jobqueue.JobManager;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.MoneyTransferCommonTermsActivity;
import com.zenvinix.mobile.activity.ServiceFeeMenuActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.PaymentMethodAdapter;
import app.adapters.PaymentMethodAdapter4;
import app.adapters.PaymentMethodAdapter7;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NamedSource;
import app.model.Bank;
import app.model.FavoriteAction;
import app.model.ItemInfo;
import app.model.PaymentCard;
import app.model.PaymentConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import listeners.DialogCallback;
import app.listeners.AccountListener;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class PaymentMethodsFragment extends DialogFragment implements AccountListener {

    private static final String TAG = "PaymentMethodsFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * Preference store opened in onViewCreated. Every balance, saved card, account list, payment
     * configuration and language setting this dialog uses is read from it, so it must be set
     * before loadPaymentOptions, showSummary or the balance checks run.
     */
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    /**
     * The host activity, set in onAttach and cleared in onDetach. Every click handler tests it for
     * null, so a click that arrives after detach does nothing instead of throwing.
     */
    private Listener listener;
    private ProgressDialog progressDialog;
    public JobManager jobManager;
    private Dialog errorDialog;
    private LinearLayout backBtn;
    private Button payButton;
    private RecyclerView paymentMethodsRv;
    private RelativeLayout addCardView;

    private RelativeLayout addAccountView;
    /**
     * When true, onViewCreated fills only the option adapter with saved cards through loadCards
     * and never calls loadPaymentOptions, so no limits or per-option balances are computed in that
     * mode.
     */
    private boolean showOnlyCreditCards;
    private boolean showAddCardOption;
    /**
     * These flags only set the first visibility of their sections in onViewCreated.
     * loadPaymentOptions later reworks the same sections from configuration, and it uses a local
     * variable of the same name that shadows this field.
     */
    private boolean showPayByPoints;
    private boolean showPayByCard;
    private boolean showPayByAccount;
    private CustomFontTextView nextReloadCardTv;
    private CustomFontTextView nextReloadAccountTv;
    private RecyclerView cardsRv;
    private RecyclerView accountsRv;
    private PaymentMethodAdapter cardAdapter;
    private PaymentMethodAdapter7 accountAdapter;
    private PaymentMethodAdapter4 paymentOptionAdapter;
    private LinearLayout promoCodeView;
    /**
     * Starts empty. It is filled from the promo input only when the pay button is pressed with
     * text in the field, so clearing the field keeps the last non-empty code.
     */
    private String promoCode = "";
    private String amount;
    private String description = "";
    private String displayName = "";
    /**
     * Optional and may be null. It is passed unchanged to every fee calculation, to the adapters
     * and to the service-fee screen.
     */
    private Bank receiverBank = null;
    /**
     * Added to the total only for payment type "120" in updateTotal, and shown in that type's fee
     * row in showSummary; it starts at 0.0.
     */
    private double transferFee = 0.0;
    /**
     * Zero means no category. A non-zero value set through setBillCategory prefixes the summary
     * title with the category name, but only in the default bill layout when the fee is above
     * zero.
     */
    private int billCategory = 0;
    /**
     * The PaymentConfig whose payment type equals this dialog's type, found in loadPaymentOptions.
     * While it is null, all enablement flags keep their defaults and the pay button skips every
     * per-method maximum check.
     */
    private PaymentConfig userPaymentOption = null;

    private TextInputLayout promoInputLayout;
    /**
     * The one chosen method across the card, account and option lists. It is null until a default
     * is picked or the user taps an entry, and updatePayButton keeps the button disabled while it
     * is null.
     */
    private PaymentCard selectedOption;
    private String productId;
    private String paymentType;
    private String accountNumber;
    /**
     * The total handed to confirmPayment and compared against the method limits. Only updateTotal
     * writes it, copying grandTotal plus transferFee for type "120".
     */
    private double payableAmount = 0.0;
    /**
     * Amount plus fee, written by showSummary. updateTotal declares a local with the same name and
     * reads grandTotal, not this field.
     */
    private double totalAmount;
    /**
     * When true, loadPaymentOptions adds a synthetic refunded-money entry to the card list and to
     * the account list whenever that balance is above zero.
     */
    private boolean showRefundedMoney = false;

    private LinearLayout applyView, payByPointsView, payByCardsView;

    private RelativeLayout payByAccountsView;
    private LinearLayout serviceFeeView;

    private AppCompatCheckBox feeCheckBox;
    private LinearLayout billDetailsView;
    private CustomFontTextView accountNumberTv;
    private CustomFontTextView amountTv;
    private CustomFontTextView titleTv;
    private LinearLayout descriptionView;
    private CustomFontTextView descriptionTv;
    private LinearLayout displayNameView;
    private CustomFontTextView displayNameTv;

    private CustomFontTextView serviceFeeTv;
    /**
     * The last fees[0] computed by showSummary. updatePayButton asks for the acknowledgement box
     * only while this is above zero, except for type "120".
     */
    private double fee = 0.0;

    private TextView confirmationTv;
    private LinearLayout serviceFeeTitleContainer, serviceFeeSeparator;
    private CustomFontTextView termsTv;

    /**
     * Arguments are never passed here. The framework recreates the fragment through this
     * constructor and restores the Bundle that newInstance attached.
     */
    public PaymentMethodsFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the arguments into a Bundle so they survive the framework re-creating the fragment;
     * onCreate reads back the keys the dialog uses. itemInfo is stored only when non-null. The
     * boolean extras default to false when absent, which hides the matching sections.
     */
    public static PaymentMethodsFragment newInstance(String amount, String floatTransferFee, String productId, String paymentType, String accountNumber,
                                boolean showOnlyCreditCards, double merchantCategoryId, ItemInfo itemInfo, boolean showAddCardOption,
                                boolean showPayByPoints, boolean showPayByCard, boolean showPayByAccount,
                                String description, String displayName, Bank receiverBank, boolean showRefundedMoney) {
        PaymentMethodsFragment fragment = new PaymentMethodsFragment();
        Bundle args = new Bundle();
        args.putString("amount", amount);
        args.putString("description", description);
        args.putString("displayName", displayName);
        args.putSerializable("selectedReceiverBank", receiverBank);
        args.putString(AppConstants.PRODUCT_ID, productId);
        args.putString(AppConstants.PAYMENT_TYPE, paymentType);
        args.putString(AppConstants.ACCOUNT_OR_MOBILE_NUMBER, accountNumber);
        args.putBoolean(AppConstants.SHOW_ONLY_CREDIT_CARDS, showOnlyCreditCards);
        args.putBoolean("SHOW_ADD_CARD_OPTION", showAddCardOption);
        args.putBoolean("SHOW_PAY_BY_POINTS", showPayByPoints);
        args.putBoolean("SHOW_PAY_BY_CARD", showPayByCard);
        args.putBoolean("SHOW_PAY_BY_ACCOUNT", showPayByAccount);
        args.putBoolean("showNewRefundedMoney", showRefundedMoney);
        if (itemInfo != null) {
            args.putSerializable("PRODUCT", itemInfo);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The category is not in the Bundle, so it is lost if the framework recreates the fragment.
     * Call this before the view is built, because loadPaymentOptions, running from onViewCreated,
     * already reads it through showSummary.
     */
    public void setBillCategory(int billCategory) {
        this.billCategory = billCategory;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The host must implement Listener; any other context makes attaching fail with a
     * RuntimeException, so a misconfigured host fails immediately rather than at the first
     * payment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment needs setStyle before its dialog is created, which is why it runs here in
        // onCreate; the style makes the dialog full screen.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        jobManager = PayMasterApplication.getInstance().getJobManager();
        // Without arguments every field keeps its default, so paymentType and amount stay null and
        // onViewCreated fails when it dereferences them. The fragment must be built through
        // newInstance.
        if (getArguments() != null) {

            showRefundedMoney = getArguments().getBoolean("showNewRefundedMoney");
            showAddCardOption = getArguments().getBoolean("SHOW_ADD_CARD_OPTION");
            showPayByPoints = getArguments().getBoolean("SHOW_PAY_BY_POINTS");
            showPayByCard = getArguments().getBoolean("SHOW_PAY_BY_CARD");
            showPayByAccount = getArguments().getBoolean("SHOW_PAY_BY_ACCOUNT");

            amount = getArguments().getString("amount");
            description = getArguments().getString("description");
            displayName = getArguments().getString("displayName");
            receiverBank = (Bank) getArguments().getSerializable("selectedReceiverBank");
            productId = getArguments().getString(AppConstants.PRODUCT_ID);
            paymentType = getArguments().getString(AppConstants.PAYMENT_TYPE);
            accountNumber = getArguments().getString(AppConstants.ACCOUNT_OR_MOBILE_NUMBER);
            showOnlyCreditCards = getArguments().getBoolean(AppConstants.SHOW_ONLY_CREDIT_CARDS);
            // getActivity is already available here because onAttach has run. onViewCreated later
            // builds a second spinner with the same settings.
            initProgressDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Window requires requestWindowFeature to be called before content is installed.
        // DialogFragment sets this view as the dialog content only after onCreateView returns, so
        // the title bar can still be removed here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_payment_methods, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the bus subscription made in onStart, or earlier in onViewCreated for type
        // "135".
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops the dialog from calling back into an activity it no longer
        // belongs to; the click handlers check for null.
        listener = null;
    }

    /**
     * Receives every NamedSource posted on the default bus while this fragment is registered,
     * delivered on the main thread because the handler changes views. The spinner is hidden on any
     * outcome, but loadPaymentOptions runs only when the name matches AppConstants.SUCCESS,
     * ignoring case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetBuyPointsCashbackWebJobCompletedEvent(NamedSource namedSource) {
        hideProgress();
        if (namedSource.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadPaymentOptions(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // The dialog window exists by onStart, so the size is set here. Matching the parent in
            // both directions lets the dialog fill the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // EventBus.register throws when the subscriber is already registered, which happens when
        // the type "135" path in onViewCreated registered first. The empty catch absorbs that
        // case.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable exception) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getActivity().getSharedPreferences(
                AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        termsTv = view.findViewById(R.id.tvMTCommonTerms);
        // The terms link starts hidden. showSummary reveals it only for type "120" when the fee is
        // zero.
        termsTv.setVisibility(View.GONE);

        serviceFeeTitleContainer = view.findViewById(R.id.llServiceFeeTitleContainer);
        serviceFeeSeparator = view.findViewById(R.id.llMTServiceFeeSeparator);
        billDetailsView = view.findViewById(R.id.llNewBillDetails);
        accountNumberTv = view.findViewById(R.id.tvAccountNumber);
        amountTv = view.findViewById(R.id.tvAmount);
        applyView = view.findViewById(R.id.llApply);
        titleTv = view.findViewById(R.id.tvTitle);
        descriptionView = view.findViewById(R.id.llDescription);
        descriptionTv = view.findViewById(R.id.tvDescription);
        displayNameView = view.findViewById(R.id.llDisplayName);
        displayNameTv = view.findViewById(R.id.tvDisplayName);

        serviceFeeTv = view.findViewById(R.id.tvServiceFeeForEachPaymentMethod);
        feeCheckBox = view.findViewById(R.id.feeCheckBox);
        serviceFeeView = view.findViewById(R.id.llServiceFee);
        serviceFeeAmountContainer = view.findViewById(R.id.llServiceFeeAmountContainer);
        feeTv = view.findViewById(R.id.tvFee);
        // The fee amount row starts hidden; showSummary shows it only for type "120" and fills it
        // with transferFee.
        serviceFeeAmountContainer.setVisibility(View.GONE);
        // Opens the fee breakdown screen with the same amount, product, payment type and account
        // the fee calculation uses, so both screens price the same payment.
        serviceFeeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show fee view
                Intent intent = new Intent(getActivity(), ServiceFeeMenuActivity.class);
                intent.putExtra("AMOUNT", amount);
                intent.putExtra("PRODUCT_ID", productId);
                intent.putExtra("PAYMENT_TYPE", paymentType);
                intent.putExtra("ACCOUNT_NUMBER", accountNumber);
                // The bank is added only when present, so the receiving screen sees no
                // RECEIVER_BANK extra at all when there is no bank.
                if (receiverBank != null) {
                    intent.putExtra("RECEIVER_BANK", receiverBank);
                }
                startActivity(intent);

            }
        });

        nextReloadAccountTv = view.findViewById(R.id.tvForNextReloadAccount);
        nextReloadCardTv = view.findViewById(R.id.tvForNextReloadCard);

        backBtn = view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog without calling the listener, so nothing is confirmed.
                PaymentMethodsFragment.this.dismiss();
            }
        });

        cardsRv = view.findViewById(R.id.rvCards);
        cardsRv.setLayoutManager(new GridLayoutManager(getActivity(), 1, RecyclerView.VERTICAL, false));
        if (paymentType.equalsIgnoreCase("129")) {
            cardAdapter = new PaymentMethodAdapter(
                    getActivity(), false);
        } else {
            cardAdapter = new PaymentMethodAdapter(
                    getActivity(), false);
        }
        cardsRv.setAdapter(cardAdapter);
        // A card tap makes that card the single selection.
        cardAdapter.setListener(new PaymentMethodAdapter.PaymentMethodListener() {
            @Override
            public void onCardSelected(PaymentCard card, int position) {
                selectedOption = card;
                // Only one list may show a selection. The other two adapters are reset to position
                // -1, so a card, an account and a points option are never highlighted together.
                cardAdapter.setSelectedPosition(position);
                cardAdapter.notifyDataSetChanged();
                accountAdapter.setSelectedPosition(-1);
                accountAdapter.notifyDataSetChanged();
                paymentOptionAdapter.setSelectedPosition(-1);
                paymentOptionAdapter.notifyDataSetChanged();
                // The order matters: showSummary recomputes fee and grandTotal for the new option,
                // and updateTotal copies grandTotal into payableAmount. Reversing them would leave
                // payableAmount holding the previous option's total.
                showSummary();
                updateTotal();
                updatePayButton();
            }
        });

        accountsRv = view.findViewById(R.id.rvAccounts);
        accountsRv.setLayoutManager(new GridLayoutManager(getActivity(), 1, RecyclerView.VERTICAL, false));
        accountAdapter = new PaymentMethodAdapter7(
                getActivity(), false);
        accountsRv.setAdapter(accountAdapter);
        // An account tap follows the same rules as a card tap: take the selection, clear the other
        // two adapters, then reprice in the order showSummary, updateTotal, updatePayButton.
        accountAdapter.setListener(new PaymentMethodAdapter7.PaymentMethodListener() {
            @Override
            public void onPaymentSelected(PaymentCard card, int position) {
                selectedOption = card;
                accountAdapter.setSelectedPosition(position);
                accountAdapter.notifyDataSetChanged();
                cardAdapter.setSelectedPosition(-1);
                cardAdapter.notifyDataSetChanged();
                paymentOptionAdapter.setSelectedPosition(-1);
                paymentOptionAdapter.notifyDataSetChanged();
                showSummary();
                updateTotal();
                updatePayButton();
            }

            @Override
            public void onPaymentAction(PaymentCard card, int position) {

            }
        });

        promoInputLayout = view.findViewById(R.id.tilEtPromo);
        // The capitals input type raises the keyboard's case, and the AllCaps filter also converts
        // pasted or lower-case text, so promoCode always reaches the listener in upper case.
        promoInputLayout.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
        promoInputLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        promoInputLayout.getEditText().setHint(getResources().getString(R.string.enter_your_promo_code));
        promoInputLayout.getEditText().setHintTextColor(getResources().getColor(R.color.colorLightGray));

        jobManager = PayMasterApplication.getInstance().getJobManager();
        paymentMethodsRv = view.findViewById(R.id.showPaymentMethodRv);
        promoCodeView = view.findViewById(R.id.promo_code_view);
        payButton = view.findViewById(R.id.payBtn);
        addCardView = view.findViewById(R.id.llAddNewCard);
        addAccountView = view.findViewById(R.id.llAddNewAccount);
        payByPointsView = view.findViewById(R.id.llPayByPoints);
        payByCardsView = view.findViewById(R.id.llPayByCards);
        payByAccountsView = view.findViewById(R.id.llPayByAccounts);

        // Set the first visibility of the three sections from the arguments. When
        // loadPaymentOptions runs, it overrides these views again from the stored configuration.
        if (showPayByPoints) {
            payByPointsView.setVisibility(View.VISIBLE);
        } else {
            payByPointsView.setVisibility(View.GONE);
        }
        if (showPayByCard) {
            payByCardsView.setVisibility(View.VISIBLE);
        } else {
            payByCardsView.setVisibility(View.GONE);
        }
        if (showPayByAccount) {
            payByAccountsView.setVisibility(View.VISIBLE);
        } else {
            payByAccountsView.setVisibility(View.GONE);
        }

        // These three handlers only forward to the host and leave this dialog open; nothing here
        // is recomputed when a card, account or promo is added.
        addAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.showAddAccount();
                }
            }
        });
        addCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.showAddCard();
                }
            }
        });
        applyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.applyPromo();
                }
            }
        });
        // amount must be a decimal string; a null or non-numeric value throws here before any list
        // is built. Until showSummary adds a fee, grandTotal is just the bare amount.
        grandTotal = Double.valueOf(amount);
        // promoCode is still empty at this point, so on first creation only the payment type
        // decides whether the promo section is shown.
        if ((promoCode != null && promoCode.length() > 0) ||
                paymentType.equalsIgnoreCase("-9") || paymentType.equalsIgnoreCase("113")
                || paymentType.equalsIgnoreCase("115")
                || paymentType.equalsIgnoreCase("118")) {
            promoCodeView.setVisibility(View.VISIBLE);
        }

        paymentMethodsRv.setLayoutManager(new GridLayoutManager(getActivity(), 1, RecyclerView.VERTICAL, false));
        // The adapter's boolean argument is true for types "-9", "113" and "118" and false for
        // every other type.
        if (paymentType.equalsIgnoreCase("-9") || paymentType.equalsIgnoreCase("113")
                || paymentType.equalsIgnoreCase("118")) {
            paymentOptionAdapter = new PaymentMethodAdapter4(
                    getActivity(), true);
        } else {
            paymentOptionAdapter = new PaymentMethodAdapter4(
                    getActivity(), false);
        }
        paymentMethodsRv.setAdapter(paymentOptionAdapter);
        paymentOptionAdapter.setListener(this);
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        confirmationTv = view.findViewById(R.id.confirmationTv);
        // Three start paths: saved cards only; for type "135", a background job whose EventBus
        // reply later triggers loadPaymentOptions; or an immediate loadPaymentOptions with default
        // selection.
        if (showOnlyCreditCards) {
            loadCards();
        } else {
            if (paymentType.equalsIgnoreCase("135")) {
                // The spinner is not cancelable, so the user waits until
                // onGetBuyPointsCashbackWebJobCompletedEvent hides it.
                showProgress();
                // Registered before the job starts: an answer that comes before onStart would be lost.
                if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
                // The job receives the amount scaled by 100 as a string. Example: amount "250"
                // gives 250.0 × 100 = 25000.0, sent as "25000.0".
                jobManager.addJobInBackground(new BuyPointsCashbackJob(
                        "" + (Double.parseDouble(amount) * 100)));
            } else {
                loadPaymentOptions(true);
            }
        }
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a non-empty field overwrites promoCode; otherwise the previous value,
                // initially empty, is sent.
                if (promoInputLayout.getEditText().getText() != null
                        && promoInputLayout.getEditText().getText().length() > 0) {
                    promoCode = promoInputLayout.getEditText().getText().toString();
                }
                // With no matching configuration, no maximum is enforced and the payment goes
                // straight to the listener.
                if (userPaymentOption != null) {
                    // first check if the maximum number exceeds one of the payment type max
                    if (selectedOption.isAccount()) {
                        // Example: a limit of 50000.0 and a payableAmount of 50025.0 show the
                        // message with "50000.00" and return, so the dialog stays open and nothing
                        // is confirmed.
                        if (userPaymentOption.getJustPayMaxPaymentAmount() < payableAmount) {
                            String msg = String.format(
                                    getString(R.string.max_allowed_amount_is),
                                    getString(R.string.accounts),
                                    String.format("%.2f",
                                            userPaymentOption.getJustPayMaxPaymentAmount()));
                            showErrorDialog(getActivity(), "", msg, getString(R.string.ok), "",
                                    null, false, "");
                            return;
                        }
                    } else if (selectedOption.isLoyaltyPoints()) {
                        if (userPaymentOption.getPpMaxPaymentAmount() < payableAmount) {
                            String msg = String.format(
                                    getString(R.string.max_allowed_amount_is),
                                    getString(R.string.pay_by_loyalty_points),
                                    String.format("%.2f",
                                            userPaymentOption.getPpMaxPaymentAmount()));
                            showErrorDialog(getActivity(), "", msg, getString(R.string.ok), "",
                                    null, false, "");
                            return;
                        }
                    } else if (selectedOption.isWallet()) {
                        if (userPaymentOption.getPpMaxPaymentAmount() < payableAmount) {
                            String msg = String.format(
                                    getString(R.string.max_allowed_amount_is),
                                    getString(R.string.paymaster_points),
                                    String.format("%.2f",
                                            userPaymentOption.getPpMaxPaymentAmount()));
                            showErrorDialog(getActivity(), "", msg, getString(R.string.ok), "",
                                    null, false, "");
                            return;
                        }
                    } else if (selectedOption.isInAppCredits()) {
                        if (userPaymentOption.getInAppMaxPaymentAmount() < payableAmount) {
                            String msg = String.format(
                                    getString(R.string.max_allowed_amount_is),
                                    getString(R.string.in_app_credit),
                                    String.format("%.2f",
                                            userPaymentOption.getInAppMaxPaymentAmount()));
                            showErrorDialog(getActivity(), "", msg, getString(R.string.ok), "",
                                    null, false, "");
                            return;
                        }
                    } else if (selectedOption.isRefundedPoints()) {
                        if (userPaymentOption.getJustPayMaxPaymentAmount() < payableAmount) {
                            String msg = "";
                            if(paymentType.equalsIgnoreCase("158")) {
                                msg = String.format(
                                        getString(R.string.max_allowed_amount_is),
                                        getString(R.string.refunded_money_transfer_points),
                                        String.format("%.2f", userPaymentOption.getJustPayMaxPaymentAmount()));
                            } else {
                                msg = String.format(
                                        getString(R.string.max_allowed_amount_is),
                                        getString(R.string.pay_by_loyalty_points),
                                        String.format("%.2f", userPaymentOption.getJustPayMaxPaymentAmount()));
                            }
                            showErrorDialog(getActivity(), "", msg, getString(R.string.ok), "",
                                    null, false, "");
                            return;
                        }
                    } else if (selectedOption.getTokenType() == 1) {
                        if (userPaymentOption.getBocMaxPaymentAmount() < payableAmount) {
                            String msg = String.format(
                                    getString(R.string.max_allowed_amount_is),
                                    getString(R.string.cards),
                                    String.format("%.2f",
                                            userPaymentOption.getBocMaxPaymentAmount()));
                            showErrorDialog(getActivity(), "", msg, getString(R.string.ok), "",
                                    null, false, "");
                            return;
                        }
                    } else {
                        if (userPaymentOption.getCargillsMaxPaymentAmount() < payableAmount) {
                            String msg = String.format(
                                    getString(R.string.max_allowed_amount_is),
                                    getString(R.string.cards),
                                    String.format("%.2f",
                                            userPaymentOption.getCargillsMaxPaymentAmount()));
                            showErrorDialog(getActivity(), "", msg, getString(R.string.ok), "",
                                    null, false, "");
                            return;
                        }
                    }
                }

                if (listener != null) {
                    // payableAmount here is the total from updateTotal, the amount plus fee.
                    listener.confirmPayment(selectedOption, promoCode, payableAmount);
                }
                // Reached only when no limit check returned early. The dialog closes right after
                // handing the choice to the host.
                PaymentMethodsFragment.this.dismiss();
            }
        });

    }

    /**
     * Picks the starting selection in a fixed priority order. The first enabled entry wins in this
     * order: refunded-money account, refunded-money card, loyalty points, wallet, in-app credit,
     * refunded-points account. It marks the position on the owning adapter and relies on the
     * caller's later notifyDataSetChanged to redraw.
     */
    private void selectDefaultOption(List<PaymentCard> accountList, List<PaymentCard> cardList, List<PaymentCard> optionList) {
        // select the first enabled option by priority, otherwise the default one
        for (int i = 0; i < accountList.size(); i++) {
            if (accountList.get(i).isAccountRefundedMoney() && !accountList.get(i).isDisabled()) {
                selectedOption = accountList.get(i);
                accountAdapter.setSelectedPosition(i);
                return;
            }
        }
        for (int i = 0; i < cardList.size(); i++) {
            if (cardList.get(i).isCardRefundedMoney() && !cardList.get(i).isDisabled()) {
                selectedOption = cardList.get(i);
                cardAdapter.setSelectedPosition(i);
                return;
            }
        }
        for (int i = 0; i < optionList.size(); i++) {
            if (optionList.get(i).isLoyaltyPoints() && !optionList.get(i).isDisabled()) {
                selectedOption = optionList.get(i);
                paymentOptionAdapter.setSelectedPosition(i);
                return;
            }
        }
        for (int i = 0; i < optionList.size(); i++) {
            if (optionList.get(i).isWallet() && !optionList.get(i).isDisabled()) {
                selectedOption = optionList.get(i);
                paymentOptionAdapter.setSelectedPosition(i);
                return;
            }
        }
        for (int i = 0; i < optionList.size(); i++) {
            if (optionList.get(i).isInAppCredits() && !optionList.get(i).isDisabled()) {
                selectedOption = optionList.get(i);
                paymentOptionAdapter.setSelectedPosition(i);
                return;
            }
        }
        for (int i = 0; i < accountList.size(); i++) {
            if (accountList.get(i).isRefundedPoints() && !accountList.get(i).isDisabled()) {
                selectedOption = accountList.get(i);
                accountAdapter.setSelectedPosition(i);
                return;
            }
        }

        // Disabled entries can still win from here on. When the account list is non-empty, only
        // accounts are searched for a default and cards are never consulted. Cards are searched
        // only when there are no accounts.
        if(accountList.size() > 0){
            for(int i =0; i < accountList.size(); i++){
                if(accountList.get(i).isDefault()){
                    selectedOption = accountList.get(i);
                    accountAdapter.setSelectedPosition(i);
                    return;
                }
            }
        }else if(cardList.size() > 0){
            for(int i =0; i < cardList.size(); i++){
                if(cardList.get(i).isDefault()){
                    selectedOption = cardList.get(i);
                    cardAdapter.setSelectedPosition(i);
                    return;
                }
            }
            // With cards but no default card, the first card is chosen, but only if nothing was
            // selected earlier. With no accounts and no cards, selectedOption keeps whatever it
            // held before.
            if(selectedOption == null){
                selectedOption = cardList.get(0);
                cardAdapter.setSelectedPosition(0);
            }
        }
    }

    /**
     * For type "120" the acknowledgement box must always be ticked, even when there is no fee. The
     * blue drawable mirrors the enabled state so the look matches what a tap will do.
     */
    private void updatePayButton() {
        if (paymentType.equalsIgnoreCase("120")) {
            if (selectedOption != null && feeCheckBox.isChecked()) {
                payButton.setEnabled(true);
                payButton.setBackground(ContextCompat.getDrawable(getActivity(),
                        R.drawable.round_button_blue));
            } else {
                payButton.setEnabled(false);
                payButton.setBackground(ContextCompat.getDrawable(getActivity(),
                        R.drawable.inactive_round_button_blue));
            }
        } else {
            // Example: fee 25 with the box unticked disables the button, and fee 0 enables it
            // without the box. A negative fee satisfies neither condition, so the button stays
            // disabled.
            if (selectedOption != null &&
                    ((fee > 0 && feeCheckBox.isChecked()) || fee == 0)) {
                payButton.setEnabled(true);
                payButton.setBackground(ContextCompat.getDrawable(getActivity(),
                        R.drawable.round_button_blue));
            } else {
                payButton.setEnabled(false);
                payButton.setBackground(ContextCompat.getDrawable(getActivity(),
                        R.drawable.inactive_round_button_blue));
            }
        }
    }

    /**
     * The stored balance is divided by 100 before comparing, unlike the other balance checks,
     * which multiply the amount by 100. Example: a balance of "20000" gives 200.0; an amount of
     * 150 plus a fee of 25 needs 175, so it returns true. An equal balance also counts as enough.
     */
    private boolean hasEnoughLoyaltyPoints() {
        double lp = Double.parseDouble(prefs.getString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE",
                "0")) / 100;
        // An empty amount counts as 0; a null amount would throw.
        double sendMoney = Double.parseDouble(amount.length() > 0 ? amount : "0");
        double transferFee = 0;
        // Only type "152" adds a transfer fee to the needed total. Every other type compares the
        // balance with the bare amount.
        if (paymentType.equalsIgnoreCase("152")) {
            transferFee = CryptoUtils.getTransferFee(receiverBank,
                    sendMoney, 1, prefs);
        }
        if (lp >= (sendMoney + transferFee)) {
            return true;
        }
        return false;
    }

    /**
     * The host's side of the dialog. The three show and apply calls leave the dialog open, and
     * confirmPayment comes just before it closes.
     */
    public interface Listener {
        /**
         * amount is payableAmount, the amount plus this option's fee, and for type "120" also
         * transferFee; it is not the bare amount from newInstance.
         */
        void confirmPayment(PaymentCard card, String promoCode, double amount);

        void applyPromo();

        void showAddCard();

        void showAddAccount();
    }

    /**
     * Starts as the bare amount in onViewCreated and is then replaced by amount plus fee on each
     * showSummary. updateTotal reads it to set the button label and payableAmount.
     */
    private double grandTotal;

    /**
     * Prices the current selectedOption and rebuilds the summary header, fee acknowledgement and
     * checkbox state for the payment type. Only fees[0] is used as the fee. The product ids parsed
     * here must be integer strings, or the parse throws.
     */
    private void showSummary() {
        double[] fees;
        // Type "1" passes 1 as the product, and "129" passes 36; "140" and the default branch
        // parse productId instead.
        if (paymentType.equalsIgnoreCase("1")) {
            fees = CryptoUtils.calculateFees(Double.parseDouble(amount), Integer.parseInt("1"),
                    prefs, selectedOption, Integer.parseInt(paymentType), accountNumber, receiverBank);
        } else if (paymentType.equalsIgnoreCase("129")) {
            fees = CryptoUtils.calculateFees(Double.parseDouble(amount), 36,
                    prefs, selectedOption, Integer.parseInt(paymentType), accountNumber, receiverBank);
        } else if (paymentType.equalsIgnoreCase("140")) {
            fees = CryptoUtils.calculateFees(Double.parseDouble(amount),
                    Integer.parseInt(productId), prefs, selectedOption, Integer.parseInt(paymentType), accountNumber, receiverBank);
        } else if (paymentType.equalsIgnoreCase("152")) {
            // Type "152" uses the bank transfer fee from getTransferFee as fees[0]; its other two
            // slots are zero.
            fees = new double[]{
                    CryptoUtils.getTransferFee(receiverBank,
                            Double.parseDouble(amount), 1, prefs),
                    0, 0};
        } else {
            // normal bills
            fees = CryptoUtils.calculateFees(Double.parseDouble(amount),
                    Integer.parseInt(productId), prefs, selectedOption, Integer.parseInt(paymentType), accountNumber, receiverBank);

            Log.d(TAG, "PRODUCT_TYPE_DIALOG_TV_BILL_PAYMENT2: " + paymentType);
            Log.d(TAG, "PRODUCT_TYPE_DIALOG_TV_BILL_PAYMENT3: " + productId);
            Log.d(TAG, "PRODUCT_TYPE_DIALOG_TV_BILL_PAYMENT4: " + fees[0]);
            // For the reload type, an account number starting with "08" or "80" has its fee forced
            // to 0.0, which then also hides the fee acknowledgement below.
            if (paymentType.equalsIgnoreCase("" + AppConstants.RELOAD_CODE) &&
                    (accountNumber.startsWith("08") || accountNumber.startsWith("80"))) {
                fees[0] = 0.0d;
            }
        }

        // Types outside this set get a header chosen by product and by whether a fee applies. The
        // listed types get the fixed headers in the else-if chain further down, and "-9" lands in
        // the last branch there.
        if (!paymentType.equalsIgnoreCase("-9") && !paymentType.equalsIgnoreCase("113")
                && !paymentType.equalsIgnoreCase("118") && !paymentType.equalsIgnoreCase("120")
                && !paymentType.equalsIgnoreCase("135")) {
            // Both fee branches lay out most types the same way. In the default bill layout, a fee
            // above zero uses the text that names the convenience fee and allows the category
            // title, while a zero fee uses the plain amount text.
            if (fees[0] > 0) {
                if (paymentType.equalsIgnoreCase("129")) {
                    titleTv.setText(getString(R.string.doctor_appointment));
                    billDetailsView.setVisibility(View.VISIBLE);
                    amountTv.setText(getResources().getString(R.string.lkr) + " "
                            + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                    confirmationTv.setVisibility(View.GONE);
                } else if (paymentType.equalsIgnoreCase("140")) {
                    billDetailsView.setVisibility(View.GONE);
                    promoCodeView.setVisibility(View.GONE);
                    titleTv.setText(getActivity().getString(R.string.qr_payment_summary));
                    confirmationTv.setText(String.format(
                            getString(R.string.pay_amount_for_qr),
                            String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)),
                            accountNumber));
                } else if (paymentType.equalsIgnoreCase("152")) {
                    confirmationTv.setVisibility(View.GONE);
                    billDetailsView.setVisibility(View.VISIBLE);
                    titleTv.setText(getString(R.string.settle_credit_card));
                    amountTv.setText(getResources().getString(R.string.lkr) + " "
                            + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                } else if (paymentType.equalsIgnoreCase("153")) {
                    confirmationTv.setVisibility(View.GONE);
                    billDetailsView.setVisibility(View.VISIBLE);
                    titleTv.setText(getString(R.string.rider_settlements));
                    amountTv.setText(getResources().getString(R.string.lkr) + " "
                            + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                } else if (paymentType.equalsIgnoreCase("154")) {
                    confirmationTv.setVisibility(View.GONE);
                    billDetailsView.setVisibility(View.VISIBLE);
                    titleTv.setText(getString(R.string.insurance_premiums));
                    amountTv.setText(getResources().getString(R.string.lkr) + " "
                            + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                } else if (paymentType.equalsIgnoreCase("158")) {
                    confirmationTv.setVisibility(View.GONE);
                    billDetailsView.setVisibility(View.VISIBLE);
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionTv.setText(description);
                    displayNameView.setVisibility(View.VISIBLE);
                    displayNameTv.setText(displayName);
                    titleTv.setText(getString(R.string.send_money_default));
                    amountTv.setText(getResources().getString(R.string.lkr) + " " +
                            String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                } else if (paymentType.equalsIgnoreCase("135")) {
                    titleTv.setText(getString(R.string.topup_voucher));
                    billDetailsView.setVisibility(View.GONE);
                    promoCodeView.setVisibility(View.GONE);
                    confirmationTv.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.2f", Double.parseDouble(amount)));
                } else {
                    confirmationTv.setVisibility(View.GONE);
                    confirmationTv.setText(String.format(
                            getString(R.string.pay_amount_and_convenience_fee_for),
                            String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)),
                            CryptoUtils.getPaymentTypeName(getActivity(), Integer.parseInt(paymentType)),
                            accountNumber,
                            String.format(Locale.ENGLISH, "%.2f", fees[0])));

                    // Example: category 3 gives the category name followed by the bill string.
                    // Zero leaves whatever title the layout already had.
                    if (billCategory != 0) {
                        titleTv.setText(CryptoUtils.getCategoryName(billCategory, getActivity(), true)
                                + " " + getActivity().getResources().getString(R.string.bill));
                    }
                    billDetailsView.setVisibility(View.VISIBLE);
                    amountTv.setText(getResources().getString(R.string.lkr) + " "
                            + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                }
            } else {
                if (paymentType.equalsIgnoreCase("129")) {
                    billDetailsView.setVisibility(View.VISIBLE);
                    titleTv.setText(getString(R.string.doctor_appointment));
                    amountTv.setText(getResources().getString(R.string.lkr) + " "
                            + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                    confirmationTv.setVisibility(View.GONE);
                } else if (paymentType.equalsIgnoreCase("140")) {
                    titleTv.setText(getActivity().getString(R.string.qr_payment_summary));
                    billDetailsView.setVisibility(View.GONE);
                    promoCodeView.setVisibility(View.GONE);
                    confirmationTv.setText(String.format(
                            getString(R.string.pay_amount_for_qr),
                            String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)),
                            accountNumber));
                } else if (paymentType.equalsIgnoreCase("152")) {
                    confirmationTv.setVisibility(View.GONE);
                    billDetailsView.setVisibility(View.VISIBLE);
                    titleTv.setText(getString(R.string.settle_credit_card));
                    amountTv.setText(getResources().getString(R.string.lkr) + " "
                            + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                } else if (paymentType.equalsIgnoreCase("153")) {
                    confirmationTv.setVisibility(View.GONE);
                    billDetailsView.setVisibility(View.VISIBLE);
                    titleTv.setText(getString(R.string.rider_settlements));
                    amountTv.setText(getResources().getString(R.string.lkr) + " "
                            + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                } else if (paymentType.equalsIgnoreCase("154")) {
                    confirmationTv.setVisibility(View.GONE);
                    billDetailsView.setVisibility(View.VISIBLE);
                    titleTv.setText(getString(R.string.insurance_premiums));
                    amountTv.setText(getResources().getString(R.string.lkr) + " "
                            + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                } else if (paymentType.equalsIgnoreCase("158")) {
                    confirmationTv.setVisibility(View.GONE);
                    billDetailsView.setVisibility(View.VISIBLE);
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionTv.setText(description);
                    displayNameView.setVisibility(View.VISIBLE);
                    displayNameTv.setText(displayName);
                    titleTv.setText(getString(R.string.send_money_default));
                    amountTv.setText(getResources().getString(R.string.lkr) + " " +
                            String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                } else if (paymentType.equalsIgnoreCase("135")) {
                    titleTv.setText(getString(R.string.topup_voucher));
                    promoCodeView.setVisibility(View.VISIBLE);
                    billDetailsView.setVisibility(View.GONE);
                    confirmationTv.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.2f", Double.parseDouble(amount)));
                } else {
                    confirmationTv.setVisibility(View.GONE);
                    confirmationTv.setText(String.format(
                            getString(R.string.pay_amount_for),
                            String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)),
                            CryptoUtils.getPaymentTypeName(getActivity(), Integer.parseInt(paymentType)),
                            accountNumber));
                    billDetailsView.setVisibility(View.VISIBLE);
                    amountTv.setText(getResources().getString(R.string.lkr) + " "
                            + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
                    accountNumberTv.setText(accountNumber);
                }
            }
        } else if (paymentType.equalsIgnoreCase("135")) {
            titleTv.setText(getString(R.string.voucher));
            billDetailsView.setVisibility(View.GONE);
            promoCodeView.setVisibility(View.GONE);
            confirmationTv.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.2f", Double.parseDouble(amount)));
        } else if (paymentType.equalsIgnoreCase("113") ||
                paymentType.equalsIgnoreCase("115")) {
            confirmationTv.setVisibility(View.GONE);
            billDetailsView.setVisibility(View.VISIBLE);
            titleTv.setText(getString(R.string.purchase_insurance_cover));
            amountTv.setText(getResources().getString(R.string.lkr) + " " +
                    String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
            accountNumberTv.setText(accountNumber);
        } else if (paymentType.equalsIgnoreCase("118")) {
            titleTv.setText(getString(R.string.in_app_credit));
            billDetailsView.setVisibility(View.GONE);
            promoCodeView.setVisibility(View.VISIBLE);
            confirmationTv.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.2f", Double.parseDouble(amount)));
        } else if (paymentType.equalsIgnoreCase("120")) {
            billDetailsView.setVisibility(View.GONE);
            promoCodeView.setVisibility(View.GONE);
            confirmationTv.setVisibility(View.GONE);
            billDetailsView.setVisibility(View.VISIBLE);
            titleTv.setText(getString(R.string.money_transfer));
            amountTv.setText(getResources().getString(R.string.lkr) + " " +
                    String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
            serviceFeeAmountContainer.setVisibility(View.VISIBLE);
            feeTv.setText(getActivity().getResources().getString(R.string.lkr) + " " +
                    String.format(Locale.ENGLISH, "%.2f",
                            transferFee));
            accountNumberTv.setText(accountNumber);
        } else if (paymentType.equalsIgnoreCase("129")) {
            titleTv.setText(getString(R.string.doctor_appointment));
            billDetailsView.setVisibility(View.VISIBLE);
            amountTv.setText(getResources().getString(R.string.lkr) + " "
                    + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount)));
            accountNumberTv.setText(accountNumber);
            confirmationTv.setVisibility(View.GONE);
        } else {
            billDetailsView.setVisibility(View.GONE);
            confirmationTv.setText(String.format(getString(R.string.pay_loan_processing_fee),
                    String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount))));
        }


        // grandTotal and totalAmount both hold amount plus fee; grandTotal drives the button.
        grandTotal = Double.parseDouble(amount) + fees[0];
        // add fees
        totalAmount = Double.parseDouble(amount) + fees[0];

        // Stored for updatePayButton, which then knows whether the acknowledgement box is
        // required.
        fee = fees[0];
        // A positive fee shows the acknowledgement with the fee to two decimals and the chosen
        // method's name, so the text changes with every new selection.
        if (fees[0] > 0) {
            serviceFeeView.setVisibility(View.VISIBLE);
            feeCheckBox.setText(String.format(getString(R.string.service_fee_acknowledgement),
                    String.format(Locale.ENGLISH, "%.2f", fees[0]), CryptoUtils.getPaymentMethodName(selectedOption, getActivity())));
            // Type "152" hides the fee breakdown link, since its fee comes from the transfer fee
            // rather than the breakdown screen.
            if (!paymentType.equalsIgnoreCase("152")) {
                serviceFeeTv.setVisibility(View.VISIBLE);
            } else {
                serviceFeeTv.setVisibility(View.GONE);
            }
        } else {
            // With no fee, type "120" still shows the checkbox row, with empty text, beside the
            // terms link. updatePayButton requires it ticked for this type, so the user must
            // accept the terms.
            if (paymentType.equalsIgnoreCase("120")) {
                serviceFeeView.setVisibility(View.VISIBLE);
                serviceFeeTitleContainer.setVisibility(View.GONE);
                serviceFeeSeparator.setVisibility(View.VISIBLE);
                termsTv.setVisibility(View.VISIBLE);
                feeCheckBox.setText("");
                termsTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(),
                                MoneyTransferCommonTermsActivity.class));
                    }
                });
                serviceFeeTv.setVisibility(View.GONE);
            } else {
                serviceFeeView.setVisibility(View.GONE);
            }
        }
        // The box can only be ticked once an option is chosen. Each call replaces the previous
        // change listener, so there is exactly one listener at a time and it re-checks the button
        // on every tick.
        if (selectedOption != null) {
            feeCheckBox.setEnabled(true);
            feeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updatePayButton();
                }
            });
        } else {
            feeCheckBox.setEnabled(false);
        }
        updatePayButton();
    }

    /**
     * Used only in credit-card-only mode. It takes the first card flagged default from the saved
     * list, and shows the cards in the option adapter rather than the card adapter; no fee or
     * total is computed here.
     */
    private void loadCards() {
        List<PaymentCard> list = CryptoUtils.getSavedCards(prefs);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isDefault()) {
                selectedOption = list.get(i);
                break;
            }
        }
        paymentOptionAdapter.setItems(list);
        paymentOptionAdapter.notifyDataSetChanged();
    }

    private void updateTotal() {
        // The total keeps its cents, so 100.75 is a payable 100.75; type "120" then adds the
        // transferFee field.
        double totalAmount = grandTotal;
        // Adds the transfer fee on top of grandTotal only for type "120". Example: grandTotal
        // 1000.0 and a transferFee of 30.0 give a payable 1030.0 and a button label of "1030.00".
        if (paymentType.equalsIgnoreCase("120")) {
            totalAmount = totalAmount + transferFee;
        }

        payableAmount = totalAmount;
        payButton.setText(String.format(
                getString(R.string.payment_methods_pay_text),
                String.format(Locale.ENGLISH, "%.2f", totalAmount)));
        updatePayButton();
    }

    /**
     * Called by the option adapter. Only taps on the selection icon count, and they follow the
     * same clear-others-then-reprice order as the card and account listeners.
     */
    @Override
    public void onItemClicked(FavoriteAction action) {
        if (action.getView() == R.id.defaultCardSelectedIv) {
            // The action's object must be a PaymentCard; the option adapter is only given
            // PaymentCard lists.
            selectedOption = (PaymentCard) action.getObject();
            paymentOptionAdapter.setSelectedPosition(action.getPosition());
            paymentOptionAdapter.notifyDataSetChanged();
            cardAdapter.setSelectedPosition(-1);
            cardAdapter.notifyDataSetChanged();
            accountAdapter.setSelectedPosition(-1);
            accountAdapter.notifyDataSetChanged();
            showSummary();
            updateTotal();
            updatePayButton();
        }
    }

    /**
     * Any long press shows the configured explanation of disabled entries in the user's language,
     * whatever entry was pressed.
     */
    @Override
    public void onItemLongClicked(FavoriteAction action) {
        String msg = "";
        // A language value of 16 reads the _SI message key and 17 reads the _TA key; any other
        // value, including the default 15, reads the _EN key. A missing key shows an empty
        // message.
        int language = prefs.getInt("SELECTED_LANGUAGE", 15);
        if (language == 16) {
            msg = prefs.getString(AppConstants.IN_APP_DISABLED_MESSAGE_SI, "");
        } else if (language == 17) {
            msg = prefs.getString(AppConstants.IN_APP_DISABLED_MESSAGE_TA, "");
        } else {
            msg = prefs.getString(AppConstants.IN_APP_DISABLED_MESSAGE_EN, "");
        }
        showErrorDialog(getActivity(), "", msg, getResources().getString(R.string.ok), "", null,
                false, "");
    }


    /**
     * Creates a non-cancelable spinner so the user cannot dismiss it while the background job
     * runs; it needs an attached activity.
     */
    protected void initProgressDialog() {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
    }

    /**
     * Rebuilds all three lists from preferences, then prices the selection. Pass true to pick a
     * default with selectDefaultOption; false keeps the current selectedOption but still refreshes
     * the adapters, summary and total.
     */
    public void loadPaymentOptions(boolean flag) {
        // The add-account row follows the stored flag, which defaults to hidden.
        if (prefs.getBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, false)) {
            addAccountView.setVisibility(View.VISIBLE);
        } else {
            addAccountView.setVisibility(View.GONE);
        }
        List<PaymentConfig> configList = new ArrayList<PaymentConfig>();
        try {
            // A missing or malformed option list is swallowed by the empty catch, and
            // userPaymentOption then keeps whatever value it had before.
            JSONArray jsonArray = new JSONArray(prefs.getString(
                    "USER_PAYMENT_OPTIONS", ""));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                PaymentConfig config = new PaymentConfig().fromJson(jsonObject);
                configList.add(config);
                // The last entry whose type matches wins. paymentType must be an integer string,
                // or the parse throws; the catch then stops the scan at that point.
                if (config.getPaymentType() == Integer.parseInt(paymentType)) {
                    userPaymentOption = config;
                }
            }
        } catch (Exception ex) {
        }
        // Every method starts enabled; a matching configuration or the type "120" rule below can
        // turn them off.
        boolean showPayByAccounts = true;
        boolean showPaybyCards = true;
        boolean showPayByPoints = true;
        boolean showPayByInApp = true;
        boolean showLoyaltyPoints = true;

        if (userPaymentOption != null) {
            showPaybyCards = userPaymentOption.isBocPaymentsEnabled();
            showPayByAccounts = userPaymentOption.isJustPayPaymentsEnabled();
            showPayByInApp = userPaymentOption.isInAppPaymentsEnabled();
            showPayByPoints = userPaymentOption.isPaymasterPointsPaymentsEnabled();
        } else if (paymentType.equalsIgnoreCase("120")) {
            this.showPayByPoints = false;
            showPaybyCards = false;
            showPayByPoints = false;
            showLoyaltyPoints = false;
        }

        // Example: a minimum of 100 and an amount of 50 remove the points entry; a missing setting
        // defaults to "0", so nothing is removed.
        if (showPayByPoints) {
            double ppMinimumLimit = Double.parseDouble(prefs.getString("voucher_min_amount_for_bills", "0"));
            // Points are not offered when the amount is below the configured minimum.
            if (Double.parseDouble(amount) < ppMinimumLimit) {
                showPayByPoints = false;
            }
        }
        // Only ever hidden here; a later reload never re-shows the account section.
        if (!showPayByAccounts) {
            payByAccountsView.setVisibility(View.GONE);
        }
        // For types other than "135", the apply row is hidden and the points section follows the
        // in-app flag. showLoyaltyPoints is reset to true or false by type, overriding the value
        // set above.
        if (!paymentType.equalsIgnoreCase("135")) {
            if (!paymentType.equalsIgnoreCase("140") &&
                    !paymentType.equalsIgnoreCase("113") &&
                    !paymentType.equalsIgnoreCase("115") &&
                    !paymentType.equalsIgnoreCase("129")
                    && !paymentType.equalsIgnoreCase("158")
                    && !paymentType.equalsIgnoreCase("152")
            ) {
                applyView.setVisibility(View.GONE);
                if (showPayByInApp) {
                    payByPointsView.setVisibility(View.VISIBLE);
                } else {
                    payByPointsView.setVisibility(View.GONE);
                }
                showLoyaltyPoints = true;
            } else {
                applyView.setVisibility(View.GONE);
                if (showPayByInApp) {
                    payByPointsView.setVisibility(View.VISIBLE);
                } else {
                    payByPointsView.setVisibility(View.GONE);
                }
                showLoyaltyPoints = false;
            }

            if (showPaybyCards) {
                payByCardsView.setVisibility(View.VISIBLE);
            } else {
                payByCardsView.setVisibility(View.GONE);
            }
        } else {
            if (showPaybyCards) {
                payByCardsView.setVisibility(View.VISIBLE);
            } else {
                payByCardsView.setVisibility(View.GONE);
            }
        }

        // Each stored JSON object is deserialized as a single PaymentCard through this Type.
        Type type = new TypeToken<PaymentCard>() {}.getType();
        List<PaymentCard> paymentCardList = new ArrayList<>();
        int cardTokenType;

        // These five types read token type 2 cards under their own add-card flag; every other type
        // lists token type 1 cards under the general flag.
        if (!paymentType.equalsIgnoreCase("135")
                && !paymentType.equalsIgnoreCase("113")
                && !paymentType.equalsIgnoreCase("115")
                && !paymentType.equalsIgnoreCase("129")
                && !paymentType.equalsIgnoreCase("118")) {
            if (prefs.getBoolean(AppConstants.ADD_CARD_ENABLED, false)) {
                addCardView.setVisibility(View.VISIBLE);
            } else {
                addCardView.setVisibility(View.GONE);
            }
            if (showPaybyCards) {
                payByCardsView.setVisibility(View.VISIBLE);
            } else {
                payByCardsView.setVisibility(View.GONE);
            }
            cardTokenType = 1;
        } else {
            if (prefs.getBoolean(AppConstants.ADD_CARGILLS_CARD_ENABLED, false)) {
                addCardView.setVisibility(View.VISIBLE);
            } else {
                addCardView.setVisibility(View.GONE);
            }
            if (!showPaybyCards) {
                payByCardsView.setVisibility(View.GONE);
            }
            cardTokenType = 2;
        }

        try {
            String userCardList = prefs.getString(AppConstants.USER_CARD_DETAILS, null);
            JSONArray jsonArray = new JSONArray(userCardList);

            // Token type 2 cards are read only when cards are enabled, or for type "135" even when
            // they are not.
            if (cardTokenType == 1 || (cardTokenType == 2 && showPaybyCards)
                    || (cardTokenType == 2 && paymentType.equalsIgnoreCase("135"))) {
                if (cardTokenType == 1) {
                    // For token type 1 every stored card is kept, with no token filter, and only
                    // while cards are enabled. A failing entry stops the loop, leaving the cards
                    // parsed before it.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        PaymentCard paymentCard =
                                new Gson().fromJson(json.toString(), type);
                        if (showPaybyCards) {
                            paymentCardList.add(paymentCard);
                        }
                    }
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        PaymentCard paymentCard =
                                new Gson().fromJson(json.toString(), type);
                        // Only cards whose token type is 2 are kept. Type "118" further keeps only
                        // cards whose card type equals DEFAULT_PAGE_INDEX.
                        if (cardTokenType == paymentCard.getTokenType()) {
                            if (paymentType.equalsIgnoreCase("118")) {
                                if (paymentCard.getCardType() == AppConstants.DEFAULT_PAGE_INDEX) {
                                    paymentCardList.add(paymentCard);
                                }
                            } else {
                                paymentCardList.add(paymentCard);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        // add refunded cards
        if (showRefundedMoney && CryptoUtils.getCardRefundedBalance(prefs) > 0.0d) {
            // A synthetic entry represents the refunded card balance. It is flagged so
            // selectDefaultOption gives it priority over ordinary cards.
            PaymentCard card = new PaymentCard();
            card.setCardRefundedMoney(true);
            double[] fees = CryptoUtils.calculateFees(Double.parseDouble(amount),
                    Integer.parseInt(productId), prefs, card,
                    Integer.parseInt(paymentType), accountNumber,
                    receiverBank);
            // The check uses the amount plus the fee for this option.
            // Example: amount 100, fee 25 gives the string "125.0".
            if (CryptoUtils.hasEnoughCardRefundedMoney("" + (Double.parseDouble(amount) + fees[0]), getActivity())) {
                card.setDisabled(false);
            } else {
                card.setDisabled(true);
            }
            paymentCardList.add(card);
        }

        List<PaymentCard> paymentAccountList = new ArrayList<>();
        // A missing or malformed account list leaves the accounts parsed so far, since the catch
        // is empty.
        if (showPayByAccounts) {
            try {
                String userCardList = prefs.getString(AppConstants.USER_BANK_ACCOUNTS, null);
                JSONArray jsonArray = new JSONArray(userCardList);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    PaymentCard paymentCard =
                            new Gson().fromJson(json.toString(), type);
                    // The account flag makes the pay button use the account limit and the account
                    // label.
                    paymentCard.setAccount(true);
                    paymentAccountList.add(paymentCard);

                    // Except for type "152", an account is disabled when amount plus its fee
                    // exceeds 49980.0. Example: 49900 + 100 = 50000 disables it; 49800 + 100 =
                    // 49900 leaves it enabled.
                    if (!paymentType.equalsIgnoreCase("152")) {
                        double[] fees = CryptoUtils.calculateFees(Double.parseDouble(amount),
                                Integer.parseInt(productId), prefs, paymentCard,
                                Integer.parseInt(paymentType), accountNumber,
                                receiverBank);
                        if ((Double.parseDouble(amount) + fees[0]) > 49980.0) {
                            paymentCard.setDisabled(true);
                        } else {
                            paymentCard.setDisabled(false);
                        }
                    }
                }
            } catch (Exception ex) {
            }
            // The refunded-account entry is added only when accounts are shown and the balance is
            // above zero. It is enabled when that balance covers the amount plus its fee.
            if (showRefundedMoney && CryptoUtils.getAccountRefundedBalance(prefs) > 0.0d) {
                PaymentCard card = new PaymentCard();
                card.setAccountRefundedMoney(true);
                double[] fees = CryptoUtils.calculateFees(Double.parseDouble(amount),
                        Integer.parseInt(productId), prefs, card,
                        Integer.parseInt(paymentType), accountNumber,
                        receiverBank);

                if (CryptoUtils.hasEnoughAccountRefundedMoney("" + (Double.parseDouble(amount) + fees[0]), getActivity())) {
                    card.setDisabled(false);
                } else {
                    card.setDisabled(true);
                }
                paymentAccountList.add(card);
            }
        }

        // These five types get no points options at all, and their points section is hidden. The
        // others append up to three entries in this order: wallet, in-app credit, loyalty points.
        List<PaymentCard> optionList = new ArrayList<>();
        if (!paymentType.equalsIgnoreCase("-9") && !paymentType.equalsIgnoreCase("118") &&
                !paymentType.equalsIgnoreCase("135") && !paymentType.equalsIgnoreCase("152")
                && !paymentType.equalsIgnoreCase("120")) {
            payByPointsView.setVisibility(View.VISIBLE);
            if ((paymentType.equalsIgnoreCase("113") || paymentType.equalsIgnoreCase("115")
                    || paymentType.equalsIgnoreCase("129")) && !showPayByInApp) {
                payByPointsView.setVisibility(View.GONE);
            }
            if (paymentType.equalsIgnoreCase("158")) {
                payByPointsView.setVisibility(View.GONE);
            }
            // The wallet entry is checked against the stored points balance times one hundred; see
            // hasEnoughPaymasterPoints.
            if (showPayByPoints) {
                PaymentCard card = new PaymentCard();
                card.setCardNumber("");
                card.setCardName(getString(R.string.paymaster_points));
                card.setDefault(false);
                double[] fees = CryptoUtils.calculateFees(Double.parseDouble(amount),
                        Integer.parseInt(productId), prefs, card,
                        Integer.parseInt(paymentType), accountNumber,
                        receiverBank);
                if (hasEnoughPaymasterPoints("" + (Double.parseDouble(amount) + fees[0]))) {
                    card.setDisabled(false);
                } else {
                    card.setDisabled(true);
                }
                card.setLoyaltyPoints(false);
                card.setInAppCredits(false);
                card.setWallet(true);
                optionList.add(optionList.size(), card);
            }
            // The in-app entry is enabled only when the in-app balance covers the amount plus this
            // option's fee.
            if (showPayByInApp) {
                PaymentCard card = new PaymentCard();
                card.setCardNumber("");
                card.setCardName(getString(R.string.in_app_credits));
                card.setDefault(false);
                card.setLoyaltyPoints(false);
                card.setInAppCredits(true);
                card.setWallet(false);

                double[] fees = CryptoUtils.calculateFees(Double.parseDouble(amount),
                        Integer.parseInt(productId), prefs, card,
                        Integer.parseInt(paymentType), accountNumber,
                        receiverBank);
                if (hasEnoughInAppCredit("" + (Double.parseDouble(amount) + fees[0]))) {
                    card.setDisabled(false);
                } else {
                    card.setDisabled(true);
                }

                optionList.add(optionList.size(), card);
            }
            // loyalty
            boolean hasSavedCardOrAcc = true;
            // Both counts include the synthetic refunded entries added above, so a refunded
            // balance alone counts as a saved card or account.
            if (paymentAccountList.size() == 0 && paymentCardList.size() == 0) {
                hasSavedCardOrAcc = false;
            }
            if (showLoyaltyPoints) {
                PaymentCard card = new PaymentCard();
                card.setCardNumber("");
                card.setCardName(getString(R.string.pay_by_loyalty_points));
                card.setDefault(false);
                card.setLoyaltyPoints(true);
                card.setInAppCredits(false);
                card.setWallet(false);
                double[] fees = CryptoUtils.calculateFees(Double.parseDouble(amount),
                        Integer.parseInt(productId), prefs, card,
                        Integer.parseInt(paymentType), accountNumber,
                        receiverBank);

                // For most types, loyalty points need enough wallet balance and at least one card
                // or account. Type "158" uses hasEnoughLoyaltyPoints instead, which ignores fees.
                if (!paymentType.equalsIgnoreCase("152") && !paymentType.equalsIgnoreCase("158")) {
                    if (hasEnoughWalletBalance("" + (Double.parseDouble(amount) + fees[0]))
                            && hasSavedCardOrAcc) {
                        card.setDisabled(false);
                    } else {
                        card.setDisabled(true);
                    }
                } else {
                    if (!hasEnoughLoyaltyPoints()) {
                        card.setDisabled(true);
                    } else {
                        card.setDisabled(false);
                    }
                }
                optionList.add(optionList.size(), card);
            }
        } else {
            payByPointsView.setVisibility(View.GONE);
        }

        // These three types get a refunded-points entry appended to the account list, enabled by
        // hasEnoughLoyaltyPoints, whether or not accounts are enabled.
        if (paymentType.equalsIgnoreCase("158")||
                paymentType.equalsIgnoreCase("152")||
                paymentType.equalsIgnoreCase("120")) {
            PaymentCard card = new PaymentCard();
            card.setCardNumber("");
            card.setCardName(getString(R.string.refunded_money_transfer_points));
            card.setDefault(false);
            if (!hasEnoughLoyaltyPoints()) {
                card.setDisabled(true);
            } else {
                card.setDisabled(false);
            }
            card.setLoyaltyPoints(false);
            card.setInAppCredits(false);
            card.setRefundedPoints(true);
            card.setWallet(false);

            paymentAccountList.add(paymentAccountList.size(), card);
        }

        // The default is chosen before the adapters receive their lists; the selected positions
        // set there take effect with the notifyDataSetChanged calls below.
        if (flag) {
            selectDefaultOption(paymentAccountList, paymentCardList, optionList);
        }
        // Each adapter gets the same amount, payment type and account number, so it can show
        // per-entry fees that match showSummary.
        paymentOptionAdapter.amount = Double.parseDouble(amount);
        paymentOptionAdapter.setItems(optionList);
        paymentOptionAdapter.paymentType = Integer.parseInt(paymentType);
        paymentOptionAdapter.accountNumber = accountNumber;
        paymentOptionAdapter.setReceiverBank(receiverBank);
        paymentOptionAdapter.notifyDataSetChanged();

        accountAdapter.amount = Double.parseDouble(amount);
        accountAdapter.setItems(paymentAccountList);
        accountAdapter.paymentType = Integer.parseInt(paymentType);
        accountAdapter.accountNumber = accountNumber;
        accountAdapter.setReceiverBank(receiverBank);
        accountAdapter.notifyDataSetChanged();

        cardAdapter.amount = Double.parseDouble(amount);
        cardAdapter.setItems(paymentCardList);
        cardAdapter.paymentType = Integer.parseInt(paymentType);
        cardAdapter.accountNumber = accountNumber;
        // The card adapter receives the bank through setSelectedOption, while the other two use
        // setReceiverBank.
        cardAdapter.setSelectedOption(receiverBank);
        cardAdapter.notifyDataSetChanged();
        // showSummary must run before updateTotal because it sets grandTotal, which updateTotal
        // copies into payableAmount.
        showSummary();
        updateTotal();
    }

    /**
     * The stored balance is compared with the amount times 100, and equality counts as enough.
     * Example: "12500" against "125.0" gives 12500.0, which is enough; "12499" is not. It reads
     * the preferences afresh from the activity instead of using prefs.
     */
    private boolean hasEnoughWalletBalance(String amount) {
        double moneyWallet = Double.parseDouble(getActivity().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                Context.MODE_PRIVATE).getString("wallet_balance", "0"));
        double amountToPayInCents = Double.parseDouble(amount) * 100;
        return !(moneyWallet < amountToPayInCents);
    }


    /**
     * Same rule as hasEnoughWalletBalance, applied to the in-app credit balance; a missing balance
     * reads as "0".
     */
    private boolean hasEnoughInAppCredit(String amount) {
        double moneyWallet = Double.parseDouble(getActivity().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                Context.MODE_PRIVATE).getString("in_app_credit_balance", "0"));
        double amountToPayInCents = Double.parseDouble(amount) * 100;
        return !(moneyWallet < amountToPayInCents);
    }

    /**
     * Same rule applied to the points balance that enables the wallet entry.
     */
    private boolean hasEnoughPaymasterPoints(String amount) {
        double moneyWallet = Double.parseDouble(getActivity().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                Context.MODE_PRIVATE).getString("paymaster_points_balance", "0"));
        double amountToPayInCents = Double.parseDouble(amount) * 100;
        return !(moneyWallet < amountToPayInCents);
    }

    /**
     * Builds a new full-screen, non-cancelable message dialog each time and keeps it in
     * errorDialog, so the buttons dismiss the latest one. Empty header and negative text hide
     * their views.
     */
    protected void showErrorDialog(Context context,
                                   String headerText, String msg, final String positiveText,
                                   final String negativeText, final DialogCallback dialogCallback,
                                   Boolean showContact, final String url) {
        errorDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_error_layout, null, false);

        com.zenvinix.mobile.custom.CustomFontTextView msgTv = view.findViewById(R.id.msg_tv);
        com.zenvinix.mobile.custom.CustomFontTextView titleTv = view.findViewById(R.id.title_tv);
        com.zenvinix.mobile.custom.CustomFontTextView urlTv = view.findViewById(R.id.tv_url);

        msgTv.setText(msg);
        RelativeLayout rlContact = view.findViewById(R.id.rl_contact);
        // Both null and the literal text "null" count as no link, so the link view is hidden.
        if (url != null && !url.equalsIgnoreCase("") && !url.equalsIgnoreCase("null")) {
            urlTv.setVisibility(View.VISIBLE);
            urlTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String newUrl = url;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        newUrl = "http://" + url;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    startActivity(intent);
                }
            });
        } else {
            urlTv.setVisibility(View.GONE);
        }


        // showContact is unboxed here, so a null value throws; callers in this class always pass
        // false.
        if (showContact) {
            rlContact.setVisibility(View.VISIBLE);
        } else {
            rlContact.setVisibility(View.GONE);
        }
        LinearLayout titleContainer = view.findViewById(R.id.title_view);
        if (headerText != null && headerText.length() > 0) {
            titleContainer.setVisibility(View.VISIBLE);
            titleTv.setText(headerText);
        } else {
            titleContainer.setVisibility(View.GONE);
        }
        CustomFontButton positiveButton = view.findViewById(R.id.option1Btn);
        CustomFontButton negativeButton = view.findViewById(R.id.option2Btn);
        // Close and call-help controls are hidden, leaving the option buttons as the only way out
        // because the dialog is not cancelable.
        view.findViewById(R.id.rlClose).setVisibility(View.GONE);
        view.findViewById(R.id.rlCallHelp).setVisibility(View.GONE);
        positiveButton.setText(positiveText);
        // Dismisses first, then runs the callback, so a callback that opens another dialog is not
        // stacked on this one.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
                if (dialogCallback != null) {
                    dialogCallback.onPositiveClick();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
                if (dialogCallback != null) {
                    dialogCallback.onNegativeClick();
                }
            }
        });
        if (negativeText != null && negativeText.length() > 0) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeText);
        } else {
            negativeButton.setVisibility(View.GONE);
        }
        // Changes the soft input mode of the host activity's window, not only this dialog's, and
        // the change stays after the dialog closes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        errorDialog.setContentView(view);
        errorDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        errorDialog.setCancelable(false);
        if (!errorDialog.isShowing()) {
            errorDialog.show();
        }
    }

    /**
     * Exceptions from show are printed and swallowed, so the progress spinner never takes the
     * dialog down.
     */
    protected void showProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Safe to call when nothing is showing; a null spinner is skipped.
     */
    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Both are bound in onViewCreated. The container starts hidden, and only showSummary's type
     * "120" branch shows it and writes transferFee into feeTv.
     */
    private LinearLayout serviceFeeAmountContainer;
    private CustomFontTextView feeTv;


}
