/*
 * Provides a header with back and drawer buttons and a bell icon, and reports clicks to the host
 * activity through DrawerListener. Three flags from newInstance are read in onCreate: one hides
 * the drawer button, one hides back, and one swaps the back icon for a close icon. The bell shows
 * only while the drawer is visible and the stored "in_app_notifications" string is non-empty. That
 * test runs in onViewCreated and again for each matching local broadcast. The receiver is
 * registered in onViewCreated and unregistered in onDestroyView, so updates reach the view only
 * while it exists.
 */
package app.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AppConstants;

import com.zenvinix.mobile.R;

public class DrawerMenuFragment extends AppBaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String TAG = "DrawerMenuFragment";

    private boolean hideDrawer;
    private boolean hideBack;
    /**
     * Stays false unless arguments are present.
     */
    private boolean useCloseIcon = false;

    private DrawerListener listener;
    /**
     * Kept as a field because notification handling updates it after onViewCreated returns. It is
     * null until the view is created.
     */
    private AppCompatImageView bellIcon;

    public interface DrawerListener {
        void onDrawerClicked();

        void onNotificationsUpdated();

        void onBackClicked();
    }


    public DrawerMenuFragment() {
        super();
        // Required empty public constructor
    }


    public static DrawerMenuFragment newInstance(boolean hideDrawer, boolean hideBack, boolean useCloseIcon) {
        DrawerMenuFragment fragment = new DrawerMenuFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, hideDrawer);
        args.putBoolean(ARG_PARAM2, hideBack);
        args.putBoolean(ARG_PARAM3, useCloseIcon);
        fragment.setArguments(args);
        return fragment;
    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing push type reads as 0. Only type 10 is passed on, and every other value is
            // ignored.
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (pushType == 10) {
                handleNotificationIntent(intent);
            }
        }
    };

    /**
     * A missing "action" extra counts as 0. For action 7 the host is notified first, then the bell
     * is recomputed by the same rule used in onViewCreated. With hideDrawer false, any non-empty
     * stored string shows the bell and an empty one hides it.
     */
    private void handleNotificationIntent(Intent intent) {
        int action = 0;
        if (intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        }

        if (action == 7) {
            if (listener != null)
                listener.onNotificationsUpdated();
            String notifications = preferences.getString("in_app_notifications", "");
            if (!hideDrawer && notifications.length() > 0) {
                bellIcon.setVisibility(View.VISIBLE);
            } else {
                bellIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement DrawerListener, otherwise attaching throws.
        if (context instanceof DrawerListener) {
            listener = (DrawerListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hideDrawer = getArguments().getBoolean(ARG_PARAM1);
            hideBack = getArguments().getBoolean(ARG_PARAM2);
            useCloseIcon = getArguments().getBoolean((ARG_PARAM3));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_drawer_menu, container, false);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view is torn down keeps broadcasts from touching bellIcon on a
        // discarded view. It pairs with the registration in onViewCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after detach. The click handlers and the notification path check for null before
        // calling it.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout backBtn = view.findViewById(R.id.backBtn);
        RelativeLayout drawerMenuView = view.findViewById(R.id.drawer_menu_view);
        AppCompatImageView backIcon = view.findViewById(R.id.ivBack);
        if (hideDrawer) {
            drawerMenuView.setVisibility(View.GONE);
        }
        if (hideBack) {
            backBtn.setVisibility(View.GONE);
        }

        if(useCloseIcon) {
            backIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_closed));
        }
        // Looked up before the receiver is registered, so any broadcast handled afterward finds
        // the icon.
        bellIcon = view.findViewById(R.id.bell_icon);
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener(DrawerMenuFragment.this) != null) {
                    getListener(DrawerMenuFragment.this).onBackClicked();
                }
            }
        });

        drawerMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener(DrawerMenuFragment.this) != null) {
                    getListener(DrawerMenuFragment.this).onDrawerClicked();
                }
            }
        });

        // Sets the bell's starting state from the stored preference, using the same rule the
        // broadcast path applies later.
        String notifications = preferences.getString("in_app_notifications", "");
        if (!hideDrawer && notifications.length() > 0) {
            bellIcon.setVisibility(View.VISIBLE);
        } else {
            bellIcon.setVisibility(View.GONE);
        }
    }

    static DrawerListener getListener(DrawerMenuFragment drawerMenuFragment) {
        return drawerMenuFragment.listener;
    }

    /**
     * Lets code in this package run an intent through the action check without the push-type
     * filter; an intent with action 7 updates the bell even if no broadcast carried it. This must
     * only be called after onViewCreated, since bellIcon is assigned there.
     */
    static void forwardIntent(DrawerMenuFragment drawerMenuFragment, Intent intent) {
        drawerMenuFragment.handleNotificationIntent(intent);
    }
}
