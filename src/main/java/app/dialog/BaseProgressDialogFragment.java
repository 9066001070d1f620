/*
 * Gives dialog fragments one non-cancelable spinner per instance, created in onViewCreated and
 * dropped in onDestroyView, plus a snackbar helper. showProgress and hideProgress act only while
 * the spinner exists, so calls before the view is created or after it is destroyed do nothing.
 */
package app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.zenvinix.mobile.R;

public class BaseProgressDialogFragment extends DialogFragment {
    //region Instance Variables
    private ProgressDialog progressDialog;
    //endregion

    protected void initProgressDialog() {
        // Each fragment keeps its own spinner, built when its view is created. Show and hide act
        // on this fragment's spinner only.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgreesTheme);
        // Back cannot close the spinner; only hideProgress does.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
    }

    protected boolean isProgressEnabled() {
        return true;
    }

    protected void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    protected void showProgress() {
        try {
            // show() can throw when the host window is already gone; the exception is printed and
            // the screen carries on without a spinner.
            if (progressDialog != null) {
                progressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public int getTheme() {
        return super.getTheme();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_dialog, container, false);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Dismissing before dropping the reference keeps the spinner from outliving its view; a
        // recreated view builds a new one.
        hideProgress();
        progressDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initProgressDialog();
    }

}
