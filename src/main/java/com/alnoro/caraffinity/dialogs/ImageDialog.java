package com.alnoro.caraffinity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows one image; a tap on it closes the dialog and tells the listener.
 */
public class ImageDialog extends DialogFragment {

    private int mImageRes;
    private ImageDialogListener mListener;
    private DialogInterface mCancelTarget;

    public interface ImageDialogListener {
        void onClick();
    }

    /** cancelable: whether Back and a tap outside may close the dialog. */
    public static ImageDialog getInstance(@DrawableRes int imageRes, boolean cancelable, ImageDialogListener listener) {
        ImageDialog dialog = new ImageDialog();
        dialog.mImageRes = imageRes;
        dialog.mListener = listener;
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /** What a cancelled dialog cancels too, such as the screen that showed it. */
    public void setCancelTarget(DialogInterface target) {
        mCancelTarget = target;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelTarget != null) {
            mCancelTarget.cancel();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView image = new ImageView(getActivity());
        image.setImageResource(mImageRes);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onClick();
                }
            }
        });
        dialog.setContentView(image);
        return dialog;
    }
}
