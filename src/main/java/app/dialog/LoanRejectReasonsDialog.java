/*
 * Lists loan rejection reasons in a RecyclerView through RejectReasonAdapter2 and reports the id
 * of the tapped reason to the host Activity. The host receives it through RejectReasonListener,
 * and then the dialog closes. The title and the ResponseMessage list arrive as arguments, are read
 * in onCreate, and are bound to the adapter in onViewCreated. The view setup also fetches the
 * application's job manager and the input-method service into fields. The dialog registers with
 * EventBus in onStart, ignoring any failure.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import java.util.ArrayList;

import app.adapters.RejectReasonAdapter2;
import app.config.AppConstants;
import app.model.ResponseMessage;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link LoanRejectReasonsDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoanRejectReasonsDialog extends BaseProgressDialogFragment {
    /**
     * Argument key for the title.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument key for the serialized reason list.
     */
    private static final String ARG_PARAM2 = "param2";

    private String title;
    private ArrayList<ResponseMessage> rejectReasons;
    private RecyclerView recyclerView;
    private RejectReasonAdapter2 adapter;

    private static final String TAG = LoanRejectReasonsDialog.class.getSimpleName();

    public com.birbit.android.jobqueue.JobManager jobManager;
    private RejectReasonListener listener;


    public LoanRejectReasonsDialog() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title the title.
     *
     * @return A new instance of this dialog.
     */
    public static LoanRejectReasonsDialog newInstance(String title,ArrayList<ResponseMessage> rejectReasons) {
        LoanRejectReasonsDialog fragment = new LoanRejectReasonsDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, title);
        // ArrayList is Serializable, so the whole list is stored as a single bundle value; each
        // element must also be serializable for the bundle to be saved.
        args.putSerializable(ARG_PARAM2, rejectReasons);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Forwards the id only while a listener is attached, then dismisses. With no listener the
     * dialog stays open.
     */
    public void submitReason(int reasonID) {
        if (listener != null) {
            listener.onReasonSelected(reasonID);
            dismiss();
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Attaching to a context without RejectReasonListener throws a RuntimeException, so the
        // host must implement it.
        if (context instanceof RejectReasonListener) {
            listener = (RejectReasonListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_PARAM1);
            // Unchecked cast: the stored value must be an ArrayList of ResponseMessage, as
            // newInstance writes it.
            rejectReasons = (ArrayList<ResponseMessage>) getArguments().getSerializable(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_loan_reject_reaosns_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from EventBus, pairing with the registration in onStart.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // EventBus throws if this class has no @Subscribe methods or is already registered;
            // catching Throwable ignores both cases.
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Zero alpha hides the window's default background behind the layout.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        // Full-width window whose height wraps the list.
        getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);




        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Taken from the application singleton, so every dialog instance shares the same job
        // manager.
        jobManager = PayMasterApplication.getInstance().getJobManager();



        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);


        recyclerView = view.findViewById(com.zenvinix.mobile.R.id.rejecReasonsRV);

        // Vertical linear layout, one reason per row.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RejectReasonAdapter2(getContext());
        // A tap flows from the adapter callback to submitReason, which calls the host with
        // reason.getId().
        adapter.setListener(new RejectReasonAdapter2.RejectReasonListener() {
            @Override
            public void onReasonSelected(ResponseMessage reason) {
                submitReason(reason.getId());
                dismiss();
            }
        });

        recyclerView.setAdapter(adapter);
        // The list read in onCreate is handed over, and notifyDataSetChanged makes the
        // RecyclerView rebind the rows.
        adapter.setReasons(rejectReasons);
        adapter.notifyDataSetChanged();


    }

    InputMethodManager inputMethodManager;


    /**
     * Implemented by the hosting Activity; it receives only the numeric id of the chosen reason.
     */
    public interface RejectReasonListener {
        void onReasonSelected(int reasonID);
    }
}
