/*
 * Shows a list of contacts with their email addresses and hands the one the user taps back to the
 * caller. A ContactEmailLoader is started on create, on each search-button press and on each new
 * intent. ContactAdapter draws each ContactItem from the `results` list, which it shares with the
 * activity, and reads that contact's photo from the contacts provider. A row tap puts the name and
 * email into the result intent with RESULT_OK and closes the activity.
 */
package jp.co.gartalin.refills;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactsSearchActivity extends Activity {
   
   public TextView   headerView = null;
   public Button     searchButton = null;
   public ListView   resultList = null;

   /**
    * Built over the same ArrayList instance as `results`, so the adapter and the activity see one
    * list of ContactItem entries.
    */
   public ContactAdapter   resultAdapter = null;
   public ArrayList        results = null;

   /**
    * One row of the result list; contactId is the contacts-provider id used to find the row's
    * photo.
    */
   public static final class  ContactItem {
      public String   displayName = null;
      public String   emailAddress = null;
      public long     contactId;
   }

   public final class ContactAdapter extends ArrayAdapter<ContactItem> {
      public final LayoutInflater  inflater;
      public final ArrayList       items;

      /**
       * The inflater is fetched once here and reused for every row that `getView` inflates.
       */
      public ContactAdapter(ContactsSearchActivity context, ArrayList items) {
         super(context, R.layout.search_result_item, items);
         this.items = items;
         inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
         // A recycled row view is reused when the list offers one; a new row is inflated only when
         // convertView is null.
         View    view = convertView;
         if (view == null) {
            view = inflater.inflate(R.layout.search_result_item, null);
         }
         ContactItem   c = (ContactItem)items.get(position);
         if (c != null) {
            ((TextView)view.findViewById(R.id.contact_name)).setText(c.displayName);
            ((TextView)view.findViewById(R.id.contact_email)).setText(c.emailAddress);
            // The photo is set on every call, including the fallback icon, because a recycled row
            // still shows the image of the contact it last displayed.
            ImageView   imageView = (ImageView)view.findViewById(R.id.contact_image);
            // Builds the contact's photo directory URI; for contactId 42 this is the Contacts
            // content URI with "/42/photo" appended.
            Uri   uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            String[] select = new String[]{ ContactsContract.CommonDataKinds.Photo.PHOTO };
            Cursor photoCursor = getContentResolver().query(uri, select, null, null, null);
            // The ic_contacts icon is used when the query returns no row or when the PHOTO blob is
            // null; otherwise the blob is decoded into a Bitmap.
            if (photoCursor.moveToFirst()) {
               byte[] pData = photoCursor.getBlob(0);
               if (pData != null) {
                  Bitmap bitmap = BitmapFactory.decodeByteArray(pData, 0, pData.length);
                  imageView.setImageBitmap(bitmap);
               } else {
                  imageView.setImageResource(R.drawable.ic_contacts);
               }
            } else {
               imageView.setImageResource(R.drawable.ic_contacts);
            }
            // The cursor is closed on each call because every row opens a new query.
            photoCursor.close();
         }
         return view;
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.search_activity);
      headerView = (TextView)findViewById(R.id.header_text_view);
      searchButton = (Button)findViewById(R.id.search_button);
      resultList = (ListView)findViewById(R.id.result_list);
      results = new ArrayList();
      resultAdapter = new ContactAdapter(this, results);
      resultList.setAdapter(resultAdapter);
      // The soft keyboard stays hidden when the window opens.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED |
                                   WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      searchButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // ソフトキーボードを隠す
            InputMethodManager      imManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before reloading so it does not cover the refreshed list.
            imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            new ContactEmailLoader(ContactsSearchActivity.this).execute(new String[0]);
         }
      });
      resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView    listView = (ListView)parent;
            // `getItemAtPosition` returns the adapter's ContactItem for the tapped row.
            ContactItem    contact = (ContactItem)listView.getItemAtPosition(position);
            Intent   i = new Intent();
            // The caller reads the result under the keys "displayName" and "email_address".
            i.putExtra("displayName", contact.displayName);
            i.putExtra("email_address", contact.emailAddress);
            setResult(RESULT_OK, i);
            finish();
         }
      });
      // Starts the first load as soon as the views and the adapter are in place.
      new ContactEmailLoader(this).execute(new String[0]);
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
   }

   @Override
   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // A new intent to an existing instance reloads the list rather than building a second
      // activity.
      new ContactEmailLoader(this).execute(new String[0]);
   }

   @Override
   public final void onPause() {
      super.onPause();
   }

   @Override
   public final void onRestart() {
      super.onRestart();
   }

   @Override
   public final void onResume() {
      super.onResume();
   }

   @Override
   public final void onStart() {
      super.onStart();
   }

   @Override
   public final void onStop() {
      super.onStop();
   }
}
