/*
 * Lists the bank accounts a loan can be paid to. onCreate installs the drawer menu fragment and
 * the navigation drawer, gives the RecyclerView a vertical layout, and then queues a
 * LoanBankAccountsJob in the background if a network is available. The outcome comes back as a
 * JsonItems event on the main thread, and its handler either builds a BankAccountAdapter from the
 * returned array or opens the maintenance screen. The subscription lasts from onStart to onStop,
 * and the handler is not sticky, so a result posted while the activity is stopped never reaches
 * it.
 */
package com.zenvinix.mobile.activity;

import app.jobs.LoanBankAccountsJob;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.adapters.BankAccountAdapter;

import app.events.JsonItems;

import app.dialog.DrawerMenuFragment;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class LoanPayToAccountsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {
	private static final String TAG= LoanPayToAccountsActivity.class.getSimpleName();
	private BankAccountAdapter adapter;
	private DrawerLayout drawerLayout;
	private TextView titleText;
	private PlaceHolderView drawerView;
	private DrawerMenuFragment drawerMenuFragment;

	/**
	 * Puts fragment into container and adds it to the back stack under fragmentTag only when
	 * asked. Any exception is printed and the transaction is dropped, leaving the container as it
	 * was; one example is the IllegalStateException a commit throws after state has been saved.
	 */
	private void replaceFragment(Fragment fragment, int container, boolean isAddToBackStack, String fragmentTag) {
		try {
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(container, fragment);
			if (isAddToBackStack) ft.addToBackStack(fragmentTag);
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private RecyclerView recyclerView;
	/**
	 * Only the event handler hides the loading indicator shown here, so it stays up until a
	 * JsonItems event arrives. With no network, nothing is queued and the snackbar is anchored to
	 * the title view.
	 */
	private void fetchPayToBankAccounts() {
		if(requiresNetwork()) {
			jobManager.addJobInBackground(new LoanBankAccountsJob());
			showLoading();
		}
		else {
			hideLoading();
			showSnackbar(titleText, getString(R.string.no_internet_connetion));
		}
	}

	@Override
	public void setTabSelected(boolean isSelected) {

	}

	@Override
	public void onBackClicked() {
		finish();
	}

	@Override
	public void onDrawerClicked() {

	}

	@Override
	public void onNotificationsUpdated() {
		String savedNotifications = preferences.getString("in_app_notifications", "");
		int notificationCount = 0;
		// Entries are separated by "\n \n", so "a\n \nb" counts 2. The length check keeps an empty
		// string at 0, because splitting "" yields one empty element.
		if (savedNotifications.length() > 0) notificationCount = savedNotifications.split("\n \n").length;
		if (drawerView != null) {
			// The old item is removed before the new one is added at the same position, so the
			// drawer keeps a single notification item there, showing the fresh count.
			drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
			drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, LoanPayToAccountsActivity.this, notificationCount));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed(), which finishes the activity, so it
		// closes with RESULT_OK.
		setResult(RESULT_OK);
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loan_pay_to_accounts);
		titleText = findViewById(R.id.paymaster_tittle);

		drawerView = findViewById(R.id.drawerView);
		drawerLayout = findViewById(R.id.drawerLayout);

		drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
		replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
		setupNavigationDrawer(drawerView, drawerLayout);

		recyclerView = findViewById(R.id.rv);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
		fetchPayToBankAccounts();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetPayToBankAccountsWebJobCompletedEvent(final JsonItems items) {
		hideLoading();
		// Names are compared case-insensitively. SUCCESS with a non-empty array fills the list,
		// while SUCCESS with a null or empty array shows an empty list. TEMPORARILY_UNAVAILABLE
		// opens the maintenance screen and leaves the current adapter in place. Any other name,
		// including null, also shows an empty list.
		if(items.getName() != null && items.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
			if(items.getItems() != null && items.getItems().length() > 0) {
				adapter = new BankAccountAdapter(this, items.getItems());
				recyclerView.setAdapter(adapter);
			}
			else {
				adapter = new BankAccountAdapter(this, new JSONArray());
				recyclerView.setAdapter(adapter);
			}
		}
		else if(items.getName() != null && items.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE))
			openMaintenance("");
		else {
			adapter = new BankAccountAdapter(this, new JSONArray());
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			EventBus.getDefault().register(this);
		} catch (Throwable t) {
			// registration failures are ignored
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
}
