package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import jp.co.gartalin.refills.calendar.WeekActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher forwards to the start screen named in the settings (issue 11). */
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
}
