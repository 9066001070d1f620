/*
 * Bottom sheet offering camera, gallery or cancel, which passes the choice to the host through
 * ImageSourceListener. The host context must implement the interface or attach throws; the
 * reference is dropped on detach, so each click checks it for null. Every option closes the sheet,
 * and cancel reports nothing.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenvinix.mobile.R;

public class ImageCaptureMethodDialog extends BottomSheetDialogFragment {
    private ImageSourceListener listener;

    public static ImageCaptureMethodDialog newInstance() {
        return new ImageCaptureMethodDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ImageSourceListener) {
            listener = (ImageSourceListener) context;
        } else throw new RuntimeException(context
                + " must implement OnEnterPasswordFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_image_capture_method, container, false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops the sheet from holding the host after detach; a late click
        // then only dismisses.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.cameraTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is reported before dismiss, while the host is still attached.
                if (listener != null) {
                    listener.onCameraSelected();
                }
                dismiss();
            }
        });
        view.findViewById(R.id.galleryTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGallerySelected();
                }
                dismiss();
            }
        });
        view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface ImageSourceListener {

        void onGallerySelected();

        void onCameraSelected();
    }
}
