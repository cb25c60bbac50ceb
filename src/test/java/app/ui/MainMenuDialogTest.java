/*
 * Checks that tapping the month page's menu area opens a MainMenuDialog, that each button closes
 * it and starts its own screen, and that the header button opens a date picker. A second test
 * leaves permissions ungranted and checks that the settings, search and catalog buttons are hidden
 * while help and about still work.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import jp.co.gartalin.refills.AboutActivity;
import jp.co.gartalin.refills.HelpActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsPreferenceActivity;
import jp.co.gartalin.refills.SearchActivity;
import jp.co.gartalin.refills.StartApp;
import jp.co.gartalin.refills.calendar.MonthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Menu button of the pages opens the main menu; its buttons open their screens. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuDialogTest {

	@Test
	public void menuButtonsOpenTheirScreens() {
		StartApp.registerProviders();
		StartApp.grantPermissions();
		MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
		// Runs the work that setup posted to the main looper, so the page is fully built before
		// its menu is tapped.
		shadowOf(Looper.getMainLooper()).idle();

		// Matched to screens by index: button i must start screens[i], so the two arrays have to
		// be reordered together.
		int[] buttons = {R.id.menu_preferences_button, R.id.menu_search_button, R.id.menu_help_button,
				R.id.menu_about_button};
		Class<?>[] screens = {RefillsPreferenceActivity.class, SearchActivity.class, HelpActivity.class,
				AboutActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			// The menu is opened again on each pass because every button click dismisses it, as
			// the next lines check.
			month.menuLayout.performClick();
			Dialog menu = ShadowDialog.getLatestDialog();
			assertTrue(menu instanceof MainMenuDialog);
			assertTrue(menu.isShowing());
			menu.findViewById(buttons[i]).performClick();
			assertFalse(menu.isShowing());
			// Peek leaves the intent in the queue, so the started activity is still there for
			// StartApp.follow.
			Intent started = shadowOf(month).peekNextStartedActivity();
			assertNotNull(started);
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			Activity screen = StartApp.follow(month);
			assertEquals(screens[i], screen.getClass());
		}

		// The header button, "Go to date", opens the date picker of the page.
		month.menuLayout.performClick();
		Button header = ShadowDialog.getLatestDialog().findViewById(R.id.menu_header_button);
		assertEquals("Go to date", header.getText().toString());
		header.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
	}

	@Test
	public void withoutPermissionsTheMenuOffersOnlyHelpAndAbout() {
		// Unlike the first test, permissions are not granted here, and that alone is what hides
		// three of the buttons.
		StartApp.registerProviders();
		MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		month.menuLayout.performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof MainMenuDialog);
		assertEquals(View.GONE, menu.findViewById(R.id.menu_preferences_button).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.menu_search_button).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.menu_catalog_button).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_help_button).getVisibility());
		// The about button still starts its screen; getNextStartedActivity removes the intent it
		// returns.
		menu.findViewById(R.id.menu_about_button).performClick();
		assertEquals(AboutActivity.class.getName(),
				shadowOf(month).getNextStartedActivity().getComponent().getClassName());
	}
}
