/*
 * Shows a book's details with one button that activates or deactivates it, and reports the choice
 * through ActivationListener. newInstance stores the book, mode and orientation in the arguments.
 * onCreateView reads them back, inflates a layout chosen by screen size and orientation, fills the
 * fields, loads the cover with Glide and starts an asynchronous size lookup that sets
 * archiveLength. The action button opens a ConfirmDialog whose OK runs performAction, which checks
 * remaining activations or deactivations, free space and any partial download before it calls the
 * listener and dismisses. setListener must be called before the dialog resumes, or onResume closes
 * it.
 */
package ru.taldenix.pocketschool.dialogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.AppPrefs;
import app.core.BookUtils;
import app.dialogs.MessageDialogFragment;
import app.dialogs.TextDialogFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.dto.Book;
import ru.taldenix.pocketschool.web.BookDownloadController;

public class BookActivationTextDialog extends MessageDialogFragment {
    public static final String TAG = "BookActivationTextDialog";
    /**
     * Null until onCreateView reads it from the arguments, so every handler that uses it depends
     * on the view having been created.
     */
    private Book book;
    private ActivationListener listener;
    /**
     * Chooses the confirmation text, the checks performAction runs and the labels set in
     * onCreateView.
     */
    private DialogMode mode;
    /**
     * Holds a Configuration orientation constant. It matters only when
     * BookApplication.isLargeScreen is false.
     */
    private int orientation;
    /**
     * Stays 0 until the fetchBookSize callback sets it on the UI thread. A tap before then runs
     * the checks with 0: the space check covers only current downloads, and the resume branch is
     * skipped.
     */
    private long archiveLength;

    /**
     * MODE_ACTIVATE and MODE_DEACTIVATE are the only branches checked. The same value is passed
     * back to ActivationListener.onAction.
     */
    public enum DialogMode {
        MODE_ACTIVATE, MODE_DEACTIVATE
    }

    /**
     * Calling equals on the literal gives false for a null token instead of throwing. It needs an
     * attached activity for the preferences lookup.
     */
    private boolean isDemoMode() {
        return "demo".equals(AppPrefs.getInstance(getActivity()).getUserToken());
    }

    /**
     * The keys written here must match those read back in onCreateView. Orientation picks the
     * layout only on screens that are not large.
     */
    public static BookActivationTextDialog newInstance(Book b, DialogMode mode, final int orientation) {
        Bundle args = new Bundle();
        args.putParcelable("ARG_BOOK_OBJ", b);
        args.putSerializable("ARG_MODE", mode);
        args.putInt("ARG_ORIENTATION", orientation);
        BookActivationTextDialog dialog = new BookActivationTextDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The fragment framework recreates the dialog through this no-argument constructor, so all
     * state has to come from the arguments.
     */
    public BookActivationTextDialog() {
        super();
    }

    /**
     * The action is not run directly. A confirmation comes first, and performAction runs only
     * after OK.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String text;
            if (BookActivationTextDialog.this.mode == DialogMode.MODE_ACTIVATE) {
                text = BookActivationTextDialog.this.getString(StringResourceIds.confirmActivation);
            } else {
                // In deactivate mode the confirmation is formatted with the book name, the
                // activations left and the deactivations left, in that order.
                text = BookActivationTextDialog.this.getString(StringResourceIds.confirmDeactivation, book.name, book.activations_left, book.deactivations_left);
            }
            // The last argument is noCompound, so ConfirmDialog clears the drawables on its OK
            // button.
            ConfirmDialog confirm = ConfirmDialog.newInstance(text, getString(android.R.string.ok),
                    getString(StringResourceIds.cancel), true);
            confirm.setListener(new ConfirmDialog.ButtonListener() {

                @Override
                public boolean onPositiveClick() {
                    // The confirmation is a separate fragment, so this dialog may already be gone
                    // when OK is pressed. performAction needs getActivity() and getString(), so it
                    // is skipped then.
                    if (BookActivationTextDialog.this.isAdded()) {
                        performAction();
                    }
                    // Both handlers return true, so ConfirmDialog calls dismiss() on itself after
                    // either button.
                    return true;
                }

                @Override
                public boolean onNegativeClick() {
                    return true;
                }
            });
            // Aligns the confirmation text to the start instead of ConfirmDialog's default CENTER.
            confirm.setGravity(Gravity.START);
            // Back and outside touches do not close it, so only its buttons or close view end it.
            confirm.setCancelable(false);
            confirm.show(getActivity().getSupportFragmentManager(), ConfirmDialog.DIALOG_TAG);
        }
    };

    /**
     * Each refusal (no activations, no deactivations) shows a non-cancelable message and leaves
     * this dialog open. Lack of space shows a message and closes it. Otherwise the listener is
     * called, either directly or after a resume prompt.
     */
    private void performAction() {
        if (mode == DialogMode.MODE_ACTIVATE) {
            if (book.activations_left <= 0) {
                String text;
                // When no activations are left, the message offers deactivation only if
                // deactivations_left is above 0. The text takes the name twice, then both counts.
                if (book.deactivations_left > 0) {
                    text = getString(StringResourceIds.noActivationsCanDeactivate, book.name, book.name, book.activations_left, book.deactivations_left);
                } else {
                    text = getString(StringResourceIds.noActivationsLeft, book.name, book.activations_left, book.deactivations_left);
                }
                TextDialogFragment dialog = TextDialogFragment.newInstance(text,
                        getString(StringResourceIds.messageTitle));
                dialog.setCancelable(false);
                dialog.show(getActivity().getSupportFragmentManager(), TextDialogFragment.class.getSimpleName());
            } else {
                long currentBooksTotalSize = BookDownloadController.getTotalDownloadingBooksSize();
                // Adds a 20% margin to the archive and counts space for other running downloads.
                // Example: archive 100 MB and 50 MB already downloading gives 100 × 1.2 + 50 = 170
                // MB required. The cast truncates any fraction of a byte.
                long totalSize = (long) (archiveLength * 1.2f + currentBooksTotalSize);
                BookUtils.log(TAG, "totalArchiveLength: " + BookUtils.formatFileSize(archiveLength));
                BookUtils.log(TAG, "currentBooksTotalSize: " + BookUtils.formatFileSize(currentBooksTotalSize));
                BookUtils.log(TAG, "totalSize: " + BookUtils.formatFileSize(totalSize));
                // Without enough space the listener is never called and this dialog closes after
                // the message is shown.
                if (!BookUtils.isEnoughSpaceOnDevice(getActivity(), totalSize, false)) {
                    showMessage(getString(StringResourceIds.notEnoughSpace));
                    dismiss();
                    return;
                }

                // A partial file is a byte count strictly between 0 and archiveLength. With
                // archiveLength still 0 the test fails, and the action goes straight to the
                // listener.
                final long downloadedFileSize = BookUtils.getDownloadedFileSize(getContext(), book.url);
                if (downloadedFileSize > 0 && downloadedFileSize < archiveLength) {
                    showDownloadProgress(downloadedFileSize);
                } else {
                    // This also covers a downloaded size equal to or above archiveLength.
                    listener.onAction(mode, book);
                    dismiss();
                }
            }
        } else {
            // Deactivation checks only the remaining count. No space or download checks apply.
            if (book.deactivations_left <= 0) {
                TextDialogFragment dialog = TextDialogFragment.newInstance(
                        getString(StringResourceIds.noDeactivationsLeft),
                        getString(StringResourceIds.messageTitle));
                dialog.setCancelable(false);
                dialog.show(getActivity().getSupportFragmentManager(), TextDialogFragment.class.getSimpleName());
            } else {
                listener.onAction(mode, book);
                dismiss();
            }
        }
    }

    /**
     * Runs only when 0 < downloadedFileSize < archiveLength, so the division cannot be by zero.
     * Example: 30 MB of 120 MB gives 30 × 100 / 120 = 25, and the cast truncates 25.9 to 25.
     */
    private void showDownloadProgress(long downloadedFileSize) {
        final int progress = (int) (downloadedFileSize * 100.0f / archiveLength);
        ConfirmDialog confirm = ConfirmDialog.newInstance(getString(StringResourceIds.resumeDownload, book.name,
                BookUtils.formatFileSize(downloadedFileSize),
                BookUtils.formatFileSize(archiveLength), progress), getString(android.R.string.ok),
                getString(StringResourceIds.cancel), true);
        // Cancel closes only the resume prompt and leaves this dialog open for another try.
        confirm.setListener(new ConfirmDialog.ButtonListener() {

            @Override
            public boolean onPositiveClick() {
                // dismiss() is called before the listener, in that order.
                dismiss();
                listener.onAction(mode, book);
                return true;
            }

            @Override
            public boolean onNegativeClick() {
                return true;
            }
        });
        confirm.setCancelable(false);
        confirm.show(getActivity().getSupportFragmentManager(), ConfirmDialog.DIALOG_TAG);
    }

    /**
     * Demo users, whose token is "demo", get a different info text.
     */
    private View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TextDialogFragment dialog = TextDialogFragment.newInstanceFromResId(
                    isDemoMode() ? StringResourceIds.activationInfoDemo : StringResourceIds.activationInfo);
            dialog.setCancelable(false);
            dialog.setGravity(Gravity.START);
            dialog.show(getActivity().getSupportFragmentManager(), TextDialogFragment.class.getSimpleName());
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The listener is not part of the arguments: a dialog the system restored has none, so it
        // closes instead of failing on its action button.
        if (listener == null) {
            dismiss();
            return;
        }
        // Large screens keep the default window size. Only landscape on smaller screens stretches
        // to full width with wrapped height.
        if (!BookApplication.isLargeScreen) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // getDialog() and its window may both be null at this point, so both are checked.
                if (getDialog() != null && getDialog().getWindow() != null) {
                    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }
    }

    /**
     * Null before onCreateView has run.
     */
    public Book getBook() {
        return book;
    }

    public DialogMode getMode() {
        return mode;
    }

    public ActivationListener getListener() {
        return listener;
    }

    /**
     * The listener is not saved with the fragment, so it must be set again on every new instance
     * before it resumes.
     */
    public void setListener(ActivationListener l) {
        listener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // The arguments survive recreation, so they are the one source of the dialog's state.
        book = getArguments().getParcelable("ARG_BOOK_OBJ");
        mode = (DialogMode) getArguments().getSerializable("ARG_MODE");
        orientation = getArguments().getInt("ARG_ORIENTATION");
        // Reading book.name here throws if the arguments held no book.
        BookUtils.log(TAG, "book name: " + book.name);
        final View v;
        if (BookApplication.isLargeScreen) {
            v = inflater.inflate(Layouts.bookActivationLarge, container);
        } else {
            // Any value other than ORIENTATION_PORTRAIT, including an undefined orientation, gets
            // the landscape layout.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                v = inflater.inflate(Layouts.bookActivationPortrait, container);
            } else {
                v = inflater.inflate(Layouts.bookActivationLandscape, container);
            }
        }
        TextView author = v.findViewById(IdRes.author);
        TextView name = v.findViewById(IdRes.bookName);
        TextView dateTxt = v.findViewById(IdRes.date);
        TextView pages = v.findViewById(IdRes.pages);
        TextView assembly = v.findViewById(IdRes.assembly);
        TextView description = v.findViewById(IdRes.description);
        View close = v.findViewById(IdRes.close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        author.setText(book.author);
        name.setText(book.name);
        dateTxt.setText(book.date);
        // A null date is hidden rather than shown as an empty line.
        dateTxt.setVisibility(book.date == null ? View.GONE : View.VISIBLE);
        pages.setText(getActivity().getString(StringResourceIds.pagesCount, book.pages));
        final View sizeLayout = v.findViewById(IdRes.sizeProgress);
        final TextView archSize = v.findViewById(IdRes.archiveSize);
        // The callback may arrive after the fragment has lost getActivity(). It then drops the
        // result and leaves archiveLength at 0. The UI updates are posted to the UI thread.
        BookUtils.fetchBookSize(getActivity(), book.name, book.url, new BookUtils.SizeCallback() {

            @Override
            public void onSizeResult(final String formattedSize, final long size) {
                // size becomes archiveLength, which performAction uses for the space check and the
                // resume test.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Hides the size spinner and shows the formatted size at the same
                            // moment archiveLength is set.
                            sizeLayout.setVisibility(View.GONE);
                            archSize.setText(formattedSize);
                            archiveLength = size;
                        }
                    });
                }
            }
        });
        View iconLayout = v.findViewById(IdRes.infoLayout);
        Button action = v.findViewById(IdRes.action);
        iconLayout.setOnClickListener(infoClickListener);
        action.setOnClickListener(actionClickListener);
        final ProgressBar cProgress = (ProgressBar) v.findViewById(IdRes.coverProgress);
        // The assembly with its date is shown when assembly_date is present. Otherwise the line
        // shows the edition.
        if (book.assembly_date != null) {
            assembly.setText(getActivity().getString(StringResourceIds.assemblyWithDate, book.assembly,
                    book.assembly_date));
        } else {
            assembly.setText(getActivity().getString(StringResourceIds.editionFormat, book.edition));
        }
        description.setText(book.description);
        final ImageView coverImg = v.findViewById(IdRes.cover);
        // The cover is loaded only for a non-empty image URL.
        if (!TextUtils.isEmpty(book.image)) {
            Glide.with(getActivity())
                    .load(book.image)
                    .listener(new RequestListener<String, GlideDrawable>() {

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                                     boolean isFirstResource) {
                            cProgress.setVisibility(View.GONE);
                            // Returning false lets Glide continue its own handling of the failure
                            // on the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model,
                                                    Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                    boolean isFirstResource) {
                            cProgress.setVisibility(View.GONE);

                            FrameLayout.LayoutParams iconLayoutParams = (FrameLayout.LayoutParams) coverImg
                                    .getLayoutParams();
                            // keep the cover's aspect ratio for the fixed width
                            float delta = (float) resource.getIntrinsicHeight() / resource.getIntrinsicWidth();
                            iconLayoutParams.height = (int) (iconLayoutParams.width * delta);
                            coverImg.setLayoutParams(iconLayoutParams);
                            // False lets Glide still put the drawable into coverImg after the
                            // height change.
                            return false;
                        }
                    })
                    .into(coverImg);
        }

        final TextView activations = v.findViewById(IdRes.activations);
        final TextView deactivations = v.findViewById(IdRes.deactivations);
        TextView actionDivider = v.findViewById(IdRes.actionTitle);
        TextView actionHint = v.findViewById(IdRes.actionHint);

        // Both modes show the same counts. Only the button, title and hint differ, and the
        // deactivate hint has no demo variant.
        if (mode == DialogMode.MODE_ACTIVATE) {
            action.setText(StringResourceIds.activate);
            actionDivider.setText(isDemoMode() ? StringResourceIds.activateTitleDemo : StringResourceIds.activateTitle);
            actionHint.setText(isDemoMode() ? StringResourceIds.activateHintDemo : StringResourceIds.activateHint);
            activations.setText(getActivity().getString(StringResourceIds.activationsCount, book.activations_left,
                    book.activations_max));
            deactivations.setText(getActivity().getString(StringResourceIds.deactivationsCount, book.deactivations_left,
                    book.deactivations_max));
        } else if (mode == DialogMode.MODE_DEACTIVATE) {
            action.setText(StringResourceIds.deactivate);
            actionDivider.setText(isDemoMode() ? StringResourceIds.deactivateTitleDemo : StringResourceIds.deactivateTitle);
            actionHint.setText(StringResourceIds.deactivateHint);
            activations.setText(getActivity().getString(StringResourceIds.activationsCount, book.activations_left,
                    book.activations_max));
            deactivations.setText(getActivity().getString(StringResourceIds.deactivationsCount, book.deactivations_left,
                    book.deactivations_max));
        }

        return v;
    }

    /**
     * Called on the UI thread once the chosen action has passed its checks and confirmations, with
     * the dialog's mode and book.
     */
    public interface ActivationListener {

        void onAction(DialogMode mode, Book book);
    }
}
