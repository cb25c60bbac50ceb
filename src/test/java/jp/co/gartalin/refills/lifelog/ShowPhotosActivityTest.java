/*
 * Drives one photo flow from end to end: it seeds a calendar event and two media-store photos,
 * opens the event's detail page and taps the first thumbnail, then checks the viewer's photo id,
 * title and full-size bitmap. It then renames the photo and deletes it through the viewer's
 * dialogs, and checks the new title, the removed file and the result extra. addPhoto writes each
 * JPEG and inserts its media row. firstImage and shownFragment return null until their views
 * exist, so the wait conditions can call them again and again while loading runs in the
 * background.
 */
package jp.co.gartalin.refills.lifelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.gartalin.refills.DetailActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Photos taken during an event: the event's detail page lists the media store's photos of its
 * time as thumbnails, and tapping one opens ShowPhotosActivity, which shows the photo at full size;
 * renaming it there shows the new title, deleting it removes it and closes the viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowPhotosActivityTest {

	@Test
	public void eventThumbnailOpensPhotoToRenameAndDelete() throws Exception {
		StartApp.registerProviders();
		StartApp.grantPermissions();
		long hour = 3600000L;
		// Integer division truncates to the start of the current hour, so 10:37:12 becomes
		// 10:00:00 and the event covers 10:00 to 11:00.
		long start = System.currentTimeMillis() / hour * hour;
		long event = StartApp.addEvent(StartApp.addCalendar("Personal", 0xff3f51b5), "Walk", start, start + hour);
		// Taken ten minutes after the event starts, so it falls inside the event's time.
		long photo = addPhoto("Harbour", start + 600000L);
		// Taken two days before the event, outside its time; the count check below needs it left
		// out of the list.
		addPhoto("Other day", start - 48 * hour);

		// As the month page's list opens an event (EventItemClickListener)
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		intent.putExtra("id", event);
		intent.putExtra("time", start);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup()
				.windowFocusChanged(true).get(); // the system gives the shown window focus
		// Thumbnails arrive after setup, so this waits until the first row holds an ImageView.
		StartApp.waitFor(() -> firstImage(detail.photoLayout) != null);
		// Exactly one thumbnail in the first row shows that the "Other day" photo was filtered out
		// by time.
		assertEquals(1, ((ViewGroup) detail.photoLayout.getChildAt(0)).getChildCount());

		firstImage(detail.photoLayout).performClick();
		Intent next = shadowOf(detail).peekNextStartedActivity();
		assertEquals(ShowPhotosActivity.class.getName(), next.getComponent().getClassName());
		ShowPhotosActivity photos = (ShowPhotosActivity) StartApp.follow(detail);
		// The viewer's fragment, its image view and its first bitmap all appear later, and any of
		// them may still be missing here.
		StartApp.waitFor(() -> shownFragment(photos) != null && shownFragment(photos).imageView != null
				&& shownFragment(photos).imageView.bitmap != null);
		ShowPhotosFragment page = shownFragment(photos);
		// The viewer's id must equal the row id that addPhoto parsed from the inserted URI.
		assertEquals(photo, page.photoId);
		assertEquals("Harbour", page.topToolbar.getTitle().toString());
		assertEquals(1, photos.adapter.getCount());
		// The full image replaces the thumbnail at the file's own size
		StartApp.waitFor(() -> page.imageView.bitmap.getWidth() == 1600);
		assertEquals(1200, page.imageView.bitmap.getHeight());

		// Renaming stores the title and reloads the page with it
		page.bottomToolbar.getMenu().performIdentifierAction(R.id.photo_edit_title, 0);
		// Running the main looper's queued work lets the dialog opened by the menu action show
		// before getLatestDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.photo_title_edit_text)).setText("Harbour at dusk");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reload builds a new fragment, so the wait needs one that is not the old page;
		// reading the old page would give the stale title.
		StartApp.waitFor(() -> shownFragment(photos) != null && shownFragment(photos) != page
				&& shownFragment(photos).imageView.bitmap != null);
		assertEquals("Harbour at dusk", shownFragment(photos).topToolbar.getTitle().toString());

		// Deleting the only photo removes its row and file, and closes the viewer with the edit flag
		shownFragment(photos).bottomToolbar.getMenu().performIdentifierAction(R.id.photo_delete, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion finishes in the background, so the checks wait until the activity is finishing.
		StartApp.waitFor(photos::isFinishing);
		// addPhoto named the file "Harbour.jpg"; the title has no spaces to replace.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Harbour.jpg").exists());
		assertTrue(shadowOf(photos).getResultIntent().getBooleanExtra(ShowPhotosActivity.INTENT_EXTRA_KEY_EDIT_PHOTO, false));
	}

	/**
	 * Writes a 1600 by 1200 blue JPEG at quality 90 into the app's files directory, with spaces in
	 * the title made underscores ("Other day" becomes "Other_day.jpg"). It then inserts a
	 * media-store image row with the file path, title, time taken and MIME type, and returns that
	 * row's id from the URI's last path segment.
	 */
	private static long addPhoto(String title, long dateTaken) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getFilesDir(), title.replace(' ', '_') + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/**
	 * Returns the first child of the layout's first row when it is an ImageView. It returns null
	 * for an empty layout, an empty row or another view type, so it can be polled before
	 * thumbnails load.
	 */
	private static ImageView firstImage(ViewGroup layout) {
		if (layout.getChildCount() == 0 || ((ViewGroup) layout.getChildAt(0)).getChildCount() == 0) {
			return null;
		}
		View view = ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
		return view instanceof ImageView ? (ImageView) view : null;
	}

	/**
	 * Returns the first ShowPhotosFragment whose view exists, or null. Fragments with no view yet,
	 * or no longer any view, are skipped.
	 */
	private static ShowPhotosFragment shownFragment(ShowPhotosActivity activity) {
		for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ShowPhotosFragment && fragment.getView() != null) {
				return (ShowPhotosFragment) fragment;
			}
		}
		return null;
	}
}
