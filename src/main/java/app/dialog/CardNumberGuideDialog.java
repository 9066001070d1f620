/*
 * Shows a dialog with a transparent window background whose one image is either the
 * card_number_guide or the ccv_guide_image drawable. The choice comes from a boolean passed to
 * newInstance, which stores it in the arguments bundle so it survives re-creation. onViewCreated
 * reads the flag back before it picks the drawable.
 */
package app.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.R;

public class CardNumberGuideDialog extends DialogFragment {


    private static final String SHOW_CARD_NUMBER = "showCardNumber";


    private Boolean showCardNumber;

    public CardNumberGuideDialog() {
        // Required empty public constructor
    }


    /**
     * Stores the flag in the arguments. Later, true selects card_number_guide and false selects
     * ccv_guide_image.
     */
    public static CardNumberGuideDialog newInstance(Boolean showCardNumber) {
        CardNumberGuideDialog fragment = new CardNumberGuideDialog();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_CARD_NUMBER, showCardNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_card_number_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatImageView ivCardImageView = view.findViewById(R.id.iv_card_image);

        // Zero alpha on the window's decor background leaves only the inflated layout visible.
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        if (getArguments() != null) {
            showCardNumber = (Boolean) getArguments().getBoolean(SHOW_CARD_NUMBER);
        }

        ivCardImageView.setBackgroundResource(showCardNumber ? R.drawable.card_number_guide : R.drawable.ccv_guide_image);


    }


}
