/*
 * Shows a dialog that renders the first page of a dictionary PDF entry for a key word. newInstance
 * opens the entry once to confirm it exists, returning null after a toast if it does not.
 * onCreateView reads the arguments and styles the window, then initViews sets the title, bookmark
 * and close buttons and loads the document. loadDocument reads the entry into memory and opens it;
 * handleOpenResult then either draws page 0 and sizes the header to it, or closes the document and
 * dismisses after a short delay. onDismiss closes any open document, removes temp files and clears
 * the activity's active state.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.util.PDFMemStream;

import java.io.IOException;
import java.io.InputStream;

import app.core.BookUtils;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

public class DictionaryFragment extends BookmarkFragment {

	private static final String TAG = "DictionaryFragment";

	/**
	 * Read from the arguments in onCreateView; it serves as the title text, the bookmark key and
	 * the dictionary entry name.
	 */
	private String keyWord;
	/**
	 * Non-null only from a successful open until onDismiss, or until handleOpenResult closes it
	 * after a failed open.
	 */
	private Document document;

	private ImageView pageImageView;
	private View headerView;

	private Bitmap cachedBitmap = null;

	/**
	 * Returns null when the entry is missing, so callers must check the result before showing it.
	 * The stream is opened only as an existence probe.
	 */
	public static DictionaryFragment newInstance(Context context, int currentPage, String keyWord) {
		Bundle args = new Bundle();
		InputStream inputStream = ZipBookUtils.getDictionaryStream(
				BookApplication.getInstance().storage, keyWord);
		if (inputStream == null) {
			showNotFoundToast(context);
			return null;
		}
		try {
			inputStream.close();
		} catch (IOException ignored) {
			// the unread entry fails its CRC check, after the stream is closed
		}
		DictionaryFragment fragment = new DictionaryFragment();
		// These keys must match the ones onCreateView reads back.
		args.putInt("CUR_PAGE_KEY", currentPage);
		args.putString("MEDIA_NAME_KEY", keyWord);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			keyWord = args.getString("MEDIA_NAME_KEY");
			int currentPage = args.getInt("CUR_PAGE_KEY");
			BookUtils.log(TAG, "keyWord: " + keyWord);
			BookUtils.log(TAG, "page: " + currentPage);
		}

		final View view = inflater.inflate(Layouts.dictionaryDialog, container);

		getDialog().setTitle(null);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// requestFeature has to run before the dialog's content is set, which is why it sits here
		// before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Keeps the dialog window from taking input focus.
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		getDialog().setCancelable(true);
		getDialog().setCanceledOnTouchOutside(true);

		initViews(view);

		return view;
	}

	/**
	 * pageImageView and headerView must be looked up before loadDocument, because handleOpenResult
	 * writes to both.
	 */
	private void initViews(View view) {
		headerView = view.findViewById(IdRes.header);
		BookUtils.log(TAG, "keyWord: " + keyWord);
		TextView titleTextView = view.findViewById(IdRes.title);
		titleTextView.setText(keyWord);

		pageImageView = view.findViewById(IdRes.pageImage);

		// Passes -1 where the video dialog passes its page number.
		this.bindBookmarkButton(view, -1, keyWord, null, "Словарь");

		this.loadDocument(view, keyWord);

		view.findViewById(IdRes.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DictionaryFragment.this.dismiss();
			}
		});
	}

	/**
	 * Code 0 means the open succeeded. Any other code hides the view at once and posts dismiss 500
	 * ms later on this thread's looper. The field is nulled first, so onDismiss does not close the
	 * document a second time.
	 */
	private void handleOpenResult(View view, int result) {
		if (result != 0) {
			document.Close();
			document = null;
			showNotFoundToast(getActivity());

			view.setVisibility(View.GONE);
			new Handler().postDelayed(new Runnable() {
				@Override
			    public void run() {
					DictionaryFragment.this.dismiss();
			    }
			}, 500);
		} else {
			Bitmap bitmap = renderPage(document, 0);

			pageImageView.setImageBitmap(bitmap);

			// The header takes the bitmap's exact width and sits at the end, so it spans the
			// rendered page.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bitmap.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.END;
			headerView.setLayoutParams(params);
		}
	}

	/**
	 * The whole entry is read into a byte array before opening. If the stream is null, only a
	 * toast is shown and the dialog stays open with an empty image.
	 */
	private void loadDocument(View view, final String fileName) {
		InputStream inputStream = ZipBookUtils.getDictionaryStream(
				BookApplication.getInstance().storage, fileName);
		if (inputStream == null) {
			showNotFoundToast(getActivity());
		} else {
			document = new Document();
			byte[] bytes = BookUtils.readStreamToBytes(inputStream);
			PDFMemStream pdfStream = new PDFMemStream(bytes);
			int code = document.OpenStream(pdfStream, BookApplication.getInstance().language);
			handleOpenResult(view, code);
		}
	}

	private static void showNotFoundToast(Context context) {
		Toast.makeText(context, StringResourceIds.notFound, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Scales the page by 2.8, so a 200 by 300 page gives a 560 by 840 bitmap. The matrix maps y to
	 * -2.8*y + height, so page y = 0 lands on the bottom bitmap row.
	 */
	private Bitmap renderPage(Document doc, int pno) {
		final float ratio = 2.8f;

		int width = (int) (doc.GetPageWidth(pno) * ratio);
		int height = (int) (doc.GetPageHeight(pno) * ratio);
		Matrix mat = new Matrix(ratio, -ratio, 0, height);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Page page = doc.GetPage(pno);
		// A null page leaves the bitmap blank, and it is still returned.
		if (page != null) {
			page.RenderToBmp(bmp, mat);
			mat.Destroy();
			page.Close();
		}

		return bmp;
	}

	@Override
	public void dismiss() {
		if (this.cachedBitmap != null && !this.cachedBitmap.isRecycled()) {
			this.cachedBitmap.recycle();
		}
		// The document and temp files are released in onDismiss, which a cancel reaches too.
		super.dismiss();
	}

	/**
	 * Global.RemoveTmp runs even when no document was ever opened.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Reached by dismiss() and by a cancel (back, a tap outside) alike.
		if (document != null) {
			document.Close();
			document = null;
		}
		Global.RemoveTmp();

		if (getActivity() instanceof MainBookActivity) {
			((MainBookActivity) getActivity()).clearActiveState();
		}
	}

}
