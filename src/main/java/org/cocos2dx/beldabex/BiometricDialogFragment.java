package org.cocos2dx.beldabex;

import androidx.fragment.app.DialogFragment;

/**
 * The dialog that the biometric prompt is shown from. It is dismissed on an error and cancelled on
 * success; either way the activity skips the focus change that follows the dialog closing.
 */
public class BiometricDialogFragment extends DialogFragment {
    private AppActivity mActivity;

    public BiometricDialogFragment() {
    }

    public void setInfo(AppActivity activity) {
        mActivity = activity;
    }

    @Override
    public void dismiss() {
        if (mActivity != null) {
            mActivity.dialogWillClose();
        }
        super.dismissAllowingStateLoss();
    }

    public void cancel() {
        dismiss();
    }
}
