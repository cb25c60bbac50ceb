/*
 * Deletes the photo a photo fragment shows when a dialog button is clicked, by removing its row
 * from the external images table of the media store. On success it sets a result that marks the
 * hosting activity as edited and then closes the activity. On failure it shows a toast and leaves
 * the activity open.
 */
package jp.co.gartalin.refills.lifelog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import jp.co.gartalin.refills.R;

public final class DeleteClickListener implements DialogInterface.OnClickListener {


    public final ShowPhotoActivity.PhotoFragment fragment;


    public DeleteClickListener(ShowPhotoActivity.PhotoFragment pPhotoFragment) {
        fragment = pPhotoFragment;
    }


    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {

        Uri uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                fragment.photoId
        );


        ContentResolver resolver = fragment.getActivity().getContentResolver();


        int numberOfProcessed = resolver.delete(uri, null, null);
        // Success means exactly one row was deleted; zero or any other count shows the failure
        // toast instead.
        if (1 == numberOfProcessed) {


            Intent resultIntent = new Intent();
            resultIntent.putExtra("intent_key_edit", true);
            fragment.getActivity().setResult(Activity.RESULT_OK, resultIntent);


            fragment.getActivity().finish();
        } else {
            Toast.makeText(fragment.getActivity(), R.string.imageedit_delete_failed, Toast.LENGTH_LONG).show();
        }
    }
}
