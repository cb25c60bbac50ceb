/*
 * Closes the catalog activity it was built with by calling finish on it whenever the attached view
 * is clicked.
 */
package app.ui;

import android.view.View;

import jp.co.gartalin.refills.CatalogActivity;

public final class CatalogCloseListener implements View.OnClickListener {
	public final CatalogActivity activity;

	public CatalogCloseListener(final CatalogActivity catalogActivity) {
		this.activity = catalogActivity;
	}

	@Override
	public final void onClick(final View v) {
		this.activity.finish();
	}
}
