/*
 * Shows the image paths passed in the IMAGES_LIST extra as a single-column list of payment slips,
 * each item padded evenly on all four sides. The screen also holds the drawer menu fragment and a
 * right-hand navigation drawer. onCreate reads the extra before setupRecyclerView builds the
 * adapter, so the adapter sees the passed list, or an empty list when there are no extras.
 * EventBus registration follows onStart and onStop, and onNotificationsUpdated refreshes the
 * drawer's notification entry.
 */
package com.zenvinix.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PaymentSlipAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PaymentSlipsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, PaymentSlipAdapter.PaymentSlipListener {

	private static final String TAG = PaymentSlipsActivity.class.getSimpleName();
	private DrawerLayout drawerLayout;
	private PlaceHolderView drawerView;
	private DrawerMenuFragment drawerMenuFragment;
	private RecyclerView recyclerView;
	/**
	 * Empty until onCreate reads the extra. Bundle.getStringArrayList yields null when extras
	 * exist without the key, and that value is what the adapter then receives.
	 */
	private List<String> imagePaths;
	private PaymentSlipAdapter imageSlipsAdapter;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_slips);

		drawerView = findViewById(R.id.drawerView);
		drawerLayout = findViewById(R.id.drawerLayout);

		imagePaths = new ArrayList<>();

		drawerMenuFragment = DrawerMenuFragment.newInstance(false, false, false);
		// The drawer menu fragment is placed into container_view, and the transaction is not
		// added to the back stack.
		showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
		setupNavigationDrawer(drawerView, drawerLayout);

		setTabSelectionListener(new TabSelectionListener() {

			@Override
			public void setTabSelected(boolean isSelected) {

				// The boolean from the drawer decides whether the close is animated.
				drawerLayout.closeDrawer(Gravity.RIGHT, isSelected);
			}

		});

		if (getIntent().getExtras() != null) {
			imagePaths = getIntent().getExtras().getStringArrayList("IMAGES_LIST");
		}

		setupRecyclerView();
	}

	/**
	 * Replaces whatever occupies the container with the fragment, recording the transaction on the
	 * back stack under the given name only when asked. Any exception from the transaction, such as
	 * committing after the state has been saved, is printed and otherwise ignored.
	 */
	private void showFragment(Fragment fragment, int id, boolean isBakcstack, String name) {
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(id, fragment);

			if (isBakcstack) {
				ft.addToBackStack(name);
			}

			ft.commit();
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private void setupRecyclerView() {
		recyclerView = findViewById(R.id.paymentSlipsRV);
		// A span count of 1 makes the grid a single column.
		recyclerView.setLayoutManager(new GridLayoutManager(this, 1));

		// The spacing comes from the dp5 dimension resource, converted to pixels by the context
		// constructor below.
		SpacingItemDecoration spacingDecoration = new SpacingItemDecoration(this, R.dimen.dp5);
		recyclerView.addItemDecoration(spacingDecoration);

		imageSlipsAdapter = new PaymentSlipAdapter(this, imagePaths, new PaymentSlipAdapter.PaymentSlipListener() {

		});
		recyclerView.setAdapter(imageSlipsAdapter);

		imageSlipsAdapter.setItems(imagePaths);
		imageSlipsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDrawerClicked() {
		drawerLayout.openDrawer(Gravity.RIGHT);
	}

	@Override
	public void onBackClicked() {
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();

		try {
			EventBus.getDefault().register(this);
		}
		catch (Throwable exc) {

		}
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);

		super.onStop();
	}

	/**
	 * Gives every item the same inset on all four sides, so neighbouring items are separated by
	 * twice the spacing. With 10 px spacing, for example, two slips sit 20 px apart and the list
	 * edges get 10 px.
	 */
	public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

		private final int spacing;

		public SpacingItemDecoration(int spacing) {
			this.spacing = spacing;
		}

		/**
		 * Converts the dimension resource to whole pixels with getDimensionPixelSize, then
		 * delegates to the pixel constructor.
		 */
		public SpacingItemDecoration(Context context, @DimenRes int spacing) {
			this(context.getResources().getDimensionPixelSize(spacing));
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			outRect.set(spacing, spacing, spacing, spacing);
		}
	}

	@Override
	public void onNotificationsUpdated() {
        String notificationsJson = preferences.getString("in_app_notifications", "");
        int notificationsCount = notificationsJson.length() > 0 ? notificationsJson.split("\n \n").length : 0;


        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }
}
