/*
 * Shows the user's saved payment cards in a single-column list and lets them add a card, make a
 * type 1 card the default, or remove a card, alongside a navigation drawer and in-app push
 * banners. Loading the list, changing the default and deleting are queued as background jobs on
 * jobManager. Their results come back as EventBus events, handled on the main thread, so the
 * subscription made in onStart must be live when a job finishes. A successful default change or
 * delete calls requestUserCards again, whose handler rebuilds the deduplicated list, caches every
 * card in preferences and broadcasts that the list changed. Deletion takes two steps: the
 * deleted-cards count is fetched first, and its event then sends the delete for the card held in
 * selectedCard.
 */
package com.zenvinix.mobile.activity;

import listeners.ConfirmListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import models.Bill;
import models.CardDetails;
import app.model.ProfileUpdate;
import app.model.AccountInfo;

import app.config.CryptoUtils;
import app.config.AppConstants;

import ha.DeleteCardJob;
import ha.GetAllDeletedCardsJob;
import ha.GetUserCardsJob;
import ha.SetDefaultCardJob;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import notification.NotificationHelper;

import adapters.CardsAdapter;

import listeners.CardItemListener;

import app.events.DeletePaymentCardEvent;
import app.events.GetAllDeletedCardsEvent;
import app.events.GetUserCardsEvent;
import app.events.UpdateIsDefaultEvent;

import app.callback.DrawerNotificationItem;

import app.dialog.DrawerMenuFragment;

/**
 * Implements DrawerMenuFragment.DrawerListener so that the drawer menu fragment's drawer and back
 * buttons route to onDrawerClicked and onBackClicked.
 */
public class ManageCardsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private RecyclerView cardsRecyclerView;
    private CardsAdapter cardsAdapter;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private AlertDialog confirmDialog;
    private AlertDialog.Builder dialogBuilder;
    private DrawerMenuFragment drawerMenuFragment;
    private LinearLayout needHelpLayout;

    /**
     * Card the user confirmed for deletion. It is set in the delete confirmation and read when the
     * deleted-cards count arrives, so it must be set before GetAllDeletedCardsJob is queued.
     */
    private CardDetails selectedCard = null;
    /**
     * Count reported by the latest GetAllDeletedCardsEvent, stored just before the delete request
     * for selectedCard is sent.
     */
    private int deletedCardsCount = 0;
    /**
     * True only when the launching intent carried isFromDashboardAddCard set to true; it makes
     * both back paths reopen DashboardActivity.
     */
    private boolean isFromDashboardAddCard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_cards);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        cardsRecyclerView = findViewById(R.id.myPaymentMethodRv);
        needHelpLayout = findViewById(R.id.llNeedHelp);
        if(getIntent().hasExtra("isFromDashboardAddCard") && getIntent().getBooleanExtra("isFromDashboardAddCard",false)){
            isFromDashboardAddCard = true;
        }
        needHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unset contact number gives an empty string, so the chat link is then built
                // with no number in it.
                String addCardContactNumber = preferences.getString("ADD_CARD_CONTACT_NUMBER","");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + addCardContactNumber));
                startActivity(intent); 
            }
        });
        View addCardView = findViewById(R.id.add_card_view);
        addCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding is allowed when ADD_CARD_ENABLED is unset, since the default is true;
                // only an explicit false shows the disabled message.
                if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {

                    Intent addCardIntent = new Intent(ManageCardsActivity.this, AddCargillsCardActivity.class);
                    addCardIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                    addCardIntent.putExtra("AMOUNT", "1");
                    // Request code 66 is never inspected: onActivityResult reloads the card list
                    // for any returning result.
                    startActivityForResult(addCardIntent, 66);
                } else {
                    showErrorDialog(ManageCardsActivity.this, "", getResources().getString(R.string.card_adding_disabled), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                }
            }
        });

        // The drawer menu fragment is placed without a back-stack entry, so a back press is
        // handled by onBackPressed rather than popping it.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);

        // A vertical grid with one column, which lays the cards out as a plain list.
        cardsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));

        cardsAdapter = new CardsAdapter(this);
        cardsRecyclerView.setAdapter(cardsAdapter);
        cardsAdapter.setItemListener(new CardItemListener() {
            @Override
            public void onItemClicked(Bill bill) {
            }

            @Override
            public void onItemActionSelected(final Bill bill) {
                // Taps on the default toggle of a row. Locked cards and cards whose type is not 1
                // are ignored without showing any dialog.
                if (bill.getViewId() == R.id.isDefaultLl) {
                    final CardDetails cardDetails = (CardDetails) bill.getData();

                    if (cardDetails.isLocked()) {
                        return;
                    }

                    if (cardDetails.getCardType() != 1) {
                        return;
                    }

                    showConfirmDialog(ManageCardsActivity.this, getString(R.string.confirm), getString(R.string.switch_card_as_default), getString(R.string.set_as_default_uppercase), new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            requestSetDefaultCard(Long.valueOf(cardDetails.getId()));
                        }

                        @Override
                        public void onCancel() {
                            // Cancel refreshes the adapter so the rows are redrawn from the
                            // unchanged card list.
                            cardsAdapter.refresh();
                        }

                    });

                } else if (bill.getViewId() == R.id.paymentCardTv) {
                    // Taps on the card text start removal, subject to the credit and loan checks
                    // below.
                    final CardDetails cardDetails = (CardDetails) bill.getData();

                    Log.d(TAG,"INAPP_CREDIT_LOAN_ONGOING_DETAILS: "+preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS,""));
                    Log.d(TAG,"INAPP_CREDIT_LOAN_ONGOING_DETAILS: "+preferences.getBoolean(AppConstants.LOAN_ACTIVE,false));
                    // An ongoing credit is recorded as a non-empty stored string other than the
                    // text null, compared without regard to case.
                    boolean isOngoingCredit = preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "") != null && !preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "").equalsIgnoreCase("") && !preferences.getString(
                            AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "").equalsIgnoreCase("null");
                    // A card in loan status (or status 0) cannot be removed while a credit or loan is ongoing
                    if((isOngoingCredit || preferences.getBoolean(AppConstants.LOAN_ACTIVE,false))
                            && (cardDetails.getStatus() == AppConstants.LOAN_CARD_STATUS || cardDetails.getStatus() == 0))
                    {
                        // When both a credit and a loan are active, the credit message is shown
                        // instead of the loan message.
                        if(isOngoingCredit)
                        {
                            showErrorDialog(ManageCardsActivity.this, "", getString(R.string.cannot_remove_card_because_of_credit), getString(R.string.ok), "", null, false, 0,false,0, false);
                            return;
                        }
                        showErrorDialog(ManageCardsActivity.this, "", getString(R.string.cannot_remove_card_because_of_loan), getString(R.string.ok), "", null, false, 0,false,0, false);
                        return;
                    }

                    showConfirmDialog(ManageCardsActivity.this, getString(R.string.confirm), getString(R.string.are_you_sure_delete), getString(R.string.yes), new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // The card is remembered here because the delete request is only sent
                            // from onGetAllDeletedCardsWebJobCompletedEvent, once the
                            // deleted-cards count comes back.
                            selectedCard = cardDetails;
                            jobManager.addJobInBackground(new GetAllDeletedCardsJob());
                        }

                        @Override
                        public void onCancel() {
                            cardsAdapter.refresh();
                        }
                    });
                }
            }

        });

        // Initial load; its result arrives in onGetUserCardsWebJobCompletedEvent.
        requestUserCards();

        // Registered here and unregistered in onDestroy, so the two calls stay paired over the
        // activity's lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

    }

    /**
     * update drawer notification badge
     * <p/>
     * when received new notification
     */
    @Override
    public void onNotificationsUpdated() {
        int notificationCount = 0;

        final String pushNotifications = preferences.getString("in_app_notifications", "");
        // Unread notifications are stored as one string separated by newline, space, newline. Two
        // entries joined that way give a count of 2, and an empty string gives 0.
        if (pushNotifications.length() > 0) {
            String[] unread_notifications = pushNotifications.split("\n \n");
            notificationCount = unread_notifications.length;
        }

        if (drawerView != null) {
            // The drawer item at the fixed notification position is replaced by a new one carrying
            // the new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }


    private void replaceFragment(Fragment fragment, int container, boolean addToBackStack, String fragmentTag) {
        // Any failure of the transaction, such as committing after the state has been saved, is
        // printed and swallowed, and the old fragment is left in place.
        try {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(container, fragment);
            if (addToBackStack) {
                ft.addToBackStack(fragmentTag);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestUserCards() {
        // Offline, no job is queued: the loader is hidden at once and a no-connection snackbar
        // appears, so the current list stays as it is.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new GetUserCardsJob());
        } else {
            hideLoading();
            showSnackbar(cardsRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackClicked() {
        if(isFromDashboardAddCard){
            Log.d(TAG, "isFromDashboardAddCardCheck1");
            Intent i = new Intent(this, DashboardActivity.class);
            // CLEAR_TOP brings an existing DashboardActivity to the top and closes the activities
            // above it; the flag is passed back to the dashboard in the extras.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("isFromDashboardAddCard",isFromDashboardAddCard);
            startActivity(i);
        }
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetUserCardsWebJobCompletedEvent(GetUserCardsEvent getUserCardsEvent) {
        // There are three outcomes: SUCCESS builds the list, TEMPORARILY_UNAVAILABLE opens the
        // maintenance screen, and a null or any other status shows the generic error.
        if (getUserCardsEvent.getStatus() != null && getUserCardsEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // This branch hides the progress dialog that was shown for the request and returns.
            if (getUserCardsEvent.getJson() == null) {
                hideLoading();
                showSnackbar(cardsRecyclerView, getString(R.string.default_error_message));
                return;
            }
            try {
                // The cards come in the cardTokenPojo array. A missing array or required field
                // throws JSONException, which ends in the generic error below without committing
                // the preference edits.
                JSONArray cardAry = getUserCardsEvent.getJson().getJSONArray("cardTokenPojo");
                Log.d(TAG, "cardAry1: " + cardAry);

                List<CardDetails> userCardsList = new ArrayList<>();
                List<CardDetails> userCardsTemp = new ArrayList<>();

                for (int i = 0; i < cardAry.length(); i++) {
                    JSONObject cardAryJo = cardAry.getJSONObject(i);

                    // Only the id arrives encrypted. It is later parsed with Long.valueOf for the
                    // default and delete requests, so it has to decrypt to a number.
                    String id = CryptoUtils.decrypt(cardAryJo.getString("id"));
                    String cardNumber = cardAryJo.getString("cardNumber");
                    int isDefault = cardAryJo.getInt("defaultStatus");
                    int cardType = cardAryJo.getInt("cardType");
                    int tokenType = cardAryJo.getInt("tokenType");

                    Log.d(TAG, "allCards1: " + cardNumber);
                    Log.d(TAG, "allCards2: " + cardType);
                    CardDetails cardDetails = new CardDetails();
                    cardDetails.setId(id);
                    cardDetails.setCardNumber(cardNumber);
                    cardDetails.setCardType(cardType);
                    cardDetails.setTokenType(tokenType);
                    // version and paymentSource are optional and stay unset when absent.
                    if(cardAryJo.has("version")){
                        cardDetails.setVersion(cardAryJo.getString("version"));
                    }
                    if(cardAryJo.has("paymentSource")){
                        cardDetails.setPaymentSource(cardAryJo.getString("paymentSource"));
                    }

                    // Only a defaultStatus of exactly 1 marks the default card; any other value
                    // means not default.
                    cardDetails.setDefault((isDefault == 1) ? true : false);

                    userCardsList.add(cardDetails);
                    userCardsTemp.add(cardDetails);
                }

                // The stored card list is removed first so that an empty response clears the
                // cache; it is written again only when at least one card came back.
                preferencesEditor = preferences.edit();
                preferencesEditor.remove(AppConstants.USER_CARD_DETAILS);

                if (userCardsList.size() > 0) {
                    Gson gson = new Gson();
                    String userCardDetails = gson.toJson(userCardsTemp);
                    preferencesEditor.putString(AppConstants.USER_CARD_DETAILS, userCardDetails);

                    cardsRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    cardsRecyclerView.setVisibility(View.GONE);
                }

                // Build the list shown to the user, skipping cards whose number is already listed
                List<CardDetails> displayedCards = new ArrayList<>();
                // Set at the end of the first iteration so that the seeding step runs only once.
                boolean hasCeftmobileCard = false;
                for (CardDetails userCardDetailsTemp : userCardsList) {
                    Log.d(TAG, "userCardDetailsTemp4: " + userCardDetailsTemp.getCardType());
                    // On the first pass, start the list with the first type 1 card,
                    // or with the current card if there is none
                    if (!hasCeftmobileCard) {

                        // index becomes 1 only when a type 1 card is found. For example, with
                        // cards of types 2, 1, 1 the second card seeds the list, and with types 2,
                        // 2 the first card does.
                        int index = 0;
                        for (CardDetails userCardDetails : userCardsList) {
                            if (userCardDetails.getCardType() == 1) {
                                displayedCards.add(userCardDetails);
                                index++;
                                break;
                            }
                        }
                        if (index == 0) {
                            displayedCards.add(userCardDetailsTemp);
                        }
                        hasCeftmobileCard = true;
                    }

                    // Check whether this card number is already in displayedCards
                    Log.d(TAG, "userCardDetailsTemp1: " + userCardDetailsTemp.getCardType());
                    Log.d(TAG, "userCardDetailsTemp11: " + userCardDetailsTemp.getCardNumber());
                    if (displayedCards.size() > 0) {
                        Log.d(TAG, "userCardDetailsTemp2: " + userCardDetailsTemp.getCardType());
                        CardDetails partnerCard = null;
                        CardDetails comCard = null;
                        // Only types 1 and 2 fill comCard or partnerCard. A card of any other type
                        // leaves both null and is never added by this step.
                        if (userCardDetailsTemp.getCardType() == 1) {
                            partnerCard = null;
                            comCard = userCardDetailsTemp;
                        } else if (userCardDetailsTemp.getCardType() == 2) {
                            partnerCard = userCardDetailsTemp;
                            comCard = null;
                        }

                        Log.d(TAG, "secondPartnerCard comCard: " + comCard);
                        Log.d(TAG, "secondPartnerCard partnerCard: " + partnerCard);
                        boolean allowToAdd = false;
                        boolean hasSamePartnerCard = false, hasSameComCard = false;
                        // Numbers are compared without regard to case. Any match sets allowToAdd,
                        // which here means the card is already listed and is skipped.
                        for (CardDetails filteredCardsList : displayedCards) {
                            Log.d(TAG, "secondPartnerCard filteredCardsList1: " + displayedCards.size());
                            if (filteredCardsList.getCardNumber().equalsIgnoreCase(userCardDetailsTemp.getCardNumber())) {
                                if (filteredCardsList.getCardType() == 1) {
                                    Log.d(TAG, "secondPartnerCard filteredCardsList2: " + filteredCardsList.getCardType());
                                    hasSameComCard = true;
                                } else {
                                    Log.d(TAG, "secondPartnerCard filteredCardsList3: " + filteredCardsList.getCardType());
                                    hasSamePartnerCard = true;
                                }
                                allowToAdd = true;
                            }
                        }

                        // With no match, both has-same flags are still false, so the final branch
                        // adds the card by its type. For example, numbers X (type 2), X (type 1),
                        // Y (type 2) seed the list with the type 1 X card, skip both X entries,
                        // then add Y, giving two rows.
                        if (!allowToAdd) {
                            Log.d(TAG, "userCardDetailsTemp3: " + userCardDetailsTemp.getCardType());
                            if (hasSamePartnerCard && hasSameComCard) {
                                displayedCards.add(comCard);
                                Log.d(TAG, "filteredCardsList1: ");
                            } else if (hasSamePartnerCard && !hasSameComCard) {
                                displayedCards.add(partnerCard);
                                Log.d(TAG, "filteredCardsList2: ");
                            } else if (!hasSamePartnerCard && hasSameComCard) {
                                displayedCards.add(comCard);
                                Log.d(TAG, "filteredCardsList3: ");
                            } else {
                                Log.d(TAG, "filteredCardsList4: ");
                                if (comCard != null) {
                                    displayedCards.add(comCard);
                                    Log.d(TAG, "filteredCardsList5: ");
                                } else if (partnerCard != null) {
                                    displayedCards.add(partnerCard);
                                    Log.d(TAG, "filteredCardsList6: ");
                                }

                            }
                        } else {
                            Log.d(TAG, "notHasSameCard1: " + userCardDetailsTemp.getCardNumber());
                            Log.d(TAG, "notHasSameCard2: " + userCardDetailsTemp.getCardType());
                        }

                    }


                }

                // The adapter receives only the deduplicated list, while the preference cache
                // holds every parsed card.
                cardsAdapter.setCards(displayedCards);
                cardsAdapter.refresh();

                Log.d(TAG, "UserCardsCount: " + CryptoUtils.getSavedCards(preferences).size());
                Log.d(TAG, "UserAccountsCount: " + CryptoUtils.getSavedAccounts(preferences).size());

                // The preference edits are committed only on this successful path.
                preferencesEditor.commit();
                hideLoading();
                // The broadcast is sent after the commit, so the cached card list is already
                // written when it goes out.
                notifyCardsListUpdated(501);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            hideLoading();
            showSnackbar(cardsRecyclerView, getString(R.string.default_error_message));
        } else if (getUserCardsEvent.getStatus() != null && getUserCardsEvent.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            showSnackbar(cardsRecyclerView, getString(R.string.default_error_message));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletePaymentCardWebjobCompletedEvent(DeletePaymentCardEvent deletePaymentCardEvent) {
        // The loader is hidden whatever the outcome. Only a SUCCESS status reloads the list, so a
        // failed delete leaves the screen unchanged and shows no message.
        hideLoading();

        if (deletePaymentCardEvent.getStatus() != null && deletePaymentCardEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            requestUserCards();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateIsDefaultWebjobCompletedEvent(UpdateIsDefaultEvent updateIsDefaultEvent) {
        // As with deletion, a non-success status only hides the loader; the default toggle stays
        // as drawn until the next reload.
        hideLoading();

        if (updateIsDefaultEvent.getStatus() != null && updateIsDefaultEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            requestUserCards();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllDeletedCardsWebJobCompletedEvent(GetAllDeletedCardsEvent getAllDeletedCardsEvent) {
        hideLoading();

        // A null event leaves the previous count in place, but the delete request is still sent.
        if (getAllDeletedCardsEvent != null) {
            deletedCardsCount = getAllDeletedCardsEvent.getCount();
        }

        // selectedCard must have been set by the delete confirmation; its decrypted id is parsed
        // as a Long here.
        requestDeleteCard(Long.valueOf(this.selectedCard.getId()));
    }

    private void requestDeleteCard(Long cardId) {
        // Offline, the delete is dropped with only a no-connection snackbar, and selectedCard
        // stays set.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteCardJob(cardId));
        } else {
            showSnackbar(cardsRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    private void notifyCardsListUpdated(int action) {
        Intent intent = new Intent(AppConstants.CARDS_LIST_UPDATED);
        intent.putExtra("action", action);
        // Sent through the application's LocalBroadcastManager, so receivers registered for
        // CARDS_LIST_UPDATED in this process get it. The drawer is then rebuilt with the same
        // views used in onCreate.
        LocalBroadcastManager.getInstance(PayMasterApplication.getInstance().getApplicationContext()).sendBroadcast(intent);

        setupNavigationDrawer(drawerView, drawerLayout);
    }

    protected void showConfirmDialog(Context context, String title, String message, String buttonLabel, final ConfirmListener listener) {
        // The builder and dialog are kept in fields, and each call replaces the previous ones.
        dialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it and the user
        // has to pick a button. Confirm runs the listener before dismissing, while No dismisses
        // first and then calls onCancel.
        dialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                listener.onCancel();
            }
        });

        confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    private void requestSetDefaultCard(Long cardId) {
        if (requiresNetwork()) {
            showLoading();
            // The outcome arrives in onUpdateIsDefaultWebjobCompletedEvent.
            jobManager.addJobInBackground(new SetDefaultCardJob(cardId));
        } else {
            showSnackbar(cardsRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            // Only ProfileUpdate and AccountInfo payloads are shown. Any other payload, or a
            // missing one, is ignored.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {


                // A ProfileUpdate shows its address text and an AccountInfo shows its account
                // name. Both use the default banner type on a blue background, anchored to the
                // card list.
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate pushDataAlpha = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance().make(cardsRecyclerView, ManageCardsActivity.this, NotificationHelper.TYPE_DEFAULT, pushDataAlpha.getAddress(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(ManageCardsActivity.this.getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                    return;
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo pushDataBeta = (AccountInfo) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance().make(cardsRecyclerView, ManageCardsActivity.this, NotificationHelper.TYPE_DEFAULT, pushDataBeta.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(ManageCardsActivity.this.getResources().getColor(R.color.color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list is reloaded for every returning activity, whatever requestCode or resultCode,
        // including a cancelled add-card screen.
        requestUserCards();
    }

    @Override
    public void onBackPressed() {
        // This behaves the same as onBackClicked: it returns to the dashboard only for the
        // dashboard add-card flow.
        if(isFromDashboardAddCard){
            Intent i = new Intent(this, DashboardActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("isFromDashboardAddCard",isFromDashboardAddCard);
            startActivity(i);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the receiver registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any throwable from registering, such as EventBus refusing a subscriber that is
            // already registered, is ignored so that onStart still completes.
            EventBus.getDefault().register(this);
        } catch (Throwable ignore) {
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Unregistered on stop, so job results posted while the activity is stopped are not
        // delivered to these handlers.
        EventBus.getDefault().unregister(this);
    }
}
