/*
 * Item click handler for the catalog list that records the tapped position on the activity and
 * opens the preview screen for that entry, expecting a result back.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jp.co.gartalin.refills.CatalogActivity;
import jp.co.gartalin.refills.setting.CatalogPreviewActivity;

public final class CatalogItemClickListener implements AdapterView.OnItemClickListener {
    private final CatalogActivity activity;
    
    public CatalogItemClickListener(CatalogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CatalogActivity catalog = this.activity;
        // Stored on the activity before the preview starts, so the value is already set when the
        // result comes back.
        catalog.scrollPosition = position;
        Intent intent = new Intent(catalog, CatalogPreviewActivity.class);
        intent.putExtra("intent_key_preview_id", position);
        // The list position itself is sent as the preview id, and request code 0 identifies this
        // launch in the catalog's onActivityResult.
        catalog.startActivityForResult(intent, 0);
    }
}
