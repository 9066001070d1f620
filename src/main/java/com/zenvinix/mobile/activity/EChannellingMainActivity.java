/*
 * Entry screen for channelling: the user picks a doctor and searches for that doctor's sessions,
 * or opens the upcoming, completed or advanced-search screens. The picker runs as
 * EChannellingUpdateWithListActivity under request code 40. onActivityResult stores the chosen
 * FaqGroup in selectedDoctor, and updateSubmitButton enables the search button only while one is
 * held. A horizontal list shows two FaqGroup entries built in onCreate, and tapping one opens the
 * channel-again screen. The screen also hosts the drawer menu and refreshes its notification
 * count.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.DoctorAdapter2;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.model.FaqGroup;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class EChannellingMainActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener{

    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;

    private DoctorAdapter2 doctorAdapter;
    private RecyclerView recyclerView;
    private TextView advancedSearchText;
    private CustomFontButton submitButton;
    private RelativeLayout doctorSelectorLayout;
    private CustomFontTextView selectedDoctorText;
    private LinearLayout upcomingLayout;
    private LinearLayout completedLayout1;
    private LinearLayout completedLayout2;
    /**
     * Null until the picker returns a doctor whose label is not "Any"; the submit button's state
     * follows it.
     */
    private FaqGroup selectedDoctor = null;

    @Override
    public void setTabSelected(boolean tab){

    }

    @Override
    public void onBackClicked(){
        finish();
    }

    @Override
    public void onDrawerClicked(){
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    public void closeDrawer(){
        if(drawerLayout != null)
            drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    private void replaceFragment(Fragment fragment, int included_Layout, boolean addToBackStack, String tag){
        try{
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(included_Layout, fragment);
            if(addToBackStack)
                transaction.addToBackStack(tag);
            transaction.commit();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationsUpdated(){
        // Splitting "" returns one element, so the empty check keeps the count at 0; two entries
        // separated by "\n \n" count 2.
        int notification_count = 0;
        String notifications = preferences.getString("in_app_notifications", "");
        if(notifications.length() > 0){
            String[] temp = notifications.split("\n \n");
            notification_count = temp.length;
        }
        if(drawerView != null){
            // Replace the drawer's notification item with one showing the current count
            int position = AppConstants.DRAWER_NOTIFICATION_POSITION;
            drawerView.removeView(position);
            drawerView.addView(position, new DrawerNotificationItem(this, 8, this, notification_count));
        }
    }

    /**
     * Must run after each change to selectedDoctor: the button is enabled with the blue background
     * when a doctor is set, and disabled with the inactive background when it is null.
     */
    private void updateSubmitButton(){
        if(selectedDoctor != null){
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // These run for every result, before the request code is checked.
        super.onActivityResult(requestCode, resultCode, data);
        closeDrawer();
        hideKeyboardFromFocus(this);
        // Only picker results are handled; code 40 matches the request started from
        // doctorSelectorLayout, and a cancelled pick leaves the selection as it was.
        if(requestCode == 40 && resultCode == RESULT_OK){
            if(data != null) {
                // data.getExtras() is assumed non-null once data is; a missing "VALUE" leaves the
                // selection unchanged.
                if(data.getExtras().getSerializable("VALUE") != null){
                    FaqGroup faqData = (FaqGroup) data.getExtras().getSerializable("VALUE");
                    // A label of exactly "Any" (case-sensitive) clears both selection and text;
                    // any other pick shows label, getNameEn and getNameSi joined by single spaces,
                    // so "Dr", "A" and "B" give "Dr A B".
                    if(!faqData.getLabel().equals("Any")){
                        selectedDoctor = faqData;
                        selectedDoctorText.setText(selectedDoctor.getLabel() + " " + selectedDoctor.getNameEn() + " " + selectedDoctor.getNameSi());
                    } else {
                        selectedDoctor = null;
                        selectedDoctorText.setText(null);
                    }
                    // Called in both branches so the button matches the new selection.
                    updateSubmitButton();
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_a_doctor);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        recyclerView = findViewById(R.id.rvChannelAgain);
        advancedSearchText = findViewById(R.id.tvAdvancedSearch);
        submitButton = findViewById(R.id.btnSubmit);
        doctorSelectorLayout = findViewById(R.id.llDoctorSelector);
        selectedDoctorText = findViewById(R.id.tvDoctor);
        upcomingLayout = findViewById(R.id.llUpcoming);
        completedLayout1 = findViewById(R.id.llCompleted1);
        completedLayout2 = findViewById(R.id.llCompleted2);

        upcomingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingUpcomingAppointmentActivity.class);
                startActivity(intent);
            }
        });

        // Both completed-appointment rows open the same screen.
        completedLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingCompletedAppointmentActivity.class);
                startActivity(intent);
            }
        });

        completedLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingCompletedAppointmentActivity.class);
                startActivity(intent);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks again even though the button is disabled while nothing is selected; if
                // reached with no doctor, a please-select dialog shows.
                if(selectedDoctor != null) {
                    Intent intent = new Intent(EChannellingMainActivity.this, EChannellingSearchResultsActivity.class);
                    intent.putExtra("DOCTOR", selectedDoctor);
                    startActivity(intent);
                } else {
                    showErrorDialog(EChannellingMainActivity.this, "", getResources().getString(R.string.please_select_a_doctor), getResources().getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0L, false);
                }
            }
        });

        advancedSearchText.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Advanced search gets the current selection, which is null until a doctor is
                // picked.
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingAdvancedSearchActivity.class);
                intent.putExtra("DOCTOR", selectedDoctor);
                startActivity(intent);
            }
        });

        setTabSelectionListener(this);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false,  false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        doctorAdapter = new DoctorAdapter2(this);
        // The adapter is bound before its items are added; notifyDataSetChanged after addDoctors
        // refreshes the list.
        recyclerView.setAdapter(doctorAdapter);
        doctorAdapter.setClickListener(new DoctorAdapter2.OnDoctorClickListener() {
            @Override
            public void onDoctorClick(FaqGroup doctor) {
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingChannelAgainActivity.class);
                startActivity(intent);
            }
        });

        doctorSelectorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EChannellingMainActivity.this, EChannellingUpdateWithListActivity.class);
                // The request code is also sent as the "REQUEST_CODE" extra; onActivityResult only
                // reads results carrying code 40.
                intent.putExtra("REQUEST_CODE", 40);
                startActivityForResult(intent, 40);
            }
        });

        // Both entries set only the two names, with no label, and fill the horizontal list.
        ArrayList<FaqGroup> tempArray = new ArrayList<>();

        FaqGroup doctor1 = new FaqGroup();
        doctor1.setNameEn("Dr. Alex Sample");
        doctor1.setNameSi("Alex Desc");
        tempArray.add(doctor1);

        FaqGroup doctor2 = new FaqGroup();
        doctor2.setNameEn("Dr. Alex Sample");
        doctor2.setNameSi("Alex Desc");
        tempArray.add(doctor2);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        doctorAdapter.addDoctors(tempArray);
        doctorAdapter.notifyDataSetChanged();
        // Sets the initial disabled state, since selectedDoctor starts null.
        updateSubmitButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Register errors are swallowed so the screen still starts; onStop unregisters without
        // such a guard.
        try{
            EventBus.getDefault()
                    .register(this);
        }
        catch(Throwable e){}
    }

    @Override
    public void onStop(){
        super.onStop();
        EventBus.getDefault()
                .unregister(this);
    }

}
