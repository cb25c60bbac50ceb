/*
 * A Fragment owning a WebView set up for zoomable, fit-to-width pages with JavaScript on. It loads
 * a start URL from its arguments or, without arguments, from the hosting WebViewActivity's Intent.
 * Link clicks load in the same WebView, except a jump from a file: page to an http or https
 * address, which first shows ConfirmUrlDialog; its OK button loads the address through a weakly
 * held WebView. Pause, resume and destroy are passed on to the WebView, which is rebuilt on every
 * onCreateView.
 */
package jp.co.gartalin.refills.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import jp.co.gartalin.refills.R;

public class WebViewFragment extends Fragment {

    public WebView webView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A WebView left from an earlier view is destroyed before a new one replaces it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        webView = new WebView(getActivity());
        webView.setWebViewClient(new UrlLoadingClient());
        // Overview mode with a wide viewport fits the page width to the screen, and the initial
        // scale below starts the page zoomed out.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);//ズーム可能
        //ズームコントロールの表示をリフレクションでオフにする
        try {
            // Hides the on-screen controls so pinch zoom stays on without them.
            // If this fails, zoom is turned off entirely.
            webView.getSettings().setDisplayZoomControls(false);//非表示
        } catch (Exception e) {
            e.printStackTrace();
            //オフにすることができなかった場合
            webView.getSettings().setBuiltInZoomControls(false);//ズーム不可
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setInitialScale(1);

        return webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String initialUrl = null;
        final Bundle arg = getArguments();
        // Arguments take priority; the Intent extra is read only when the fragment has no
        // arguments bundle at all, and only from a WebViewActivity.
        if (arg != null) {
            initialUrl = arg.getString("fragment_args_initial_url");
        } else {
            final Activity activity = getActivity();
            if (activity instanceof WebViewActivity) {
                initialUrl = activity.getIntent().getStringExtra("intent_extra_key_initial_url");
            }
        }
        // A null or empty URL leaves the WebView blank.
        if (!TextUtils.isEmpty(initialUrl)) {
            webView.loadUrl(initialUrl);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is destroyed with the fragment's view and rebuilt by the next onCreateView.
        webView.destroy();
        webView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    public final class UrlLoadingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            final String currentUrl = view.getUrl();
            // startsWith("http") matches both http and https, so any web link from a local page
            // waits for confirmation.
            if (view.getUrl().startsWith("file:") && url.startsWith("http")) {
                final FragmentManager fm = getActivity().getSupportFragmentManager();
                final ConfirmUrlDialog dlg = new ConfirmUrlDialog();
                // The target fragment lets the dialog reach this fragment's WebView; the URL goes
                // in arguments so the dialog can rebuild its message when recreated.
                dlg.setTargetFragment(WebViewFragment.this, 0);
                final Bundle arg = new Bundle();
                arg.putString("fragment_args_confirm_url", url);
                dlg.setArguments(arg);
                dlg.show(fm, "ConfirmUrl");
                // Returning true keeps the WebView from loading the URL itself; the dialog decides
                // instead.
                return true;
            }

            // Other links are loaded explicitly into the same view rather than handed to another
            // app.
            view.loadUrl(url);
            return true;
        }
    }

    public static class ConfirmUrlDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String url = null;
            final Bundle args = getArguments();
            if (args != null) {
                url = args.getString("fragment_args_confirm_url");
            }

            final WebViewFragment fragment = (WebViewFragment) getTargetFragment();
            final WebView fragmentWebView = fragment.webView;
            final LoadUrlClickListener listener = new LoadUrlClickListener();
            // A weak reference keeps an open dialog from holding a WebView alive after its
            // fragment is destroyed.
            listener.webViewRef = new WeakReference<>(fragmentWebView);
            listener.url = url;

            builder.setTitle(R.string.label_confirm);
            builder.setMessage(getString(R.string.msg_confirm_open_web_page, url));
            builder.setPositiveButton(R.string.label_ok, listener);
            // Cancel has no listener, so it only dismisses the dialog.
            builder.setNegativeButton(R.string.label_cancel, null);

            return builder.create();
        }
    }

    public static final class LoadUrlClickListener implements DialogInterface.OnClickListener {
        public String url;
        public WeakReference<WebView> webViewRef;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Does nothing if the WebView has been garbage collected or the URL is missing or
            // empty.
            final WebView webView = webViewRef.get();
            if (webView == null) {
                return;
            }
            String url = this.url;
            if (TextUtils.isEmpty(url)) {
                return;
            }
            webView.loadUrl(url);
        }
    }

}
