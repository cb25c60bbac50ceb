/*
 * Opens a market search for catalog packages through an ACTION_VIEW intent, and stays on the
 * current screen if nothing can handle it.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.co.gartalin.refills.CatalogActivity;

public final class CatalogMarketClickListener implements
        View.OnClickListener {
    private final CatalogActivity activity;
    
    public CatalogMarketClickListener(CatalogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Start GooglePlay catalog application.
        Uri uri = Uri.parse("market://search?q=jp.co.gartalin.refills.catalog");
        // ACTION_VIEW lets the system pick whichever installed app handles the market scheme;
        // startActivity throws ActivityNotFoundException when none does.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles the market scheme; nothing to open.
        }
    }
}
