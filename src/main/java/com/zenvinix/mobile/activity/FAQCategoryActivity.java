package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.model.EntryRef;
import app.model.FaqItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the questions of the FAQ category passed as an EntryRef in the "DATA" extra; a tapped
 * question opens FAQAnswerActivity with its FaqItem.
 */
public class FAQCategoryActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

	private DrawerMenuFragment menuFragment;
	private PlaceHolderView drawerPlaceHolder;
	private DrawerLayout drawerLayout;

	private CustomFontTextView titleText;
	private RecyclerView questionsList;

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

	@Override
	public void onNotificationsUpdated() {
		String notificationsData = this.preferences.getString("in_app_notifications", "");
		int notificationsLength = 0;
		if (notificationsData.length() > 0) {
			notificationsLength = notificationsData.split("\n \n").length;
		}

		if (this.drawerPlaceHolder != null) {
			this.drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
			this.drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 4+4, this, notificationsLength));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq_category);

		this.drawerPlaceHolder = findViewById(R.id.drawerView);
		this.drawerLayout = findViewById(R.id.drawerLayout);
		this.titleText = findViewById(R.id.title_tv);
		this.questionsList = findViewById(R.id.rvQuestions);

		this.menuFragment = DrawerMenuFragment.newInstance(true, false, false);
		replaceFragment(this.menuFragment, R.id.container_view, false, "drawer_menu_fragment");
		setupNavigationDrawer(this.drawerPlaceHolder, this.drawerLayout);

		int language = this.preferences.getInt("SELECTED_LANGUAGE", 15);
		List<FaqItem> questions = new ArrayList<>();
		if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("DATA") instanceof EntryRef) {
			EntryRef category = (EntryRef) getIntent().getExtras().getSerializable("DATA");
			questions = category.getContents();
			if (category.getFaqCategory() != null) {
				if (language == 16) {
					this.titleText.setText(category.getFaqCategory().getTitleSi());
				} else if (language == 17) {
					this.titleText.setText(category.getFaqCategory().getTitleTa());
				} else {
					this.titleText.setText(category.getFaqCategory().getTitleEn());
				}
			}
		}

		this.questionsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		this.questionsList.setAdapter(new QuestionAdapter(questions, language));
	}

	private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {
		private final List<FaqItem> items;
		private final int language;

		QuestionAdapter(List<FaqItem> items, int language) {
			this.items = items;
			this.language = language;
		}

		@NonNull
		@Override
		public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new QuestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq_question, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull QuestionViewHolder holder, int position) {
			final FaqItem item = items.get(position);
			if (item.getQuestion() != null) {
				if (language == 16) {
					holder.questionText.setText(item.getQuestion().getQuestionSi());
				} else if (language == 17) {
					holder.questionText.setText(item.getQuestion().getQuestionTa());
				} else {
					holder.questionText.setText(item.getQuestion().getQuestionEn());
				}
			}
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent answerIntent = new Intent(FAQCategoryActivity.this, FAQAnswerActivity.class);
					answerIntent.putExtra("DATA", item);
					startActivity(answerIntent);
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		class QuestionViewHolder extends RecyclerView.ViewHolder {
			final LinearLayout background;
			final CustomFontTextView questionText;

			QuestionViewHolder(View view) {
				super(view);
				background = view.findViewById(R.id.llBackground);
				questionText = view.findViewById(R.id.tvQuestion);
			}
		}
	}
}
