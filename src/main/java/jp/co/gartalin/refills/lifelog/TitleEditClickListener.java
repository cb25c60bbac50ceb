package jp.co.gartalin.refills.lifelog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.gartalin.refills.R;

/**
 * Saves new title text from a dialog's edit field to a photo's row in the media store's external
 * images table, when a dialog button is clicked. If exactly one row is updated, it shows a toast
 * with the new title, marks the hosting activity's result as edited and closes the activity.
 * Otherwise it shows a failure toast and the activity stays open.
 */
public final class TitleEditClickListener implements DialogInterface.OnClickListener {

    public final EditText editText;
    public final ShowPhotoActivity.PhotoFragment fragment;


    public TitleEditClickListener(ShowPhotoActivity.PhotoFragment pPhotoFragment, EditText pEditText) {

        fragment = pPhotoFragment;
        editText = pEditText;
    }


    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {

        Uri uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                fragment.photoId
        );


        ContentValues values = new ContentValues();
        // The field's text is stored as it stands; an empty field writes an empty title.
        values.put(MediaStore.Images.ImageColumns.TITLE, editText.getText().toString());


        ContentResolver resolver = fragment.getActivity().getContentResolver();
        int numberOfProcessed = resolver.update(uri, values, null, null);
        if (1 == numberOfProcessed) {


            // The toast reads the title back from the values that were written, so it shows what
            // was saved.
            String done = fragment.getResources().getString(R.string.imageedit_done, values.getAsString(MediaStore.Images.ImageColumns.TITLE));
            Toast.makeText(fragment.getActivity(), done, Toast.LENGTH_LONG).show();


            Intent resultIntent = new Intent();
            resultIntent.putExtra("intent_key_edit", true);
            fragment.getActivity().setResult(Activity.RESULT_OK, resultIntent);


            fragment.getActivity().finish();
        } else {
            Toast.makeText(fragment.getActivity(), R.string.imageedit_failed_to_save, Toast.LENGTH_LONG).show();
        }
    }
}
