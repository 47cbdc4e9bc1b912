package jp.renlarix.ndk.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A spinner dialog showing a message while a page loads.
 */
public class SnwNdkProgressDialogFragment extends DialogFragment {

    public enum STYLE {
        CIRCLE
    }

    private static final String KEY_MESSAGE = "message";

    public static SnwNdkProgressDialogFragment newInstance(STYLE style) {
        SnwNdkProgressDialogFragment fragment = new SnwNdkProgressDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setMessage(String message) {
        getArguments().putString(KEY_MESSAGE, message);
    }

    /**
     * The views dismiss it from onDestroy too, after the state is saved; a spinner has no state
     * to lose.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getArguments().getString(KEY_MESSAGE));
        return dialog;
    }
}
