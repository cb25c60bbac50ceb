/*
 * Drives the catalog picker through Robolectric, checks that presets load and that a theme scales.
 * The first test goes from the catalog list to the preview, confirms there, and hands the
 * preview's result back to the list by hand. It then checks both the stored selection and the
 * theme that ThemeLoader builds for it. The other two tests build ThemeLoader objects directly:
 * one parses every preset's theme XML, the other scales an empty theme.
 */
package jp.co.gartalin.refills.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.StartApp;
import jp.co.gartalin.refills.ThemeLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CatalogListActivityTest {

	@Before
	public void setUp() {
		// Static singletons outlive a single test, so clearing them keeps an earlier test's
		// settings or cached theme out of this one.
		AppSettings.instance = null;
		ThemeLoader.instance = null;
		ThemeLoader.cache = null;
		// Providers and permissions are set up before any activity is built, since the screens
		// below read through them at creation.
		StartApp.registerProviders();
		StartApp.grantPermissions();
	}

	/** Picks "Dot Pink" (preset 4) in the list, confirms it on the preview, and the pages then load that theme. */
	@Test
	public void choosingACatalogStoresItAndLoadsItsTheme() {
		Intent start = new Intent();
		start.setClassName(RuntimeEnvironment.getApplication(), CatalogListActivity.class.getName());
		// setup() takes the activity through create, start and resume, and the idle right after
		// runs whatever it posted to the main looper before anything is asserted.
		CatalogListActivity list = Robolectric.buildActivity(CatalogListActivity.class, start).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// No catalog app is installed, so none is asked to build its catalog.
		assertNull(shadowOf(list).getNextStartedActivity());

		ListView catalogs = list.findViewById(R.id.ListView_Catalogs);
		assertEquals(12, catalogs.getAdapter().getCount());
		// A null convertView makes the adapter inflate a fresh row for position 4, so the test
		// reads the row's texts without laying out the ListView.
		View row = catalogs.getAdapter().getView(4, null, catalogs);
		assertEquals("Dot Pink", ((TextView) row.findViewById(R.id.TextView_CatalogName)).getText().toString());
		// With freshly cleared settings, row 0 carries the "selected" label, so it is the current
		// catalog before the pick.
		View first = catalogs.getAdapter().getView(0, null, catalogs);
		assertEquals(list.getString(R.string.selected),
				((TextView) first.findViewById(R.id.TextView_Name)).getText().toString());

		// Position 4 and id 4 go to the list's item click listener, which is expected to start the
		// preview for a result and not the plain way.
		catalogs.performItemClick(row, 4, 4);
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		assertNotNull(request);
		assertEquals(CatalogPreviewActivity.class.getName(), request.intent.getComponent().getClassName());

		// The preview is built from the intent the list recorded, so it gets whatever extras the
		// list put there.
		CatalogPreviewActivity preview = Robolectric.buildActivity(CatalogPreviewActivity.class, request.intent)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = preview.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// A page count alone does not show that pages were made, so the pager must also have child
		// views after the idle.
		assertTrue(((ViewGroup) pager).getChildCount() > 0);
		preview.findViewById(R.id.Button_Confirm).performClick();
		assertTrue(preview.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

		// Robolectric matches the request intent to its request code and calls the list's
		// onActivityResult with the preview's result data, which ends in the list finishing.
		shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());

		AppSettings settings = AppSettings.getInstance(list);
		assertEquals(4, settings.getSelectedCatalogId(list));
		// The theme is obtained from the stored id and package, so this checks the saved selection
		// and not the click.
		ThemeLoader theme = ThemeLoader.obtain(list, settings.getSelectedCatalogId(list),
				settings.getSelectedCatalogPackage(list), 480, 800, 0, 0);
		assertEquals("Dot Pink", theme.title);
		assertEquals(Color.parseColor("#3949AB"), theme.monthDesign.satColor);
		// obtain must also register the theme it built as the shared instance.
		assertSame(theme, ThemeLoader.getInstance(list));
	}

	/** Every preset catalog's theme XML loads whole: its own title, all sections and drawables. */
	@Test
	public void allPresetThemesLoad() {
		Activity context = Robolectric.buildActivity(Activity.class).get();
		// Every index of presetCatalogs is checked, so a new preset with broken XML fails here.
		for (int i = 0; i < AppSettings.presetCatalogs.length; i++) {
			AppSettings.PresetCatalog preset = AppSettings.getPresetCatalog(i);
			ThemeLoader theme = new ThemeLoader();
			// loadDesigns parses the resource directly, with no scaling and no cache.
			theme.loadDesigns(context, preset.catalogXmlResId);
			String name = context.getString(preset.catalogNameResId);
			assertEquals(name, theme.title);
			// The catalog name is the assertion message, naming the preset that failed.
			assertTrue(name, theme.width > 0 && theme.height > 0);
			assertTrue(name, theme.dayDesign.background != 0 && theme.weekDesign.background != 0
					&& theme.monthDesign.background != 0 && theme.taskDesign.background != 0);
			for (int d = 0; d < 7; d++) {
				assertNotNull(name + " week day " + d, theme.weekDesign.days[d]);
				assertNotNull(name + " month weekday " + d, theme.monthDesign.weekdays[d]);
			}
			assertEquals(name, 12, theme.monthDesign.monthNameStrings.length);
			assertNotNull(name, theme.detailDesign);
			assertNotNull(name, theme.detailDesign.detailTextFont);
		}
	}

	/** A theme without a week view scales to a screen twice its size; its month design follows. */
	@Test
	public void themeWithoutWeekViewScales() {
		// A ThemeLoader with no XML loaded keeps its week days null.
		ThemeLoader theme = new ThemeLoader();
		theme.monthDesign.eventRect.set(10, 20, 100, 200);
		// Factor 2 on both axes maps (10, 20, 100, 200) to (20, 40, 200, 400), and the null week
		// entries must not stop it.
		theme.scale(2.0, 2.0);
		assertNull(theme.weekDesign.days[0]);
		assertEquals(new Rect(20, 40, 200, 400), theme.monthDesign.eventRect);
	}
}
