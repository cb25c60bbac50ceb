/*
 * Loads contacts that have email addresses for a ContactsSearchActivity, filtered by the text in
 * its header view. onPreExecute shows a cancellable progress dialog. doInBackground queries
 * contacts by display name, then each contact's email rows, and collects one ContactItem per
 * non-empty address in a private list. onPostExecute replaces the owner's results with that list
 * and refreshes its adapter. Cancelling the dialog cancels the task, which finishes the owner with
 * result code 0.
 */
package jp.co.gartalin.refills;

import text.TextFormatter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

//連絡先電子メールロード
public final class ContactEmailLoader extends AsyncTask
{
	/**
	 * Created in onPreExecute. onCancelled and onPostExecute both dismiss it, so they rely on
	 * onPreExecute having run.
	 */
	public ProgressDialog progressDialog;
	public final ContactsSearchActivity owner;
	/**
	 * Filled only in doInBackground and read only in onPostExecute, after the background work has
	 * ended.
	 */
	private final ArrayList<ContactsSearchActivity.ContactItem> loaded = new ArrayList<ContactsSearchActivity.ContactItem>();

	public ContactEmailLoader(ContactsSearchActivity o)
	{
		progressDialog = null;
		owner = o;
	}

	@Override
	public final void onCancelled()
	{
        progressDialog.dismiss();
        super.onCancelled();
        // 0 is Activity.RESULT_CANCELED.
        owner.setResult(0);
        owner.finish();
    }

    @Override
    public final void onPostExecute(Object o)
    {
        Integer integer = (Integer)o;
        // Old results are cleared first, so a new search replaces them instead of adding to them.
        owner.results.clear();
        owner.results.addAll(loaded);
        owner.resultAdapter.notifyDataSetChanged();
        progressDialog.dismiss();
    }

    @Override
    public final void onPreExecute()
    {
        progressDialog = new ProgressDialog(owner);
        progressDialog.setMessage("Loading...");
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialoginterface)
            {
                // cancel(true) makes the task end in onCancelled instead of onPostExecute, which
                // closes the search screen.
                cancel(true);
            }
        });

        progressDialog.show();
    }


    @Override
    public final Object doInBackground(Object objs[])
	{
		String as[] = (String [])objs;
        String filterText = owner.headerView.getText().toString();
        String projection[] = {
            "_id", "display_name"
        };
        String selection;
        String selectionArgs[];
        // An empty or null filter leaves the selection null, so every contact is returned.
        if(filterText == null || filterText.length() == 0)
        {
            selection = null;
            selectionArgs = null;
        } else
        {
            selectionArgs = (new String[] {
                TextFormatter.surround("%", filterText, "%")
            });
            // With "%" on both sides, LIKE matches names that contain the text anywhere.
            selection = "display_name like ? ";
        }
        Cursor cursor = owner.managedQuery(android.provider.ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, "display_name ASC");
        if(cursor != null)
        {
            while(cursor.moveToNext()) 
            {
                // A one-element argument array holding this contact's _id, used as the selection
                // argument of the email query.
                String as3[] = new String[1];
                int i = cursor.getColumnIndexOrThrow("_id");
                int j = cursor.getColumnIndexOrThrow("display_name");
                String s2 = as3[0] = cursor.getString(i);
                String s3 = cursor.getString(j);
                String as4[] = {
                    "data1"
                };
                // One email query is run per contact, with addresses sorted ascending.
                Cursor cursor1 = owner.managedQuery(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI, as4, "contact_id = ?", as3, "data1 ASC");
                if(cursor1 != null)
                {
                    while(cursor1.moveToNext()) 
                    {
                        String s4 = cursor1.getString(cursor1.getColumnIndexOrThrow("data1"));
                        // Blank addresses are skipped. A contact with two addresses yields two
                        // items, and one with none yields no item.
                        if(s4 != null && s4.length() > 0)
                        {
                            long l = Long.parseLong(s2);
                            ContactsSearchActivity.ContactItem ContactItem = new ContactsSearchActivity.ContactItem();
                            ContactItem.contactId = l;
                            ContactItem.displayName = s3;
                            ContactItem.emailAddress = s4;
                            loaded.add(ContactItem);
                        }
                    }
                    // Each cursor is released from the Activity's management before it is closed,
                    // so the Activity does not requery or close it later.
                    owner.stopManagingCursor(cursor1);
                    cursor1.close();
                }
            }
            owner.stopManagingCursor(cursor);
            cursor.close();
        }
        // Returns null. onPostExecute reads the collected list, not this value.
        return null;

		
	}


}
