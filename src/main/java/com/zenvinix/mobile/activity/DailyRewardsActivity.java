/*
 * Shows the daily rewards screen: a five-column grid of reward tiles, the user's points balance
 * and a right-hand navigation drawer. onCreate wires the views and starts two background jobs on
 * jobManager, one for the wallet balance and one for the gift list. The two main-thread EventBus
 * handlers apply the FlagList and CouponEntryB results to the grid and to the balance header. The
 * shared loading flag blocks claim taps while the gift list is being fetched. Claims and card
 * additions are started for a result, and their results trigger the refresh jobs again.
 */
package com.zenvinix.mobile.activity;

import app.jobs.GetDailyGiftsJob;
import app.jobs.WalletBalanceJob3;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.DimenRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.DailyRewardAdapter;

import app.config.AppConstants;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.events.FlagList;
import app.events.CouponEntryB;

import app.dialog.DrawerMenuFragment;

import app.callback.DrawerNotificationItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.PaymentCard;
import app.model.ReferenceItem;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import notification.NotificationHelper;

import tour.FeatureTour;

public class DailyRewardsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        DailyRewardAdapter.OnRewardClickListener {

    private static final String TAG = "DailyRewardsActivity";
    private RecyclerView rewardsRecyclerView;
    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;
    private List<ReferenceItem> rewardItems;
    private ProgressDialog progressDialog;
    private double pointsBalance;
    private LinearLayout pointsAmountLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontTextView pointsTextView, ptsLkrTextView;
    private Animation blinkAnimation, coinAnimation;
    private AppCompatImageView coinIconView, lockIconView;
    private boolean loading, balanceRequested;
    private boolean claimCompleted = false;
    private DailyRewardAdapter rewardsAdapter;
    private RelativeLayout unlockPointsView, reloadHintView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 66 comes from onClaimClicked, so a successful claim reloads both the
        // balance and the grid, with the spinner. Code 68 comes from openAddCard and reloads only
        // the balance, whatever the result. That reload re-reads the stored cards, which updates
        // the lock state.
        if (requestCode == 66 && resultCode == RESULT_OK) {
            retrievePointsBalance(false);
            requestPointsBalance(true);
            claimCompleted = true;
        } else if (requestCode == 68) {
            retrievePointsBalance(false);
        }
    }

    /**
     * Exceptions from the transaction, such as committing after the state is saved, are printed
     * and swallowed, so the screen carries on without the drawer fragment.
     */
    private void replaceFragment(Fragment fragment, final int containerViewId, final boolean addToBackStack, final String fragTag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(containerViewId, fragment);
            if (addToBackStack) {
                ft.addToBackStack(fragTag);
            }

            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view the later setup calls use must be found first. The balance and gift requests
        // below use rewardsRecyclerView for their snackbar and touch pointsTextView and
        // progressDialog.
        setContentView(R.layout.activity_daily_rewards);
        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        loading = false;
        reloadHintView = findViewById(R.id.ll_do_a_reload_to_collect);
        reloadHintView.setVisibility(View.GONE);

        ptsLkrTextView = findViewById(R.id.pts_lkr_tv);
        pointsTextView = findViewById(R.id.pointsTv);

        pointsAmountLayout = findViewById(R.id.points_amount_ll);
        rewardItems = new ArrayList<>();
        AnimationUtils mAnimationUtils = new AnimationUtils();
        blinkAnimation = mAnimationUtils.loadAnimation(this, R.anim.blink_pts);
        coinAnimation = mAnimationUtils.loadAnimation(this, R.anim.coin_icon);
        coinIconView = findViewById(R.id.coin_icon_iv);
        lockIconView = findViewById(R.id.lock_icon_iv);
        unlockPointsView = findViewById(R.id.unlock_points_view);
        unlockPointsView.setVisibility(View.GONE);
        unlockPointsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddCard();
            }
        });
        // The dialog cannot be cancelled by the user, so only hideProgress closes it, once a
        // gift-list result arrives or a balance error is handled.
        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerPlaceHolder, drawerLayout);
        // The boolean passed to closeDrawer is its animate flag, so a selected tab closes the
        // drawer with animation and an unselected one closes it at once.
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean selected) {
                drawerLayout.closeDrawer(Gravity.RIGHT, selected);
            }
        });

        setupRewardsGrid();
        prepareLayout();
        retrievePointsBalance(false);
        requestPointsBalance(true);
        // The receiver stays registered until onDestroy, so banners can appear while the activity
        // is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    /**
     * Each tile gets the same offset on all four sides, so neighbours' offsets add up. With dp5
     * there are 10dp between tiles and 5dp at the grid's edges.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        public SpacingItemDecoration(final int spacing) {
            this.spacing = spacing;
        }

        /**
         * Resolves a dimension resource to whole pixels before delegating to the pixel
         * constructor.
         */
        public SpacingItemDecoration(final Context context, final @DimenRes int spacing) {
            this(context.getResources().getDimensionPixelSize(spacing));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }

    private void setupRewardsGrid() {
        rewardsRecyclerView = findViewById(R.id.recycler_view);
        // The second argument fixes the grid at five columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5);
        rewardsRecyclerView.setLayoutManager(gridLayoutManager);
        DailyRewardsActivity.SpacingItemDecoration itemDecoration = new DailyRewardsActivity.SpacingItemDecoration(this, R.dimen.dp5);
        rewardsRecyclerView.addItemDecoration(itemDecoration);
        // while pressed, the points are shown as their LKR value
        findViewById(R.id.points_ll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the balance is zero or negative, touches are consumed without changing the
                // text. Both branches return true so that ACTION_UP is still delivered after
                // ACTION_DOWN.
                if (pointsBalance > 0) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // With a balance of 1250 the header shows 12.50 LKR while pressed, because
                        // every 100 points count as 1 LKR here.
                        double pointsLkr = pointsBalance / 100.0;
                        pointsTextView.setText(String.format(Locale.ENGLISH, "%.2f", pointsLkr));
                        ptsLkrTextView.setText(" LKR");
                        pointsTextView.startAnimation(blinkAnimation);
                        ptsLkrTextView.startAnimation(blinkAnimation);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The "#" pattern drops the fraction, so releasing restores a balance of
                        // 1250.0 as 1250 and clears the LKR suffix.
                        DecimalFormat df = new DecimalFormat("#");
                        String val = df.format(pointsBalance);
                        pointsTextView.setText(val);
                        ptsLkrTextView.setText("");
                        pointsTextView.startAnimation(blinkAnimation);
                        ptsLkrTextView.startAnimation(blinkAnimation);
                    }
                    return true;
                }
                return true;
            }
        });
    }

    private void prepareLayout() {
    }

    private void setupNavigationBar() {
        // Runs only after a successful gift-list load, so the tour appears once the grid has
        // content.
        FeatureTour.with(this)
                .setStyle(0)
                .setDuration(3)
                .setDelay(1)
                .setDuration(1)
                .show();
        FeatureTour.clear(this);
    }

    /**
     * Takes the gift-list result on the main thread. On success it builds the adapter from the
     * event's options and enabled flag. On any other name it installs an adapter with an empty
     * list, which clears the grid. In both cases it clears the loading flag set by
     * requestPointsBalance.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveDailyGiftWebJobCompletedEvent(FlagList event) {
        hideProgress();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            reloadHintView.setVisibility(View.GONE);
            rewardsAdapter = new DailyRewardAdapter(this, event.getOptions(), this, event.isEnabled());
            rewardsRecyclerView.setAdapter(rewardsAdapter);
            setupNavigationBar();
        } else {
            rewardsAdapter = new DailyRewardAdapter(this, new ArrayList<ReferenceItem>(),this,event.isEnabled());
            rewardsRecyclerView.setAdapter(rewardsAdapter);
        }
        loading = false;
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    private void showProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // An empty preference yields a count of zero. The guard matters because splitting an empty
        // string would report one item. A value such as "a\n \nb" counts as 2.
        String inAppData = preferences.getString("in_app_notifications", "");
        int itemCount = 0;
        if (inAppData.length() > 0) {
            String[] inAppItems = inAppData.split("\n \n");
            itemCount = inAppItems.length;
        }
        if (drawerPlaceHolder != null) {
            // The drawer entry at the fixed position is removed and inserted again so it shows the
            // new count.
            drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, itemCount));
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onClaimClicked(ReferenceItem rewardItem, int position, LinearLayout claimLL, AppCompatImageView loadingIcon) {
        Intent intent = null;
        // Taps are ignored while a gift-list request is in flight, so nothing is claimed from a
        // grid that is about to be replaced.
        if (!loading) {
            // Gift and scratch-card types each open their own screen. Every other type falls
            // through to the regular claim screen.
            if (rewardItem.getType() == AppConstants.REWARD_TYPE_GIFT) {
                intent = new Intent(this, ClaimGiftRewardActivity.class);
            } else if (rewardItem.getType() == AppConstants.REWARD_TYPE_SCRATCH_CARD) {
                intent = new Intent(this, ClaimScratchRewardActivity.class);
            } else {
                intent = new Intent(this, ClaimRegularRewardActivity.class);
            }
            intent.putExtra("id", rewardItem.getId());
            intent.putExtra("position", position);
            // The result returns with code 66, which onActivityResult uses to reload the balance
            // and the grid.
            startActivityForResult(intent, 66);
        }
    }

    @Subscribe
    public void retrievePointsBalance(boolean showRefresh) {
        // The points text is hidden until the balance arrives. The CouponEntryB handler makes it
        // visible again on every path.
        if (requiresNetwork()) {
            balanceRequested = false;
            jobManager.addJobInBackground(new WalletBalanceJob3());
            pointsTextView.setVisibility(View.INVISIBLE);
        } else {
            showSnackbar(rewardsRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoyaltyPointsBalanceWebJobCompletedEvent(CouponEntryB event) {
        // A null or non-success name is an error. An invalid token sends the user back to the
        // splash screen and closes this one. Temporary unavailability opens the maintenance
        // screen. Any other error just shows the old text again.
        if (event.getName() == null || !(event.getName().equalsIgnoreCase(AppConstants.SUCCESS))) {
            if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                pointsTextView.clearAnimation();
                hideProgress();
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                this.finish();

            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                pointsTextView.clearAnimation();
                pointsTextView.setVisibility(View.VISIBLE);
                hideProgress();
                openMaintenance("");
            } else {
                pointsTextView.clearAnimation();
                pointsTextView.setVisibility(View.VISIBLE);
                hideProgress();
            }
        } else if (event.getCoupon() != null) {
            try {
                DecimalFormat df = new DecimalFormat("#");
                // The amount string is parsed several times. Any parse failure jumps to the
                // NumberFormatException handler below, which shows the text again without changing
                // the lock state.
                final String val = df.format(Double.parseDouble(event.getCoupon().getAmount()));
                float newBalanceValue = Float.parseFloat(event.getCoupon().getAmount());
                // The old stored balance must be read before the new amount overwrites the
                // "wallet_balance" key. The comparison below depends on that order.
                double previousBalance = Double.parseDouble(preferences.getString("wallet_balance", "0"));
                preferencesEditor.putString("wallet_balance", "" + Double.parseDouble(event.getCoupon().getAmount()));
                preferencesEditor.commit();
                pointsBalance = Double.parseDouble(event.getCoupon().getAmount());
                double previousBalanceValue = Double.parseDouble(preferences.getString("reload_amount_in_points", "0"));
                // The stored reload amount is cleared on every successful balance update.
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                double newBalance = Double.parseDouble(preferences.getString("wallet_balance", "0"));
                // Only an increase plays the coin animation, with the new text shown when it ends.
                // For example, stored "100.0" and amount "150" gives 150 > 100, so the animation
                // runs. Equal or lower balances update the text at once.
                if (newBalance > previousBalance) {
                    coinAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            pointsTextView.setText(val);
                            pointsTextView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    coinIconView.startAnimation(coinAnimation);
                } else {
                    pointsTextView.setText(val);
                    pointsTextView.setVisibility(View.VISIBLE);
                }
                // points stay locked until a card or bank account is added
                List<PaymentCard> paymentCards = new ArrayList<>();
                String userCardDetailsValues = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
                // A missing or empty preference leaves an empty list, so an account with nothing
                // saved counts as having no cards.
                if (userCardDetailsValues != null && userCardDetailsValues.length() > 0) {
                    TypeToken<List<PaymentCard>> token = new TypeToken<List<PaymentCard>>() {
                    };
                    Gson gson = new Gson();
                    paymentCards = gson.fromJson(userCardDetailsValues, token.getType());
                }
                List<PaymentCard> bankAccounts = new ArrayList<>();
                String userBankAccountsValues = preferences.getString(AppConstants.USER_BANK_ACCOUNTS, null);
                if (userBankAccountsValues != null && userBankAccountsValues.length() > 0) {
                    TypeToken<List<PaymentCard>> token = new TypeToken<List<PaymentCard>>() {
                    };
                    Gson gson = new Gson();
                    bankAccounts = gson.fromJson(userBankAccountsValues, token.getType());
                }


                if (paymentCards.size() > 0 || bankAccounts.size() > 0) {
                    unlockPointsView.setVisibility(View.GONE);
                    lockIconView.setVisibility(View.GONE);
                    coinIconView.setVisibility(View.VISIBLE);
                    pointsTextView.setTextColor(getResources().getColor(R.color.colorBgBlue));
                    ptsLkrTextView.setTextColor(getResources().getColor(R.color.colorBgBlue));
                } else {

                    // With no card or bank account, a zero balance still gets the normal look.
                    // Only a positive balance shows the lock icon, the muted colour and the unlock
                    // view, whose tap calls openAddCard.
                    if (newBalance == 0) {
                        unlockPointsView.setVisibility(View.GONE);
                        lockIconView.setVisibility(View.GONE);
                        coinIconView.setVisibility(View.VISIBLE);
                        pointsTextView.setTextColor(getResources().getColor(R.color.colorBgBlue));
                        ptsLkrTextView.setTextColor(getResources().getColor(R.color.colorBgBlue));
                    } else {
                        coinIconView.setVisibility(View.GONE);
                        lockIconView.setVisibility(View.VISIBLE);
                        unlockPointsView.setVisibility(View.VISIBLE);
                        pointsTextView.setTextColor(getResources().getColor(R.color.colorTextBlue50));
                        ptsLkrTextView.setTextColor(getResources().getColor(R.color.colorTextBlue50));
                    }
                }
            } catch (NumberFormatException nfe) {
                pointsTextView.clearAnimation();
                pointsTextView.setVisibility(View.VISIBLE);
                nfe.printStackTrace();
            }

        } else {
            // A success name with no coupon just shows the current text again.
            pointsTextView.clearAnimation();
            pointsTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Despite its name, this method fetches the reward grid, not the balance. It sets loading
     * before queuing the job so claim taps are blocked until the FlagList result clears it. With
     * no network it leaves loading unchanged and only shows a snackbar.
     */
    public void requestPointsBalance(boolean showRefresh) {
        if (requiresNetwork()) {
            loading = true;
            jobManager.addJobInBackground(new GetDailyGiftsJob());
            if (showRefresh) {
                showProgress();
            }
        }
        else {
            showSnackbar(rewardsRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // onStart runs again after every onStop without an unregister in between. EventBus
            // rejects registering a subscriber that is already registered, and the catch absorbs
            // that.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration errors are ignored
        }
    }

    @Override
    protected void onStop() {
        // The subscription stays in place while the activity is stopped, so results that arrive
        // meanwhile are still delivered to it. It is released in onDestroy.
        super.onStop();
    }

    public void openAddCard() {
        // Without a screen lock the method returns without starting anything, so tapping the
        // unlock view does nothing.
        if (isScreenLockSet()) {
            Intent addCargillsCardActivity = new Intent(this, AddCargillsCardActivity.class);
            addCargillsCardActivity.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            addCargillsCardActivity.putExtra("AMOUNT", "1");
            // Request code 68 makes onActivityResult reload the balance after the card screen
            // closes.
            startActivityForResult(addCargillsCardActivity, 68);
        }
    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                // Only ProfileUpdate and AccountInfo payloads show a banner over the grid, using
                // the address or the account name as its text. Other payloads and intents without
                // extras are ignored.
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(rewardsRecyclerView, DailyRewardsActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo profileUpdate = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(rewardsRecyclerView, DailyRewardsActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };


    @Override
    protected void onDestroy() {
        // This undoes both registrations that outlive onStop: the local receiver from onCreate and
        // the EventBus subscription from onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
