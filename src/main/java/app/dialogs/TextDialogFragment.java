/*
 * Builds an AlertDialog around a single TextView with an OK button. The text comes either from a
 * string resource or from literal text with an optional title, chosen by which factory created the
 * fragment. Email addresses in it become tappable spans that open a send chooser. setGravity must
 * be called before the dialog is created, and show ignores IllegalStateException, so a show that
 * cannot be committed does nothing.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.reader.DimenRes;
import app.reader.Layouts;
import ru.taldenix.pocketschool.BookApplication;

/**
 * Диалог с текстом, в котором адреса e-mail становятся ссылками
 */
public class TextDialogFragment extends DialogFragment {
    /**
     * Read only in onCreateDialog; defaults to centered text.
     */
    private int gravity = Gravity.CENTER;

    /**
     * This factory stores no title, so the dialog is built without one.
     */
    public static TextDialogFragment newInstanceFromResId(int messageResId) {
        TextDialogFragment fragment = new TextDialogFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_TEXT_RED_ID", messageResId);
        fragment.setArguments(args);
        return fragment;
    }

    public static TextDialogFragment newInstance(String text, String title) {
        TextDialogFragment fragment = new TextDialogFragment();
        Bundle args = new Bundle();
        args.putString("ARG_TEXT_DATA", text);
        args.putString("ARG_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // With no activity, textView stays null and the dialog shows only the OK button.
        FragmentActivity activity = getActivity();
        String textContent = null;
        String title = null;
        TextView textView = null;
        if (activity != null) {
            // идентификатор текстовой строки
            int messageResId = getArguments().getInt("ARG_TEXT_RED_ID", -1);

            if (messageResId == -1) {
                textContent = getArguments().getString("ARG_TEXT_DATA");
            } else {
                textContent = getString(messageResId);
            }
            // имя заголовка
            title = getArguments().getString("ARG_TITLE");
            textView = (TextView) View.inflate(getActivity(), Layouts.dialogTextLayout, null);

            setTextWithLinks(textView,textContent);
            textView.setGravity(gravity);

            // Small screens get side and top padding with none at the bottom, above the button.
            if(!BookApplication.isLargeScreen){
                int padding = getResources().getDimensionPixelSize(DimenRes.dialogTextPadding);
                textView.setPadding(padding,padding,padding,0);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Without a title the builder adds no title area.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setView(textView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button only dismisses the dialog; there is no result callback.
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {

        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            // ошибка показа игнорируется
        }
    }

    /**
     * Marks start..end as a ClickableSpan that opens a chooser for an ACTION_SEND text/plain
     * intent with email as the only recipient and a fixed subject.
     */
    protected void addEmailLink(SpannableStringBuilder spanString, final String email, int start, int end){
        spanString.setSpan(new ClickableSpan() {
            @Override
            public void onClick (View textView){
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Вопрос о работе Android-приложения \"Школа в кармане\"");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, "Отправить вопрос на e-mail"));
            }
        }, start, end, 0);
    }

    /**
     * Only affects dialogs created after the call.
     */
    public void setGravity(int gravity){
        this.gravity = gravity;
    }

    protected void setTextWithLinks(TextView textView, String text ){
        SpannableStringBuilder spanString;
        // Local part, @, then a domain of dot-separated labels, so a multi-label domain matches as
        // a whole and a sentence's closing dot stays out.
        String regex = "[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";

        spanString = new SpannableStringBuilder(text);

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            addEmailLink(spanString, matcher.group(), matcher.start(), matcher.end());
        }

        textView.setText(spanString);
        // ClickableSpan receives taps only when LinkMovementMethod is set on the view.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }


}
