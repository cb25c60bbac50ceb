/*
 * A web page screen whose header is set up from Intent extras: a title, an optional close button,
 * or no header at all. The WebView lives in the WebViewFragment from the layout, which loads the
 * initial URL from the same Intent extra. The activity keeps a reference to that WebView so the
 * back key steps through page history before leaving.
 */
package jp.co.gartalin.refills.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.support.CloseClickListener;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;
import jp.co.gartalin.refills.view.HeaderView;

public class WebViewActivity extends FragmentActivity {

    public String headerTitle;
    public boolean showHeader;
    public WebView webView;
    public HeaderView headerView;
    public TextView titleView;
    public Button closeButton;
    public Button backButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        headerView = findViewById(R.id.header_view);
        titleView = findViewById(R.id.title_view);
        closeButton = findViewById(R.id.close_button);
        backButton = findViewById(R.id.back_button);
        // The fragment must be in activity_webview under fragment_container; its WebView is copied
        // here for onBackPressed.
        final WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        webView = fragment.webView;
        final Intent i = getIntent();
        final String initialUrl = i.getStringExtra("intent_extra_key_initial_url");
        // Both flags default to false, so without extras the header is hidden.
        showHeader = i.getBooleanExtra("intent_extra_key_show_header", false);
        headerTitle = i.getStringExtra("intent_extra_key_header_title");
        final boolean showBtnClose = i.getBooleanExtra("intent_extra_key_show_btn_close", false);

        if (showHeader) {
            setUpHeader(headerTitle, showBtnClose);
        } else {
            hideHeader();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops view references; onBackPressed already treats a null webView as having no history.
        headerView = null;
        titleView = null;
        closeButton = null;
        backButton = null;
        webView = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted(this);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page while history exists; only from the first page does the
        // activity close.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    private void setUpHeader(String title, boolean closeButton) {
        headerView.setVisibility(View.VISIBLE);
        titleView.setText(title);

        if (closeButton) {
            // The close button gets the back label and closes through CloseClickListener, while
            // the separate back button is always hidden.
            this.closeButton.setText(R.string.action_back);
            this.closeButton.setVisibility(View.VISIBLE);
            this.closeButton.setOnClickListener(new CloseClickListener(this));
        } else {
            this.closeButton.setVisibility(View.GONE);
        }

        backButton.setVisibility(View.GONE);
    }

    private void hideHeader() {
        headerView.setVisibility(View.GONE);
    }


}
