/*
 * Shows a message with an OK-style left button, a cancel-style right button and a close view. The
 * texts and the noCompound flag come in through newInstance arguments. onCreate restores them from
 * the arguments on first creation or from saved state after recreation, and onCreateDialog builds
 * a titleless Holo dialog from them. The listener and gravity are plain setters that are not
 * saved: after recreation the buttons do nothing until setListener is called again, and the
 * gravity reverts to CENTER.
 */
package ru.taldenix.pocketschool.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.reader.DimenRes;
import app.reader.IdRes;
import app.reader.Layouts;

/**
 * Two-button confirmation. Each button's listener result decides whether dismiss() is called.
 */
public class ConfirmDialog extends DialogFragment {

    /**
     * Every confirm dialog is shown under this same tag.
     */
    public static final String DIALOG_TAG = "a";
    /**
     * These keys name the values in both the arguments and the saved state, so both paths restore
     * the same fields.
     */
    private static String ARG_CONTENT_KEY = "ARG_CONTENT";
    private static String ARG_LEFT_KEY = "ARG_LEFT";
    private static String ARG_RIGHT_KEY = "ARG_RIGHT";
    private static String ARG_NO_COMPOUND_KEY = "ARG_NO_COMPOUND";
    private String content;
    private String leftText;
    private String rightText;
    /**
     * When true, the left button's compound drawables are removed.
     */
    private boolean noCompound;
    private ButtonListener listener;
    /**
     * Applied in onCreateDialog, so setGravity must be called before the dialog is shown to have
     * any effect.
     */
    private int gravity = Gravity.CENTER;

    public static ConfirmDialog newInstance(String content, String leftText, String rightText,
                                            boolean noCompound) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle(4);
        args.putString(ARG_CONTENT_KEY, content);
        args.putString(ARG_LEFT_KEY, leftText);
        args.putString(ARG_RIGHT_KEY, rightText);
        args.putBoolean(ARG_NO_COMPOUND_KEY, noCompound);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The fragment framework needs a public no-argument constructor to recreate the dialog.
     */
    public ConfirmDialog() {
        super();
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // The window gets a fixed width from dimens with a wrapped height. It is skipped when
        // getActivity() is null.
        if (window != null && getActivity() != null) {
            window.setLayout(
                    getActivity().getResources().getDimensionPixelSize(DimenRes.confirmDialogWidth),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Saves the same four keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_CONTENT_KEY, content);
        outState.putString(ARG_LEFT_KEY, leftText);
        outState.putString(ARG_RIGHT_KEY, rightText);
        outState.putBoolean(ARG_NO_COMPOUND_KEY, noCompound);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View v = View.inflate(getActivity(), Layouts.confirmDialog, null);

        final Dialog dialog = new Dialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));
        // Window features have to be requested before setContentView, so this call must stay ahead
        // of it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);

        TextView content = v.findViewById(IdRes.confirmContent);
        content.setText(this.content);
        content.setGravity(gravity);
        // The close view dismisses without consulting the listener.
        View close = v.findViewById(IdRes.confirmClose);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button left = v.findViewById(IdRes.confirmLeft);
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener set, which is the case after recreation, the button does
                // nothing and the dialog stays open.
                if (listener != null) {
                    if (listener.onPositiveClick()) {
                        dismiss();
                    }
                }
            }
        });
        // Cleared after findViewById and before the texts are set; with noCompound false the
        // layout's drawables stay.
        if (noCompound) {
            left.setCompoundDrawables(null, null, null, null);
        }

        Button right = v.findViewById(IdRes.confirmRight);
        right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (listener.onNegativeClick()) {
                        dismiss();
                    }
                }
            }
        });

        left.setText(leftText);
        right.setText(rightText);
        return dialog;
    }

    /**
     * Lost on recreation, so whoever shows the dialog must set it again.
     */
    public void setListener(ButtonListener l) {
        listener = l;
    }

    public void setGravity(int gr) {
        gravity = gr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the values come from the arguments. With no arguments the strings stay
        // null and noCompound stays false.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                content = args.getString(ARG_CONTENT_KEY);
                leftText = args.getString(ARG_LEFT_KEY);
                rightText = args.getString(ARG_RIGHT_KEY);
                noCompound = args.getBoolean(ARG_NO_COMPOUND_KEY);
            }
        } else {
            // After recreation the saved state is used and the arguments are not read.
            content = savedInstanceState.getString(ARG_CONTENT_KEY);
            leftText = savedInstanceState.getString(ARG_LEFT_KEY);
            rightText = savedInstanceState.getString(ARG_RIGHT_KEY);
            noCompound = savedInstanceState.getBoolean(ARG_NO_COMPOUND_KEY);
        }
    }

    /**
     * Return true from either method to have dismiss() called after the click.
     */
    public interface ButtonListener {
        /**
         * Called for the left button. Returning false keeps the dialog open.
         */
        boolean onPositiveClick();

        boolean onNegativeClick();
    }

}
