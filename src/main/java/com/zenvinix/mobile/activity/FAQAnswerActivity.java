/*
 * Shows one FAQ question with its answers, taken from the FaqItem passed in the DATA extra. The
 * question text follows the SELECTED_LANGUAGE preference, and the answers are given to a
 * FaqAnswerAdapter in a vertical list. The screen also sets up the drawer menu fragment and
 * navigation drawer, and closes the right-hand drawer when a tab selection is reported.
 */
package com.zenvinix.mobile.activity;

import android.os.Bundle;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.FaqAnswerAdapter;

import app.config.AppConstants;

import app.callback.DrawerNotificationItem;

import java.util.ArrayList;

import app.dialog.DrawerMenuFragment;

import app.model.FaqItem;

public class FAQAnswerActivity extends BaseActivity  implements DrawerMenuFragment.DrawerListener {

	private static final String TAG = "FAQAnswerActivity";

	private DrawerMenuFragment menuFragment;
	private PlaceHolderView drawerPlaceHolder;
	private DrawerLayout drawerLayout;

	private CustomFontTextView titleText;
	private CustomFontTextView questionText;
	private RecyclerView answersList;
	private FaqAnswerAdapter answersAdapter;

	/**
	 * Static accessor used by the tab selection listener set in onCreate.
	 */
	static DrawerLayout getDrawerLayout(FAQAnswerActivity activity) {
		return activity.drawerLayout;
	}

	/**
	 * Only when addToBackStack is true is the transaction added to the back stack, under the tag.
	 * Failures are only logged.
	 */
	private void replaceFragment(Fragment fragment, int layoutId, boolean addToBackStack, String tag) {
		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(layoutId, fragment);
			if (addToBackStack) {
				transaction.addToBackStack(tag);
			}
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDrawerClicked() {
		this.drawerLayout.openDrawer(Gravity.RIGHT);
	}

	@Override
	public void onBackClicked() {
		finish();
	}

	/**
	 * Counts notifications split on "\n \n" and rebuilds the drawer item at the notification
	 * position; an empty string counts as 0 rather than the 1 that split would give.
	 */
	@Override
	public void onNotificationsUpdated() {
		String notificationsData = this.preferences.getString("in_app_notifications", "");
		int notificationsLength = 0;
		if (notificationsData.length() > 0) {
			String[] notifications = notificationsData.split("\n \n");
			notificationsLength = notifications.length;
		}

		if (this.drawerPlaceHolder != null) {
			this.drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
			this.drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 4+4, this, notificationsLength));
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq_answer);

		this.drawerPlaceHolder = findViewById(R.id.drawerView);
		this.drawerLayout = findViewById(R.id.drawerLayout);

		this.titleText = findViewById(R.id.title_tv);
		this.answersList = findViewById(R.id.rvAnswers);
		this.questionText = findViewById(R.id.tvQuestion);

		this.menuFragment = DrawerMenuFragment.newInstance(true, false, false);
		replaceFragment(this.menuFragment, R.id.container_view, false, "drawer_menu_fragment");

		int selectedLanguage = this.preferences.getInt("SELECTED_LANGUAGE", 15);
		this.answersList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		this.answersAdapter = new FaqAnswerAdapter(this, new ArrayList<>(), selectedLanguage);
		this.answersList.setAdapter(this.answersAdapter);

		setupNavigationDrawer(this.drawerPlaceHolder, this.drawerLayout);
		// closeDrawer receives visible as its animate flag, so the drawer closes with animation
		// only when visible is true.
		setTabSelectionListener(new TabSelectionListener() {
			@Override
			public void setTabSelected(boolean visible) {
				FAQAnswerActivity.this.getDrawerLayout(FAQAnswerActivity.this)
						.closeDrawer(Gravity.RIGHT, visible);
			}
		});

		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getSerializable("DATA") != null) {

			// A DATA value that is not a FaqItem, or a missing question, throws here and leaves
			// the question text empty.
			try {
				FaqItem faq = (FaqItem) getIntent().getExtras().getSerializable("DATA");
				int language = this.preferences.getInt("SELECTED_LANGUAGE", 15);
				// 16 selects getQuestionSi, 17 getQuestionTa, and any other value, including the
				// default 15, getQuestionEn.
				if (language == 16) {
					this.questionText.setText(faq.getQuestion().getQuestionSi());
				} else if (language == 17) {
					this.questionText.setText(faq.getQuestion().getQuestionTa());
				} else {
					this.questionText.setText(faq.getQuestion().getQuestionEn());
				}

				this.answersAdapter.setItems(faq.getAnswers());
				this.answersAdapter.notifyDataSetChanged();

			} catch (Exception e) {
				this.questionText.setText("");
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
