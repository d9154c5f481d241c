/*
 * Shows a help page bundled in the app's assets in a WebView with JavaScript enabled, scaled to
 * fit the screen width. A WebViewClient shows a progress bar when a page starts loading and hides
 * it when loading finishes. The BackNavigable methods let the host step back through the WebView's
 * history.
 */
package app.bookmarks;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.reader.IdRes;
import app.reader.Layouts;

import ru.taldenix.pocketschool.activities.StoreActivity;
import ru.taldenix.pocketschool.fragments.BaseFragment;

public class WebHelpFragment extends BaseFragment implements BackNavigable {
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Both back methods use webView, which is set only once onCreateView has run.
     */
    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public void goBack() {
        if (webView.canGoBack()) webView.goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.fragmentWebHelp, container, false);
        webView = view.findViewById(IdRes.webView);
        progressBar = view.findViewById(IdRes.progressBar);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport zooms out, so a page laid out wider than the
        // screen fits its width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebViewClient(pageClient);
        webView.loadUrl("file:///android_asset/store_help/index.html");
        if (activity instanceof StoreActivity) prepareScreen();
        return view;
    }

    /**
     * Assigned at construction, so it is ready when onCreateView installs it. The null checks
     * cover a layout where no progress bar was found.
     */
    WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }
    };
}
