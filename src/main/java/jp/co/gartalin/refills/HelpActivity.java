/*
 * Shows the bundled help pages in a WebView: the Japanese set when the device's country is Japan,
 * otherwise the default set. The title and both header buttons use the app's primary typeface. The
 * WebView starts zoomed out to fit the page width, with pinch zoom. LinkWebViewClient loads every
 * navigation itself and asks for confirmation before leaving a local help page for an https
 * address. Back steps through page history, and Done simply finishes.
 */
package jp.co.gartalin.refills;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;

public class HelpActivity
  extends Activity
{
  public TextView titleText = null;
  public Button doneButton = null;
  public Button secondaryButton = null;
  public WebView webView = null;
  
  @Override
  public final boolean dispatchKeyEvent(KeyEvent event)
  {
    // Back steps through page history before leaving the activity.
    if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (webView.canGoBack()))
    {
      webView.goBack();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_web_page);
    // One typeface is read from AppSettings and applied to the title and both buttons.
    Typeface typeface = AppSettings.getInstance(this).getPrimaryTypeface();
    titleText = ((TextView)findViewById(R.id.page_title));
    doneButton = ((Button)findViewById(R.id.page_done_button));
    secondaryButton = ((Button)findViewById(R.id.page_secondary_button));
    webView = ((WebView)findViewById(R.id.page_webview));
    titleText.setTypeface(typeface);
    doneButton.setTypeface(typeface);
    secondaryButton.setTypeface(typeface);
    titleText.setText(R.string.help_title);
    doneButton.setText(R.string.help_done);
    doneButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        finish();
      }
    });
    secondaryButton.setVisibility(View.INVISIBLE);
    // This compares country codes, not languages. A device set to Japanese with a region other
    // than Japan gets the default pages, and any locale with country "JP" gets the Japanese pages.
    if (TextUtils.equals(Locale.getDefault().getCountry(), Locale.JAPAN.getCountry())) {
      webView.loadUrl("file:///android_asset/helps/ja/refills_toc.html");
    } else {
      webView.loadUrl("file:///android_asset/helps/default/refills_toc.html");
    }
    webView.setWebViewClient(new LinkWebViewClient());
    webView.setWebChromeClient(new WebChromeClient()
    {
      @Override
      public final void onProgressChanged(WebView view, int newProgress)
      {
        HelpActivity.this.setProgress(newProgress * 100);
      }
    });
    webView.getSettings().setLoadWithOverviewMode(true);
    // The page is laid out at its full width and, in overview mode, shown zoomed out to fit the
    // screen.
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    // If hiding the zoom controls throws, built-in zoom is turned off so that no on-screen
    // controls appear.
    try
    {
      webView.getSettings().setDisplayZoomControls(false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      webView.getSettings().setBuiltInZoomControls(false);
    }
    webView.getSettings().setJavaScriptEnabled(true);
    // A scale of 1 asks for the smallest zoom, so the page opens fitted to the screen's width.
    webView.setInitialScale(1);
  }
  
  @Override
  public final void onStart()
  {
    super.onStart();
    ((RefillsApplication)getApplication()).notifyActivityStarted(this);
  }
  
  public class LinkWebViewClient
    extends WebViewClient
  {
    /**
     * Holds the URL waiting for confirmation, so the dialog's OK handler can load it. A later link
     * tap overwrites it.
     */
    public String lastUrl;
    
    public LinkWebViewClient() {}
    
    // Links leaving the bundled help pages for https are confirmed first
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      lastUrl = url;
      // Only the https-from-file case asks first. An http link, or an https link tapped on a page
      // that is already online, loads directly.
      if ((url.startsWith("https")) && (view.getUrl().startsWith("file:")))
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
        builder.setTitle(R.string.dialog_confirm_title);
        builder.setMessage(getString(R.string.help_open_link_message) + lastUrl);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // The cancel button has no listener, so declining just closes the dialog and stays on
            // the current page.
            webView.loadUrl(LinkWebViewClient.this.lastUrl);
          }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
      }
      else
      {
        webView.loadUrl(lastUrl);
      }
      // Returning true stops the WebView from loading the URL itself, since this method has
      // already loaded it or is waiting on the dialog.
      return true;
    }
  }
}
