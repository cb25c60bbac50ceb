/*
 * Runs a web sign-in inside a WebView: it loads the URL from "INTENT_KEY_AUTH_URL" and watches the
 * titles of loaded pages. When a page whose URL starts with the OAuth approval address reports its
 * title, the text after "code=" is returned as "INTENT_KEY_AUTH_CODE" with RESULT_OK, and the
 * activity finishes. The Done button also returns RESULT_OK, but without a code. SSL errors cancel
 * the load and show a dialog describing the certificate problem. The back key steps through web
 * history before leaving.
 */
package jp.co.gartalin.refills;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Formatter;
import java.util.TimeZone;

public class GoogleOAuthActivity
  extends Activity
{
  public TextView titleText = null;
  public Button doneButton = null;
  public Button secondaryButton = null;
  public WebView webView = null;
  
  @Override
  public final boolean dispatchKeyEvent(KeyEvent event)
  {
    // Back walks the web history first and reaches the activity only when none is left.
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
    // requestWindowFeature has to run before setContentView, or the platform rejects it.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_web_page);
    titleText = ((TextView)findViewById(R.id.page_title));
    doneButton = ((Button)findViewById(R.id.page_done_button));
    secondaryButton = ((Button)findViewById(R.id.page_secondary_button));
    webView = ((WebView)findViewById(R.id.page_webview));
    titleText.setText(R.string.google_sign_in_title);
    doneButton.setText(R.string.help_done);
    doneButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        Intent intent = new Intent();
        // This result carries no INTENT_KEY_AUTH_CODE extra, unlike the one sent from the approval
        // page.
        setResult(RESULT_OK, intent);
        finish();
      }
    });
    // INVISIBLE hides the button while keeping its space in the header.
    secondaryButton.setVisibility(View.INVISIBLE);
    webView.setWebViewClient(new SslAwareWebViewClient());
    webView.setWebChromeClient(new WebChromeClient()
    {
      @Override
      public final void onProgressChanged(WebView view, int newProgress)
      {
        // WebView progress runs from 0 to 100, while the window progress bar runs from 0 to 10000,
        // so 50 becomes 5000.
        GoogleOAuthActivity.this.setProgress(newProgress * 100);
      }
      
      @Override
      public final void onReceivedTitle(WebView view, String title)
      {
        // Pages outside the approval address pass straight through to the super call.
        if (view.getUrl().startsWith("https://accounts.google.com/o/oauth2/approval"))
        {
          // The approval page carries the authorization code in its title
          String code = title.indexOf("code=") >= 0
              ? title.substring(title.indexOf("code=") + 5) : null;
          Intent intent = new Intent();
          // With no "code=" in the title, the extra is null and the result is still RESULT_OK.
          intent.putExtra("INTENT_KEY_AUTH_CODE", code);
          setResult(RESULT_OK, intent);
          finish();
        }
        super.onReceivedTitle(view, title);
      }
    });
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    // Built-in zoom is enabled, then its on-screen controls are hidden so pinch zoom stays on. If
    // that fails, the setter turns built-in zoom off instead.
    try
    {
      webView.getSettings().setDisplayZoomControls(false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      webView.getSettings().setBuiltInZoomControls(false);
    }
    // JavaScript is turned on before the load below, so the first sign-in page can run its
    // scripts.
    webView.getSettings().setJavaScriptEnabled(true);
    // The load starts last, after both clients are attached, so the first page's title and SSL
    // callbacks reach them.
    webView.loadUrl(getIntent().getStringExtra("INTENT_KEY_AUTH_URL"));
  }
  
  /**
   * Turns an SSL failure into a readable message and stops the page from loading.
   */
  public class SslAwareWebViewClient
    extends WebViewClient
  {
    public final GoogleOAuthActivity activity = GoogleOAuthActivity.this;

    public SslAwareWebViewClient() {}
    
    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
      // Codes other than not-yet-valid, expired, id-mismatch and untrusted get the generic message.
      SslCertificate certificate = error.getCertificate();
      Context context = GoogleOAuthActivity.this;
      Context applicationContext = context.getApplicationContext();
      Resources resources = context.getResources();
      // Each case builds a detail string and places it into this shared message format.
      String format = resources.getString(R.string.ssl_error_message);
      String message;
      switch (error.getPrimaryError())
      {
      case SslError.SSL_NOTYETVALID:
        // formatDateRange gets the same start and end, so it formats a single moment: the
        // certificate's not-before time with abbreviated weekday, date, year and time in the
        // default time zone.
        message = String.format(format, resources.getString(R.string.ssl_error_not_yet_valid, DateUtils.formatDateRange(applicationContext, new Formatter(), certificate.getValidNotBeforeDate().getTime(), certificate.getValidNotBeforeDate().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL, TimeZone.getDefault().getID()).toString()));
        break;
      case SslError.SSL_EXPIRED:
        message = String.format(format, resources.getString(R.string.ssl_error_message, DateUtils.formatDateRange(applicationContext, new Formatter(), certificate.getValidNotAfterDate().getTime(), certificate.getValidNotAfterDate().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL, TimeZone.getDefault().getID()).toString()));
        break;
      case SslError.SSL_IDMISMATCH:
        // A host mismatch shows the certificate's issued-to common name, and an untrusted
        // certificate shows its issuer's distinguished name.
        message = String.format(format, resources.getString(R.string.ssl_error_mismatch, certificate.getIssuedTo().getCName()));
        break;
      case SslError.SSL_UNTRUSTED:
        message = String.format(format, resources.getString(R.string.ssl_error_untrusted, certificate.getIssuedBy().getDName()));
        break;
      default:
        message = String.format(format, resources.getString(R.string.ssl_error_invalid));
        break;
      }
      DialogConfirmClickListener listener = new DialogConfirmClickListener(this);
      // The dialog can't be cancelled, so it stays until OK is pressed.
      new AlertDialog.Builder(context).setTitle(R.string.ssl_error_title).setMessage(message).setCancelable(false)
          .setPositiveButton(R.string.ok, listener).create().show();
      // The load is cancelled as soon as the dialog is shown, whatever the user then does.
      handler.cancel();
    }
  }
}
