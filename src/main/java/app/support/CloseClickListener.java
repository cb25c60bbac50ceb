/*
 * Click listener that finishes the WebViewActivity passed to its constructor whenever the view it
 * is attached to is clicked.
 */
package app.support;

import android.view.View;

import jp.co.gartalin.refills.util.WebViewActivity;

public final class CloseClickListener implements View.OnClickListener {
	public final WebViewActivity activity;

	public CloseClickListener(WebViewActivity webViewActivity) {
		activity = webViewActivity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
