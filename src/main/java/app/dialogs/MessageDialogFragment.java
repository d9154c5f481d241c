/*
 * Base dialog fragment with an untitled, transparent, cancellable window and helpers that show
 * centered custom toasts. showMessage posts a ToastRunnable to a Handler made in onAttach, so
 * calls must come after attachment. show adds the fragment with commitAllowingStateLoss, so
 * showing it after the activity saves its state does not throw.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.reader.Layouts;
import app.reader.IdRes;

/**
 *  Используется для показа всплывающих сообщений в Toast
 */
public class MessageDialogFragment extends DialogFragment  {
    /**
     * Created in onAttach on the attaching thread's looper, so posted toasts run on that thread.
     */
    protected Handler handler;

    /**
     * Убрать заголовок диалоговых окон
     *
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The window can be null, so the title and background settings are applied only when it
        // exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Показать диалог, добавив его через транзакцию
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Показать всплывающие сообщения
     *
     * @param message всплывающие сообщения
     */
    public void showMessage(Spanned message) {
        // Null messages are dropped without posting anything.
        if (message != null) {
            handler.post(new ToastRunnable(message, Toast.LENGTH_SHORT));
        }
    }

    /**
     * Показать всплывающие сообщения
     *
     * @param message всплывающие сообщения
     */
    public void showMessage(String message) {
        if (message != null) {
            handler.post(new ToastRunnable(message, Toast.LENGTH_SHORT));
        }
    }

    /**
     * Показывает Toast с текстом сообщения
     */
    class ToastRunnable implements Runnable {
        /**
         * Each constructor sets only text or spanned; run shows text when it is non-null,
         * otherwise spanned.
         */
        private int duration;
        private Spanned spanned;
        private String text;

        public ToastRunnable(String text, int duration) {
            this.text = text;
            this.duration = duration;
        }

        public ToastRunnable(Spanned spanned, int duration) {
            this.spanned = spanned;
            this.duration = duration;
        }

        @Override
        public void run() {
            // The post may run late, so nothing is shown if getActivity() is null or finishing by
            // then.
            if (getActivity()!= null && !getActivity().isFinishing()) {
                // The custom layout replaces the default toast view, so its text view is filled
                // below.
                View root = View.inflate(getActivity(), Layouts.toastLayout, null);

                TextView tvMessage = root.findViewById(IdRes.toastText);

                tvMessage.setText((text != null) ? text : spanned);
                // The toast is built on the application context, while its view is inflated from
                // the activity.
                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(duration);

                toast.setView(root);
                toast.show();
            }
        }
    }

    /**
     * Создаёт Handler при присоединении к контексту
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new Handler on each attach replaces the one from any earlier attach.
        handler = new Handler();
    }
}
