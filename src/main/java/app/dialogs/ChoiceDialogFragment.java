/*
 * Shows a list dialog from ArrayResIds.CHOICE_ITEMS and maps the picked row to a ChoiceListener:
 * row 0 calls onItemOne and any other row calls onItemTwo. The listener is resolved in onAttach,
 * so the hosting activity or the parent fragment must implement ChoiceListener by the time the
 * dialog attaches.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.reader.ArrayResIds;

/**
 *  Диалог выбора одного из двух вариантов
 */
public class ChoiceDialogFragment extends DialogFragment {
    /**
     * Stays null when neither the context nor the parent fragment implements ChoiceListener;
     * clicks then call nothing.
     */
    private ChoiceListener listener;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case 0:
                        if (listener != null) {
                            listener.onItemOne();
                        }
                        break;
                    // Covers row 1 and every later row, so with three items rows 1 and 2 both
                    // report onItemTwo.
                    default:
                        if (listener != null) {
                            listener.onItemTwo();
                        }
                        break;
                }
            }
        };
        builder.setItems(ArrayResIds.CHOICE_ITEMS, dialogOnClick);
        return builder.create();
    }
    /**
     * Слушатель выбора пункта в диалоге
     */
    public interface ChoiceListener {
        public void onItemOne();
        public void onItemTwo();
    }
    /**
     * Берёт слушателя из контекста, иначе из фрагмента getParentFragment()
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context takes precedence. getParentFragment() is checked only when the context is not
        // a ChoiceListener.
        if (context instanceof ChoiceListener) {
            listener = (ChoiceListener) context;
        }
        if (listener == null && getParentFragment() != null && getParentFragment() instanceof ChoiceListener) {
            listener = (ChoiceListener) getParentFragment();
        }
    }
}
