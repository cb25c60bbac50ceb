/*
 * Lets the user locate a place on a Google map and returns that place's name to the caller. A name
 * from the intent or saved state is geocoded once the map is ready. Otherwise, once the location
 * client connects, the last known location is read on a background looper thread and the camera is
 * moved on the main thread. Search text, a long press or a contact's postal address starts a
 * GeocodeTask. A single result becomes the one marker, while several results open an address
 * picker that geocodes the chosen line again. Tapping the marker's info window finishes with that
 * marker's title as the result.
 */
package jp.co.gartalin.refills.map;

import app.ui.TaskExecutor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;

/**
 * Acts as its own listener for the map, the location client, the search view, the toolbar menu and
 * the navigation icon, so every callback below shares the fields declared next.
 */
public class MapsActivity extends androidx.appcompat.app.AppCompatActivity
        implements OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener, View.OnClickListener, Toolbar.OnMenuItemClickListener {
    public static final int ZERO = 0;
    /**
     * Built once in onCreate, connected in onStart and disconnected in onStop; its connection
     * triggers the last-location lookup in onConnected.
     */
    public GoogleApiClient apiClient;
    /**
     * Background looper thread started in onCreate; mapHandler posts LastLocationRunnable to it so
     * the last-location read stays off the main thread.
     */
    public HandlerThread mapThread;
    public Handler mapHandler;
    /**
     * Main-thread handler that LastLocationRunnable uses to post CameraMoveRunnable back, since
     * the map must be used on the main thread.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Place name currently shown. It is taken from saved state or the intent, replaced by the
     * title of each single geocoding result, and saved in onSaveInstanceState. While it is empty,
     * onConnected falls back to the last location.
     */
    public String locationName;

    /**
     * Null until onMapReady; onConnected and both permission result handlers check it before use.
     */
    public GoogleMap map;
    public Geocoder geocoder;
    /**
     * The only marker on the map; each single geocoding result removes it and puts a new one in
     * its place.
     */
    public Marker marker;
    /**
     * Most recent geocoding task, kept so that a new search or long press can cancel one still
     * running.
     */
    public GeocodeTask task;

    /**
     * Starts a forward geocoding of text; only a task in the RUNNING state is cancelled first.
     * Search uses 5 results with animation, the start-up name and the country fallback use 1
     * result without animation, and the address picker uses 1 result with animation.
     */
    public final void startGeocoding(String text, int maxResults, boolean animate) {
        if (task != null && AsyncTask.Status.RUNNING == task.getStatus()) {
            task.cancel(true);
            task = null;
        }
        task = new GeocodeTask(text, maxResults, animate);
        TaskExecutor.executeTask(task, new Void[0]);
    }

    /**
     * Returning false leaves typing to the SearchView's default handling; geocoding happens only
     * on submit.
     */
    @Override public final boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override public final boolean onQueryTextSubmit(String text) {
        // Up to 5 matches: exactly one is marked directly, while more open the address picker.
        startGeocoding(text, 5, true);
        return true;
    }

    /**
     * Request code 1 is the contact picker from onMenuItemClick, and 2 is the app settings screen
     * opened from the permission dialog in onMapReady; other codes go to the superclass.
     */
    @Override public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // A local task, so it does not replace the geocoding task held in the field.
                final ContactAddressTask task = new ContactAddressTask();
                final Uri uri = data.getData();
                TaskExecutor.executeTask(task, new Uri[]{uri});
                break;
            case 2:
                // Back from settings, the permission is read again and the my-location layer
                // follows it, whatever resultCode the settings screen returned.
                if (Build.VERSION.SDK_INT >= 23) {
                    final int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    final boolean granted = (result == PackageManager.PERMISSION_GRANTED);
                    if (map != null) {
                        map.setMyLocationEnabled(granted);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Listener for the toolbar's navigation icon; finishing here returns the RESULT_CANCELED set
     * in onCreate.
     */
    @Override public void onClick(View v) {
        finish();
    }

    @Override public final void onConnected(@Nullable Bundle connectionHint) {
        // If the client connects before the map is ready, nothing is posted, and onMapReady does
        // not start the last-location lookup itself.
        if (null == map) return;

        // A known place name wins; only without one is the camera moved to the last known
        // location, read on mapThread.
        if (TextUtils.isEmpty(locationName)) mapHandler.post(new LastLocationRunnable(this));
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so leaving any way other than an info-window tap reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.activity_maps);

        // Only on API 34 and above is the decor view padded by InsetsListener.
        if (Build.VERSION.SDK_INT >= 34) ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new InsetsListener());

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (null != toolbar) {
            toolbar.setTitle(R.string.map_title);
            toolbar.inflateMenu(R.menu.menu_maps);
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
            toolbar.setNavigationOnClickListener(this);
            final MenuItem item = toolbar.getMenu().findItem(R.id.search);
            ((SearchView) item.getActionView()).setOnQueryTextListener(this);
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        // A saved name from a recreated activity takes precedence over the name the caller passed
        // in the intent; either may be null.
        if (savedInstanceState != null) {
            locationName = savedInstanceState.getString("SAVE_INSTANCE_STATE_KEY_LAST_LOCATION_NAME");
        } else {
            locationName = getIntent().getStringExtra("INTENT_EXTRA_KEY_LOCATION_NAME");
        }

        // The client gets only the location API, with this activity as connection and failure
        // listener; connecting happens later in onStart.
        if (null == apiClient) {
            final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            apiClient = builder.build();
        }

        final Locale locale = Locale.getDefault();
        // Geocoder results follow the default locale, as does the country fallback in
        // CameraMoveRunnable.
        geocoder = new Geocoder(this, locale);

        // Started before getLooper is called, so the handler gets a live looper to run
        // LastLocationRunnable on.
        mapThread = new HandlerThread("GoogleMap");
        mapThread.start();
        mapHandler = new Handler(mapThread.getLooper());
    }

    /**
     * Left empty: without a connection onConnected never runs, so the map stays at onMapReady's
     * camera or at the geocoded name.
     */
    @Override public final void onConnectionFailed(@NonNull ConnectionResult result) {

    }

    @Override public final void onConnectionSuspended(int i) {

    }

    /**
     * The marker title is the last address line of the geocoded place. It is returned under the
     * same extra key the caller uses to pass a name in.
     */
    @Override public final void onInfoWindowClick(@NonNull Marker marker) {
        final String locationName = marker.getTitle();
        Intent rIntent = new Intent();
        rIntent.putExtra("INTENT_EXTRA_KEY_LOCATION_NAME", locationName);
        setResult(Activity.RESULT_OK, rIntent);
        finish();
    }

    @Override public final void onMapLongClick(@NonNull LatLng latLng) {
        final double latitude = latLng.latitude;
        final double longitude = latLng.longitude;
        // Same cancel-and-replace step as startGeocoding, but the new task reverse-geocodes the
        // pressed point.
        if (task != null && AsyncTask.Status.RUNNING == task.getStatus()) {
            task.cancel(true);
            task = null;
        }
        task = new GeocodeTask(latitude, longitude);
        TaskExecutor.executeTask(task, new Void[0]);
    }

    @Override public final boolean onMyLocationButtonClick() {
        // Returning false lets the map apply its default my-location button behavior.
        return false;
    }

    @Override public final void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Camera updates made later with newLatLng keep this zoom level of 12.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(12F));
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);

        final UiSettings setting = googleMap.getUiSettings();
        setting.setCompassEnabled(true);
        setting.setZoomControlsEnabled(true);
        setting.setMapToolbarEnabled(false);

        // A name from the intent or saved state is geocoded as soon as the map exists, with one
        // result and no animation.
        if (!TextUtils.isEmpty(locationName)) startGeocoding(locationName, 1, false);

        boolean isEnabled = true;
        // Below API 23 the permission is granted at install time, so isEnabled stays true.
        if (Build.VERSION.SDK_INT >= 23) {
            isEnabled = ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));

            if (!isEnabled) {
                final String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
                final String[] permissions = new String[]{permission};
                // The rationale path sends the user to the app's settings screen with request code
                // 2; otherwise the system permission dialog is shown with request code 101.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    // Explain the missing permission and offer the app's settings screen
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.map_permission_title);
                    builder.setMessage(R.string.map_permission_message);
                    final DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            final Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 2);
                        }
                    };
                    builder.setPositiveButton(R.string.map_permission_settings, settingsListener);
                    final NoOpClickListener cancelListener = new NoOpClickListener();
                    builder.setNegativeButton(R.string.map_permission_cancel, cancelListener);
                    builder.create().show();
                } else {
                    // onRequestPermissionsResult handles request code 101.
                    ActivityCompat.requestPermissions(this, permissions, 101);
                }
            }
        }
        // Applied with the state checked above; a later grant or denial updates it in
        // onActivityResult or onRequestPermissionsResult.
        googleMap.setMyLocationEnabled(isEnabled);
    }

    /**
     * Only the contacts item is handled: it opens the contact picker, whose result comes back with
     * request code 1.
     */
    @Override public final boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        final int id = item.getItemId();
        if (id == R.id.contacts) {
            final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 1);
            result = true;
        }
        return result;
    }

    @SuppressLint("MissingPermission") @Override
    public final void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String permissions[], @NonNull final int[] grantResults) {
        switch (requestCode) {
            case 101:
                // An empty grantResults array, as from an interrupted request, counts as denied.
                final boolean isEnabled = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (map != null) {
                    map.setMyLocationEnabled(isEnabled);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override public final void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty name is not stored, so after recreation locationName is null and onConnected
        // looks up the last location.
        if (!TextUtils.isEmpty(locationName)) outState.putString("SAVE_INSTANCE_STATE_KEY_LAST_LOCATION_NAME", locationName);
    }

    @Override public final void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which may start the last-location lookup.
        apiClient.connect();
        ((RefillsApplication) getApplication()).notifyActivityStarted(this);
    }

    @Override public final void onStop() {
        apiClient.disconnect();
        super.onStop();
    }

    @Override public final void onDestroy() {
        // The looper thread started in onCreate ends with the activity.
        mapThread.quit();
        super.onDestroy();
    }

    /**
     * Single-choice list of the address lines passed in the fragment arguments; picking one
     * geocodes it again in the hosting MapsActivity.
     */
    public static class AddressPickerDialog extends androidx.fragment.app.DialogFragment
            implements DialogInterface.OnClickListener {
        /**
         * Kept from onCreateDialog so onClick can map the chosen index back to its text.
         */
        public String[] addresses;

        @Override public final void onClick(DialogInterface dialog, int which) {
            String locationName = addresses[which];
            final FragmentActivity activity = getActivity();
            // Without a MapsActivity host the choice is dropped, but the dialog still closes.
            if (activity instanceof MapsActivity) {
                final MapsActivity mapsActivity = (MapsActivity) activity;
                mapsActivity.startGeocoding(locationName, 1, true);
            }
            dismiss();
        }

        @NonNull @Override public final Dialog onCreateDialog(Bundle savedInstanceState) {
            // Without arguments or without the address list, the dialog shows an empty list.
            String[] addresses = new String[0];
            Bundle arguments = getArguments();
            if (null != arguments) {
                ArrayList<String> list = arguments.getStringArrayList("FRAGMENT_ARGS_KEY_ADDRESSES");
                if (null != list) {
                    addresses = new String[list.size()];
                    list.toArray(addresses);
                }
            }
            this.addresses = addresses;

            java.util.Arrays.toString(addresses);

            final FragmentActivity activity = getActivity();
            final Context context = new ContextThemeWrapper(activity, R.style.MapAddressPickerDialog);
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // -1 leaves no item preselected, and this fragment receives the click.
            builder.setSingleChoiceItems(addresses, -1, this);
            return builder.create();
        }
    }

    /**
     * Collects the formatted postal addresses of the contact chosen in the contact picker, then
     * either shows them in the address picker or reports that none were found.
     */
    public final class ContactAddressTask extends AsyncTask<Uri, Void, ArrayList<String>> {
        /**
         * Column order matters: doInBackground reads the ID at index 0, and the postal query reads
         * CONTACT_ID at 0 and FORMATTED_ADDRESS at 1.
         */
        public final String[] PROJECTION_CONTACT = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        public final String[] PROJECTION_CONTACTS_POSTAL = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS};

        /**
         * 電話帳からアドレスを取得する
         */
        @Override
        public final ArrayList<String> doInBackground(Uri[] params) {

            java.util.Arrays.toString(params);

            final ArrayList<String> result = new ArrayList<>();
            // Only the first URI is read; it is the contact picker's result.
            final Uri contactUri = params[0];

            //アドレス帳からアドレスを読み出して設定する
            ContentResolver contentResolver = getContentResolver();

            //名前を取得
            Cursor contactCursor = contentResolver.query(contactUri, PROJECTION_CONTACT, null, null, null);
            if (contactCursor != null) {
                // No row for the picked URI leaves the result empty.
                if (contactCursor.moveToFirst()) {
                    //名前を取得したらコンタクトを取得
                    final long contactId = contactCursor.getLong(0);///ContactsContract.Contacts._ID
                    contactCursor.getString(1);//ContactsContract.Contacts.DISPLAY_NAME

                    // アドレス帳からアドレスを取得
                    Cursor postalCursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                            PROJECTION_CONTACTS_POSTAL,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? ",
                            new String[]{String.valueOf(contactId)}, null);

                    // Every postal row whose CONTACT_ID equals the picked contact's ID is added; a
                    // contact with a home and a work address gives two entries.
                    if (postalCursor != null) {
                        postalCursor.moveToPosition(-1);
                        while (postalCursor.moveToNext()) {
                            postalCursor.getLong(0);
                            final String address = postalCursor.getString(1);
                            postalCursor.getPosition();
                            result.add(address);
                        }
                        postalCursor.close();
                    }
                }
                //アドレス取得に終わったらClose
                contactCursor.close();
            }
            return result;
        }

        @Override public final void onPostExecute(final ArrayList<String> result) {
            final MapsActivity activity = MapsActivity.this;
            // No toast or dialog is shown once the activity is finishing.
            if (activity.isFinishing()) return;

            // An empty result, from a contact with no postal address or a null cursor, shows a
            // short toast.
            if ((null == result) || result.isEmpty()) {
                final Toast text = Toast.makeText(activity, R.string.map_no_address, Toast.LENGTH_SHORT);
                text.show();
            } else {
                final AddressPickerDialog dialog = new AddressPickerDialog();
                final Bundle args = new Bundle();
                // Same argument key that AddressPickerDialog.onCreateDialog reads.
                args.putStringArrayList("FRAGMENT_ARGS_KEY_ADDRESSES", result);
                dialog.setArguments(args);
                dialog.show(activity.getSupportFragmentManager(), AddressPickerDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Runs one Geocoder lookup in the background, either forward from a name or reverse from
     * coordinates, and applies the outcome on the main thread.
     */
    public final class GeocodeTask extends AsyncTask<Void, Void, List<Address>> {

        public final String locationQuery;
        public final int maxResults;
        public final double latitude;
        public final double longitude;
        public final boolean animate;
        public final int mode;//当クラスは一つのクラスの中で複数の操作を持つのでモードを設定する<br>
        //mode=1の時PositionSetModeとする<br>
        //	     =2の時QuerySetModeとする<br>

        public GeocodeTask(double latitude, double longitude) {
            // Reverse mode for a long-pressed point: one result, with an animated camera.
            this.mode = 1;
            this.latitude = latitude;
            this.longitude = longitude;
            this.locationQuery = null;
            this.maxResults = 1;
            this.animate = true;
        }

        public GeocodeTask(String locationQuery, int maxResults, boolean animate) {
            this.mode = 2;
            // The coordinates are not read in mode 2.
            this.latitude = -1;
            this.longitude = -1;
            this.locationQuery = locationQuery;
            this.maxResults = maxResults;
            this.animate = animate;
        }

        @Override
        public final List<Address> doInBackground(Void[] params) {
            // Stays null when the geocoder throws IOException, which onPostExecute treats like no
            // match.
            List<Address> addresses = null;
            try {
                switch (mode) {
                    //緯度・経度のみ指定されている場合<br>
                    case 1:
                        addresses = geocoder.getFromLocation(latitude, longitude, maxResults);
                        break;
                    //クエリの指定場合<br>
                    case 2:
                        addresses = geocoder.getFromLocationName(locationQuery, maxResults);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        public final void onPostExecute(List<Address> addresses) {
            final MapsActivity activity = MapsActivity.this;
            // Nothing changes on the map for no match, a failed lookup or a finishing activity.
            if ((!activity.isFinishing()) && (addresses != null) && !addresses.isEmpty()) {
                final int addressesSize = addresses.size();
                if (addressesSize == 1) {
                    final Address address = addresses.get(0);
                    final double latitude = address.getLatitude();
                    final double longitude = address.getLongitude();
                    final LatLng latLng = new LatLng(latitude, longitude);
                    final String name = address.getAddressLine(address.getMaxAddressLineIndex());
                    // Refers to the field: the previous marker is removed before the local marker
                    // below is added.
                    if (marker != null) {
                        marker.remove();
                        marker = null;
                    }
                    final MarkerOptions opt = new MarkerOptions();
                    opt.position(latLng);
                    opt.title(name);
                    final Marker marker = map.addMarker(opt);
                    marker.showInfoWindow();
                    final CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
                    // Search and picker choices animate, while the start-up name and the country
                    // fallback jump.
                    if (animate) {
                        map.animateCamera(update);
                    } else {
                        map.moveCamera(update);
                    }
                    activity.marker = marker;
                    // Storing the name makes onConnected skip the last-location lookup and lets
                    // onSaveInstanceState keep it.
                    locationName = name;
                } else {
                    // Several matches, such as 3 of up to 5 for a search, become 3 lines in the
                    // picker; choosing one geocodes it again with maxResults 1.
                    final ArrayList<String> locationNames = new ArrayList<String>(addressesSize);
                    for (Address address : addresses) {
                        locationNames.add(address.getAddressLine(address.getMaxAddressLineIndex()));
                    }
                    final AddressPickerDialog dialog = new AddressPickerDialog();
                    final Bundle args = new Bundle();
                    args.putStringArrayList("FRAGMENT_ARGS_KEY_ADDRESSES", locationNames);
                    dialog.setArguments(args);
                    dialog.show(activity.getSupportFragmentManager(), AddressPickerDialog.class.getSimpleName());
                }
            }
        }
    }
}
