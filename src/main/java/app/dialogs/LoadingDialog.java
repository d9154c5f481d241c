/*
 * Shows a single non-cancelable loading dialog with a transparent background and removes it again,
 * through two static methods that share sInstance. show creates and displays a new instance, and
 * dismissLoading closes it and always clears the reference.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.reader.Layouts;

public class LoadingDialog extends DialogFragment {

    /**
     * Only the most recently shown instance is kept; show overwrites it.
     */
    static LoadingDialog sInstance;

    public static void dismissLoading() {
        try {
            if (null != sInstance) {
                // Allowing state loss lets the dialog be dismissed after the activity has saved
                // its state. Any exception is swallowed, and when nothing is shown the call does
                // nothing.
                sInstance.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        } finally {
            sInstance = null;
        }

    }

    public static void show(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        sInstance = new LoadingDialog();
        sInstance.setCancelable(false);
        sInstance.show(manager, "loading");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.loadingDialog, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

}
