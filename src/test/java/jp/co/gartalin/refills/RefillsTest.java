/*
 * Checks the launcher activity in three ways: it forwards to the start screen stored in the
 * settings, a send of a Refills: URI resolves to it, and importing a sent catalog saves the images
 * while deleting only the sender's gallery copies. The import test builds the launcher without
 * running its lifecycle. It then calls saveBitmapToFile and deleteIntentUris directly, with the
 * sent intent in place.
 */
package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.co.gartalin.refills.calendar.WeekActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher: forwards to the start screen named in the settings, takes a sent catalog. */
@RunWith(RobolectricTestRunner.class)
public class RefillsTest {

	@Test
	public void startsTheScreenTheSettingsName() {
		StartApp.registerProviders();
		StartApp.grantPermissions();
		// "2" is the week page in the start-screen list of the settings.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_start_screen), "2")
				.commit();

		Activity launcher = Robolectric.buildActivity(Refills.class).setup().get();
		// peek leaves the intent queued, so StartApp.follow can still take it and build the
		// started screen.
		Intent started = shadowOf(launcher).peekNextStartedActivity();
		assertEquals(WeekActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(WeekActivity.class, StartApp.follow(launcher).getClass());
	}

	/** An app that sends a catalog (ACTION_SEND with a Refills: URI) finds the launcher, which imports it (Refills.onCreate). */
	@Test
	public void sentCatalogReachesTheLauncher() {
		Intent send = new Intent(Intent.ACTION_SEND, Uri.parse("Refills:catalog"));
		// Resolution goes through the intent filters the app declares, so this finds the launcher
		// only if one of them accepts ACTION_SEND with this URI.
		ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
		assertEquals(Refills.class.getName(), found.activityInfo.name);
	}

	/** The sent images are saved; the sender's temporary copies in the gallery go, images it keeps in its own store stay. */
	@Test
	public void sentCatalogDeletesOnlyTheGalleryCopies() throws Exception {
		StartApp.registerProviders();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 4x4 PNG gives both image sources valid image bytes.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent_day.png");
		try (FileOutputStream out = new FileOutputStream(copy)) {
			out.write(png.toByteArray());
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATA, copy.getPath());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
		// Inserting with DATA set to the file path makes the cache file a gallery entry; its
		// content URI is the one a sender would pass.
		Uri galleryCopy = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Uri kept = Uri.parse("content://com.example.catalogs/catalogs/week.png");
		// This URI exists only in the resolver shadow: it can be read, and any delete of it would
		// show in getDeletedUris.
		shadowOf(resolver).registerInputStream(kept, new ByteArrayInputStream(png.toByteArray()));

		Intent send = new Intent(Intent.ACTION_SEND, Uri.parse("Refills:catalog"));
		// The extras carry the image URIs as strings, each keyed by the name its file is saved
		// under.
		send.putExtra("day", galleryCopy.toString());
		send.putExtra("week", kept.toString());
		// With no setup(), onCreate does not run, so the import is driven step by step below
		// rather than by the launcher.
		Refills launcher = Robolectric.buildActivity(Refills.class, send).get();
		// The trailing slash matters because saveBitmapToFile is given a folder path and adds the
		// name and .png to it: cache dir + "/" + day gives day.png there.
		String catalog = RuntimeEnvironment.getApplication().getCacheDir() + "/";
		assertTrue(launcher.saveBitmapToFile(catalog, "day"));
		assertTrue(launcher.saveBitmapToFile(catalog, "week"));
		launcher.deleteIntentUris();

		assertTrue(new File(catalog + "day.png").isFile() && new File(catalog + "week.png").isFile());
		// After deleteIntentUris the gallery copy's file is gone, while the URI kept in the
		// sender's own store was never deleted.
		assertFalse(copy.exists());
		assertFalse(shadowOf(resolver).getDeletedUris().contains(kept));
	}
}
