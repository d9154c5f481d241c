/*
 * Shows a one-button message dialog with a title, content text and button label. onCreate fills
 * the fields from the arguments on first creation and from saved state after recreation.
 * onCreateDialog then builds a Holo-themed dialog from them, and the button dismisses it unless a
 * listener refuses. display adds the fragment through its own transaction.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.reader.IdRes;
import app.reader.Layouts;

/**
 * Common message dialog
 */
public class MessageDialog extends DialogFragment {

    /**
     * These keys are shared by the arguments and the saved state, so onCreate reads both the same
     * way.
     */
    private static String titleKey = "ARG_TITLE";
    private static String contentKey = "ARG_CONTENT_TEXT";
    private static String buttonKey = "ARG_BTN_TEXT";

    //args
    private String contentText, buttonText, title;
    /**
     * Applied to the content text when the dialog is built.
     */
    private int gravity = Gravity.CENTER;
    /**
     * Not kept in saved state, so after recreation it is null and the button simply dismisses.
     */
    private ConfirmListener listener;

    public static MessageDialog newInstance(String title, String content, String btnText) {
        MessageDialog message = new MessageDialog();
        Bundle args = new Bundle(3);
        args.putString(titleKey, title);
        args.putString(contentKey, content);
        args.putString(buttonKey, btnText);
        message.setArguments(args);
        return message;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(titleKey, title);
        outState.putString(contentKey, contentText);
        outState.putString(buttonKey, buttonText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View mainView = View.inflate(getActivity(), Layouts.messageDialog, null);
        Dialog dialog = new Dialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mainView);
        TextView content = mainView.findViewById(IdRes.messageContent);
        content.setText(contentText);
        content.setGravity(gravity);
        TextView t = mainView.findViewById(IdRes.title);
        t.setText(title);
        Button btn = mainView.findViewById(IdRes.messageButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If onConfirm returns false, the dialog stays open.
                if (listener == null || listener.onConfirm()) {
                    MessageDialog.this.dismiss();
                }
            }
        });
        btn.setText(buttonText);
        return dialog;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the fragment and commits the transaction; the dialog window itself is created by the
     * fragment's own lifecycle.
     */
    public void display(FragmentManager fragmentManager, String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only on first creation; after that the saved state holds the same
        // keys.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                contentText = args.getString(contentKey);
                buttonText = args.getString(buttonKey);
                title = args.getString(titleKey);
            }
        } else {
            contentText = savedInstanceState.getString(contentKey);
            buttonText = savedInstanceState.getString(buttonKey);
            title = savedInstanceState.getString(titleKey);
        }
    }

    public interface ConfirmListener {
        public boolean onConfirm();
    }

}
