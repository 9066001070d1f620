/*
 * Shows a sample photo for one loan document capture step, selected by a guide type, and lets the
 * user proceed or cancel. Each choice goes to the host Activity through LoanImageGuideListener
 * before the dialog closes. The guide type travels in the arguments under param1 and is read in
 * onCreate, before onViewCreated uses it to choose the drawable. The host must implement the
 * listener, or attaching fails.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.R;

import app.config.AppConstants;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link LoanImageGuideDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoanImageGuideDialog extends BaseProgressDialogFragment {
    /**
     * Argument key for the guide type.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String guideType;
    private final int slotCount = 4;

    private static final String TAG = LoanImageGuideDialog.class.getSimpleName();

    private LoanImageGuideListener listener;

    public LoanImageGuideDialog() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param guideType the guide type.
     *
     * @return A new instance of this dialog.
     */
    public static LoanImageGuideDialog newInstance(String guideType) {
        LoanImageGuideDialog fragment = new LoanImageGuideDialog();
        Bundle args = new Bundle();
        // Only param1 is written; the type is read back in onCreate.
        args.putString(ARG_PARAM1, guideType);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Acts only while a listener is attached: it reports the cancel, then dismisses. If the
     * listener is null, the tap neither reports nor closes.
     */
    public void onCancelClicked() {
        if (listener != null) {
            listener.onCancel();
            dismiss();
        }

    }

    /**
     * Same pattern as cancel: the host learns of the choice before the dialog is dismissed.
     */
    public void onProceedClicked() {
        if (listener != null) {
            listener.onProceed();
            dismiss();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Any context that does not implement LoanImageGuideListener causes a RuntimeException
        // while attaching.
        if (context instanceof LoanImageGuideListener) {
            listener = (LoanImageGuideListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments guideType stays null; newInstance always sets arguments.
        if (getArguments() != null) {
            guideType = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_loan_image_guide_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from EventBus at onDestroy, pairing with the registration made in onStart.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the click handlers stop calling into the old Activity.
        listener = null;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the subscriber has no @Subscribe methods or is already registered,
        // for example on a second onStart. Catching Throwable swallows those cases.
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button proceedBtn = view.findViewById(com.zenvinix.mobile.R.id.proceedBtn);
        Button cancelBtn  = view.findViewById(com.zenvinix.mobile.R.id.cancelBtn);

        AppCompatImageView loanGuideImg = view.findViewById(com.zenvinix.mobile.R.id.loanGuideImage);

        // Matching ignores case. A type outside these four leaves whatever image the layout
        // defines.
        if (guideType.equalsIgnoreCase(AppConstants.LOAN_PERSONAL_DATA_NIC_INFO)) {
            loanGuideImg.setImageResource(R.drawable.nic_front);
        } else if (guideType.equalsIgnoreCase(AppConstants.LOAN_PERSONAL_DATA_NIC_INFO_BACK)) {
            loanGuideImg.setImageResource(R.drawable.nic_back);

        } else if (guideType.equalsIgnoreCase(AppConstants.LOAN_PERSONAL_DATA_ADDRESS_INFO)) {
            loanGuideImg.setImageResource(R.drawable.billing_proof);

        } else if (guideType.equalsIgnoreCase(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO)) {
            loanGuideImg.setImageResource(R.drawable.selfie_nic_guide);
        }


        // Proceed and cancel share one path through onProceedClicked and onCancelClicked, so the
        // null-listener check applies to both.
        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProceedClicked();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClicked();
            }
        });


    }


    /**
     * Implemented by the hosting Activity, which decides what happens after each choice.
     */
    public interface LoanImageGuideListener {
        void onProceed();
        void onCancel();
    }
}
