/*
 * Shows one book classified taken from the DATA extra of the launching intent, filling the text
 * fields, price and image pager from it. The IS_MY_LISTING extra chooses an owner view, with a
 * status badge and possible unlist and extend actions, or a visitor view, which queues a
 * view-count job and offers call and chat links. Unlisting runs through a confirmation popup, a
 * background job and an EventBus event handled on the main thread. A local broadcast receiver
 * shows push messages as banners, and the fromDeepLink extra makes every close path start the
 * dashboard first.
 */
package com.zenvinix.mobile.activity;

import app.jobs.UnlistClassifiedJob;
import app.jobs.UpdateViewCountJob;
import app.adapters.ImagePagerAdapter;
import app.callback.DrawerNotificationItem;
import app.events.TextPairA;
import app.dialog.CheckBoxDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.model2.Classified;
import app.model3.Member;
import app.config.AppConstants;
import app.config.CryptoUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.pharmacy.ZoomImageActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;

import notification.NotificationHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Hosts the navigation drawer set up by BaseActivity and receives drawer, dialog, keyboard and tab
 * callbacks through the interfaces it implements.
 */
public class ClassifiedDetailsBookActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener,
        BaseActivity.KeyboardVisibilityListener,
        CheckBoxDialog.CheckBoxDialogListener,
        ConfirmationDialog.ConfirmationListener {


    public static final String TAG = "ClassifiedDetailsBookActivity";
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout btnBack;
    /**
     * Set only from the DATA extra in onCreate and null otherwise; setupUi checks it before use,
     * while the click handlers and the unlist job read it directly.
     */
    private Classified classified;
    private CustomFontTextView tvTitle, tvDescription, tvAmount, tvExpiresOn, tvViews, tvBookCategory, tvPublisher,
            tvIsbn, tvLanguage, tvYear, tvStatus, tvAuthors, tvCoverType;
    private RelativeLayout llBackground, rlCart;
    private ImagePagerAdapter imageAdapter;
    private ViewPager viewPager;
    private PageIndicatorView pageIndicator;
    /**
     * Image entries for the pager, each a JSON object with a single imageName key; after a removal
     * the list is handed back to imageAdapter and the adapter is notified.
     */
    private ArrayList<JSONObject> images = new ArrayList<>();

    private boolean isLoaded = false;
    private CustomFontButton btnExtend;
    private CustomFontButton btnUnlist;
    /**
     * True only when the intent carries IS_MY_LISTING as true; it decides between the owner and
     * visitor layouts in onCreate.
     */
    private boolean isMyListing = false;
    private RelativeLayout rlContact;
    private LinearLayout llCall, llChat;

    private LinearLayout btnShare;
    /**
     * When true, each close path starts DashboardActivity before this screen finishes.
     */
    private boolean fromDeepLink = false;

    /**
     * Handles NOTIFICATED_RECIEVED local broadcasts; only a ProfileUpdate or AccountInfo payload
     * under push_intent_data produces a banner, and an intent with no extras or another payload
     * type is ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() == null) {
                return;
            }
            if (intent.getSerializableExtra("push_intent_data") == null) {
                return;
            }
            if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                ProfileUpdate update = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                // The banner is anchored to btnBack, which onCreate assigns before registering
                // this receiver.
                NotificationHelper.getInstance().make(btnBack, ClassifiedDetailsBookActivity.this,
                        NotificationHelper.TYPE_DEFAULT, update.getMessage(), NotificationHelper.DURATION_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
                return;
            }
            if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                AccountInfo info = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance().make(btnBack, ClassifiedDetailsBookActivity.this,
                        NotificationHelper.TYPE_DEFAULT, info.getMessage(), NotificationHelper.DURATION_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    /**
     * Shows the loading indicator and queues UnlistClassifiedJob for the current classified id;
     * the indicator is hidden again when a TextPairA event reaches
     * onPostClassifiedsUnlistWebJobCompletedEvent.
     */
    private void reloadClassified() {
        showLoading();
        jobManager.addJobInBackground(new UnlistClassifiedJob(classified.getId()));
    }

    /**
     * Runs as the last step of onCreate, after the intent data has been applied to the views.
     */
    private void setupUi() {
        rlCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        preferences.getInt("SELECTED_LANGUAGE", 15);
        // This overwrites the title set from getTitle in onCreate, so the book title is what stays
        // on screen.
        if (classified != null) {
            tvTitle.setText(classified.getBookTitle());
        }
        onLayoutReady();
    }


    @Override
    public void setTabSelected(boolean tabSelected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {

    }

    @Override
    public void onSubmitted(String action, int code, Serializable data) {

    }

    @Override
    public void onPositive(int code, boolean isChecked) {

    }

    @Override
    public void onNegative(int code, boolean isChecked) {

    }

    /**
     * Same close behaviour as onBackPressed and the btnBack click: with fromDeepLink set, the
     * dashboard is started before finish, so closing this screen leaves the dashboard open.
     */
    @Override
    public void onBackClicked() {
        if (fromDeepLink) {
            Intent intent = new Intent(ClassifiedDetailsBookActivity.this, DashboardActivity.class);
            ClassifiedDetailsBookActivity.this.startActivity(intent);
        }
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // Opens the drawer attached to the right edge of drawerLayout.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }


    /**
     * Whatever the action, code and data, this callback shows loading and starts the unlist job,
     * so it depends on classified having been set from the DATA extra.
     */
    @Override
    public void onRejected(String action, int code, Serializable data) {
        reloadClassified();
    }

    /**
     * Rebuilds the drawer's notification entry with the number of stored in-app notifications.
     */
    @Override
    public void onNotificationsUpdated() {
        int size = 0;
        String notificaitons = preferences.getString("in_app_notifications",
                "");
        // The length check keeps an empty preference at zero, since splitting an empty string
        // yields one element; two messages separated by a newline, a space and a newline split
        // into two entries, giving a count of 2.
        if (notificaitons.length() > 0) {
            String[] arr = notificaitons.split("\n \n");
            size = arr.length;
        }
        // Removing and then adding at the same position replaces the item in place; nothing
        // happens before drawerView is found in onCreate.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, size));
        }
    }

    /**
     * Results, including the one for request code 401 from the extend flow, are only passed on to
     * the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        if (fromDeepLink) {
            Intent intent = new Intent(ClassifiedDetailsBookActivity.this, DashboardActivity.class);
            ClassifiedDetailsBookActivity.this.startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up before the DATA branch below because that branch writes to them; the
        // drawer, back button, receiver and setupUi follow after it.
        setContentView(R.layout.classified_details_book_activity);

        btnShare = findViewById(R.id.btnShare);
        btnUnlist = findViewById(R.id.btnUnlist);
        tvCoverType = (CustomFontTextView) findViewById(R.id.tvCoverType);
        tvAuthors = (CustomFontTextView) findViewById(R.id.tvAuthors);
        rlContact = findViewById(R.id.rlContact);

        tvTitle = findViewById(R.id.tvTitle);
        tvDescription = (CustomFontTextView) findViewById(R.id.tvDescription);
        llBackground = findViewById(R.id.llBackground);
        tvViews = (CustomFontTextView) findViewById(R.id.tvViews);
        tvAmount = (CustomFontTextView) findViewById(R.id.tvAmount);
        rlCart = (RelativeLayout) findViewById(R.id.rlCart);
        tvExpiresOn = (CustomFontTextView) findViewById(R.id.tvExpiresOn);
        llChat = (LinearLayout) findViewById(R.id.llChat);
        llCall = findViewById(R.id.llCall);

        tvBookCategory = (CustomFontTextView) findViewById(R.id.tvBookCategory);
        tvPublisher = (CustomFontTextView) findViewById(R.id.tvPublisher);
        tvIsbn = (CustomFontTextView) findViewById(R.id.tvISBN);
        tvLanguage = (CustomFontTextView) findViewById(R.id.tvLanguage);
        tvYear = (CustomFontTextView) findViewById(R.id.tvYear);

        btnExtend = findViewById(R.id.btnExtend);
        tvStatus = (CustomFontTextView) findViewById(R.id.tvStatus);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The text is the stored deep-link prefix, a space, the base URL, the category's
                // deep-link name, then ?q= with the unique id; with no stored prefix it starts
                // with a space.
                String message = preferences.getString("classifieds_deeplink_message", "") + " " + AppConstants.BRANCH_CLASSIFIEDS_BASE_URL + classified.getClassifiedCategory().getDeepLinkName() + "?q=" + classified.getUniqueId();
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                // The same message is also used as the chooser's title.
                startActivity(Intent.createChooser(sendIntent, message));
            }
        });

        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);

        imageAdapter = new ImagePagerAdapter(this);
        imageAdapter.setCanRemove(false);
        viewPager.setAdapter(imageAdapter);

        // Each flag keeps its false default when its extra is absent.
        if (getIntent().hasExtra("IS_MY_LISTING")) {
            isMyListing = getIntent().getBooleanExtra("IS_MY_LISTING", false);
        }
        if (getIntent().hasExtra("fromDeepLink")) {
            fromDeepLink = getIntent().getBooleanExtra("fromDeepLink", false);
        }
        if (getIntent().hasExtra("DATA")) {
            classified = (Classified) getIntent().getSerializableExtra("DATA");
            // Owner view: contact actions are hidden and the status badge is shown, chosen first
            // by expiry and then by recordStatus.
            if (isMyListing) {
                rlContact.setVisibility(View.GONE);
                if (!classified.isExpired()) {
                    // Status 2 shows approved and is the only case that shows the unlist button; 1
                    // shows pending and also hides the view count, 3 shows rejected, and any other
                    // value shows n/a. An expired listing shows expired whatever its status.
                    if (classified.getRecordStatus() == 2) {
                        tvStatus.setBackground(getDrawable(R.drawable.border_green));
                        tvStatus.setText(getString(R.string.approved));
                        btnUnlist.setVisibility(View.VISIBLE);
                    } else if (classified.getRecordStatus() == 1) {
                        tvStatus.setBackground(getDrawable(R.drawable.border_yellow));
                        tvStatus.setText(getString(R.string.pending));
                        tvViews.setVisibility(View.GONE);
                        btnUnlist.setVisibility(View.GONE);
                    } else if (classified.getRecordStatus() == 3) {
                        tvStatus.setBackground(getDrawable(R.drawable.border_red));
                        tvStatus.setText(getString(R.string.rejected));
                        btnUnlist.setVisibility(View.GONE);
                    } else {
                        tvStatus.setBackground(getDrawable(R.drawable.border_red));
                        tvStatus.setText("n/a");
                        btnUnlist.setVisibility(View.GONE);
                    }
                } else {
                    tvStatus.setBackground(getDrawable(R.drawable.border_grey));
                    tvStatus.setText(getString(R.string.expired));
                    btnUnlist.setVisibility(View.GONE);
                }
                tvStatus.setVisibility(View.VISIBLE);
            } else {
                // Visitor view: a view-count job is queued with the id as a string, and the
                // owner-only status, views and unlist controls are hidden.
                jobManager.addJobInBackground(new UpdateViewCountJob("" + classified.getId()));
                tvStatus.setVisibility(View.GONE);
                tvViews.setVisibility(View.GONE);
                btnUnlist.setVisibility(View.GONE);
            }
            btnUnlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Code 101 identifies this confirmation, and no member is attached to it.
                    showConfirmationPopup(getString(R.string.are_you_sure_to_unlist_this_classified), 101, null);
                }
            });
            tvTitle.setText(classified.getTitle());
            // Locale.ENGLISH fixes a dot separator and two decimals whatever the device locale, so
            // a price of 1250.5 shows as 1250.50 after the currency label and a space.
            tvAmount.setText(getString(R.string.lkr) + " " +
                    String.format(Locale.ENGLISH, "%.2f", classified.getBookPrice()));
            tvDescription.setText(classified.getDescription());
            tvExpiresOn.setText(getString(R.string.this_classified_expires_on) + " " + CryptoUtils.formatDate(classified.getExpiryDate(), "dd-MM-yyyy"));
            llCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the contact number filled in and leaves
                    // placing the call to the user.
                    callIntent.setData(Uri.parse("tel:" + classified.getContact()));
                    startActivity(callIntent);
                }
            });
            llChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://wa.me/" + preferences.getString(AppConstants.COUNTRY_CODE, "") + classified.getContact()));
                    startActivity(sendIntent);
                }
            });
            // Only counts above 1 take the plural label: 5 gives "5 views", while 1 and 0 both use
            // the singular label.
            if (classified.getViews() > 1)
                tvViews.setText("" + classified.getViews() + " " + getString(R.string.views));
            else
                tvViews.setText("" + classified.getViews() + " " + getString(R.string.view));

            tvBookCategory.setText(classified.getBookCategory());
            tvPublisher.setText(classified.getBookPublisher());
            tvIsbn.setText(classified.getBookIsbn());
            tvLanguage.setText(classified.getBookLanguage());
            tvYear.setText(classified.getBookYear());
            tvAuthors.setText(classified.getBookAuthors());
            tvCoverType.setText(classified.getBookCoverType());

            // Each image name becomes an object with one imageName key; if getImages returns null
            // or a put throws, the catch leaves images holding the entries added so far.
            try {
                ArrayList<String> imgArray = classified.getImages();
                for (String imgChild : imgArray) {
                    JSONObject imgObj = new JSONObject();
                    imgObj.put("imageName", imgChild);
                    images.add(imgObj);
                }

            } catch (Exception ex) {
            }

            // Extend is offered only on the owner's approved listing that is either expired or
            // flagged by isShowExtendOption.
            if (isMyListing && classified.getRecordStatus() == 2 && (classified.isExpired() || classified.isShowExtendOption())) {
                btnExtend.setVisibility(View.VISIBLE);
                btnExtend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        android.content.Intent intent = new android.content.Intent(
                                ClassifiedDetailsBookActivity.this,
                                ClassifiedsPaymentActivity.class);
                        // The whole classified goes to the payment screen, whose result comes back
                        // under request code 401.
                        intent.putExtra("EXTEND_DATA", classified);
                        ClassifiedDetailsBookActivity.this.startActivityForResult(
                                intent, 401);
                    }
                });
            } else {
                btnExtend.setVisibility(View.GONE);
            }
            // One indicator dot per image; the page listener below moves the selected dot as the
            // pager changes page.
            pageIndicator.setCount(images.size());
            pageIndicator.setSelected(R.color.app_color_blue);
            pageIndicator.setSelected(0);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    pageIndicator.setSelected(position);
                }
            });

            imageAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
                @Override
                public void onImageSelected(JSONObject object) {

                }

                @Override
                public void onImageOpened(String url) {
                    Intent intent = new Intent(ClassifiedDetailsBookActivity.this, ZoomImageActivity.class);
                    intent.putExtra("ImgUrl", url);
                    startActivity(intent);
                }


                // Drops the entry at the reported position, then gives the list back to the
                // adapter and refreshes it.
                @Override
                public void onImageRemoved(int position) {
                    images.remove(position);
                    imageAdapter.setImages(images);
                    imageAdapter.notifyDataSetChanged();
                }
            });
            // Keeps up to ten pages on each side of the current page alive while swiping.
            viewPager.setOffscreenPageLimit(10);
            imageAdapter.setEditable(true);
            // Passes the stored access token to the adapter, or an empty string when none is
            // stored.
            imageAdapter.setAuthorization(preferences.getString(AppConstants.ACCESS_TOKEN, ""));
            imageAdapter.setImages(images);
            imageAdapter.notifyDataSetChanged();
        }

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        btnBack = findViewById(R.id.btnBack);

        // Same close path as onBackClicked and onBackPressed.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromDeepLink) {
                    Intent intent = new Intent(ClassifiedDetailsBookActivity.this, DashboardActivity.class);
                    ClassifiedDetailsBookActivity.this.startActivity(intent);
                }
                finish();
            }
        });

        // Needs drawerView and drawerLayout, which are found just above.
        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);
        // Registered only after btnBack is assigned, since the receiver anchors its banners to it;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                this.notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        setupUi();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationReceiver);
        // Pairs with the registration in onStart; onStop does not unregister, so events keep
        // arriving until the activity is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUnlistWebJobCompletedEvent(TextPairA event) {
        // A success title sets RESULT_OK for the caller and closes the screen; any other title
        // keeps it open and shows an error dialog.
        hideLoading();
        if (event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Falls back to the default error message when the body is null, empty or the text
            // "null" in any letter case.
            showErrorDialog(this, null, (event.getBody() == null || event.getBody().equalsIgnoreCase("")
                            || event.getBody().equalsIgnoreCase("null")) ?
                            getString(R.string.default_error_message) : event.getBody(),
                    getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration errors are swallowed so onStart always completes. onDestroy unregisters,
        // so a result that arrives while stopped still reaches this screen.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Shows a ConfirmationDialog built from the message, code and member through the support
     * fragment manager, under a fixed tag.
     */
    private void showConfirmationPopup(String msg, int code, Member member) {
        FragmentManager fm = getSupportFragmentManager();
        ConfirmationDialog editPostativeDialog = ConfirmationDialog.newInstance(msg, code, member);
        editPostativeDialog.show(fm, "app_confirmation_popup");
    }

    /**
     * Called at the end of setupUi, after the title has been set.
     */
    public void onLayoutReady() {

    }
}
