/*
 * Lists a single doctor passed in under "DATA" and, when it is tapped, opens the book-now session
 * list for that doctor and its hospital. onCreate wraps the FaqGroup extra in a one-item list for
 * ChannelAdapter, whose click callback hands back a PersonalDetails. That object, and a
 * UserDetails built from it, are forwarded as "DATA" and "HOSPITAL". The screen also hosts the
 * drawer menu and refreshes its notification item when notifications change.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ChannelAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.model.FaqGroup;
import app.model.PersonalDetails;
import app.model.UserDetails;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class EChannellingChannelAgainActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, DatePickerDialog.OnDateSetListener{

    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;

    private ChannelAdapter channelAdapter;
    private RecyclerView recyclerView;
    /**
     * The one entry shown in the list, set from the "DATA" extra in onCreate.
     */
    private FaqGroup doctor;

    @Override
    public void setTabSelected(boolean tab){

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth){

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
            // When the flag is false the transaction is marked as not allowed on the back stack,
            // so a later addToBackStack on it throws IllegalStateException; any exception is
            // printed and the screen goes on without the drawer fragment.
            if(addToBackStack)
                transaction.addToBackStack(tag);
            else
                transaction.disallowAddToBackStack();
            transaction.commit();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private void clearState(){

    }

    @Override
    public void onNotificationsUpdated(){
        int notification_count = 0;
        String notifications = preferences.getString("in_app_notifications", "");
        // Splitting "" would give one element, so the length check keeps the count at 0 when there
        // are no notifications; "a\n \nb" counts 2.
        if(notifications.length() > 0){
            String[] temp = notifications.split("\n \n");
            notification_count = temp.length;
        }
        if(drawerView != null){
            // Replace the drawer's notification item with one showing the current count
            int position = AppConstants.DRAWER_NOTIFICATION_POSITION;
            drawerView.removeView(position);
            // Removing before adding keeps a single notification item at that position instead of
            // stacking a new one on each update.
            drawerView.addView(position, new DrawerNotificationItem(this, 8, this, notification_count));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // The result is not read; returning from any launched screen just closes the drawer and
        // hides the keyboard.
        super.onActivityResult(requestCode, resultCode, data);
        closeDrawer();
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_echannelling_channel_again);

        // getExtras() is not null-checked, so this screen must be started with extras holding a
        // FaqGroup under "DATA".
        doctor = (FaqGroup) getIntent().getExtras().getSerializable("DATA");

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        recyclerView = findViewById(R.id.rvChannelAgain);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        setTabSelectionListener(this);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false,  false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        channelAdapter = new ChannelAdapter(this);

        // The list always holds exactly this one entry; if "DATA" is absent while other extras
        // exist, that entry is null.
        ArrayList<FaqGroup> tempArray = new ArrayList<>();
        tempArray.add(doctor);
        channelAdapter.setChannels(tempArray);

        channelAdapter.setItemClickListener(new ChannelAdapter.ItemClickListener() {
            @Override
            public void onItemClick(PersonalDetails doctor) {
                // The hospital is built in the layout GetRechannelAppointmentsJob gives it: its id
                // (getBillImage) as the first name, its name (getNicBackImage) as the mobile number
                // and last name. The booking screen reads the id from getFirstName and the name
                // from getLastName.
                UserDetails hospital = new UserDetails();
                // The callback's PersonalDetails, not the FaqGroup field, is what the booking
                // screen receives as "DATA".
                hospital.setMobileNumber(doctor.getNicBackImage());
                hospital.setLastName(doctor.getNicBackImage());
                hospital.setFirstName(doctor.getBillImage());
                Intent intent = new Intent(EChannellingChannelAgainActivity.this, EChannellingBookNowListActivity.class);
                intent.putExtra("DATA", doctor);
                intent.putExtra("HOSPITAL", hospital);
                startActivity(intent);
            }
        });

        recyclerView.setAdapter(channelAdapter);
        channelAdapter.notifyDataSetChanged();

        clearState();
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
