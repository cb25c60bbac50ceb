package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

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
		Intent started = shadowOf(launcher).peekNextStartedActivity();
		assertEquals(WeekActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(WeekActivity.class, StartApp.follow(launcher).getClass());
	}

	/** An app that sends a catalog (ACTION_SEND with a Refills: URI) finds the launcher, which imports it (Refills.onCreate). */
	@Test
	public void sentCatalogReachesTheLauncher() {
		Intent send = new Intent(Intent.ACTION_SEND, Uri.parse("Refills:catalog"));
		ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
		assertEquals(Refills.class.getName(), found.activityInfo.name);
	}
}
