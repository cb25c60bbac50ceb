package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.ui.CalendarHelper;
import jp.co.gartalin.refills.util.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Fonts, help, about and the web pages of the settings screen open with their content. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	@Before
	public void setUp() {
		// Drops the settings singleton so each test reads settings bound to its own application,
		// not a copy kept from an earlier test.
		AppSettings.instance = null;
		StartApp.registerProviders();
		StartApp.grantPermissions();
	}

	private static RefillsPreferenceActivity settingsScreen() {
		Intent start = new Intent();
		start.setClassName(RuntimeEnvironment.getApplication(), RefillsPreferenceActivity.class.getName());
		// setup() runs create, start and resume, so the preference list exists before a test taps
		// it.
		return Robolectric.buildActivity(RefillsPreferenceActivity.class, start).setup().get();
	}

	/** The page a WebView loaded must be a bundled asset. */
	private static void assertAssetPage(Activity activity, String url) throws Exception {
		String prefix = "file:///android_asset/";
		assertTrue(url, url.startsWith(prefix));
		try (InputStream in = activity.getAssets().open(url.substring(prefix.length()))) {
			assertTrue(in.read() >= 0);
		}
	}

	@Test
	public void fontChooserStoresThePickedFont() throws Exception {
		File fonts = new File(Environment.getExternalStorageDirectory(), "fonts");
		fonts.mkdirs();
		File font = new File(fonts, "Handwriting.ttf");
		// Creates an empty file; notes.txt beside it is the non-font entry the listing must leave
		// out.
		new FileOutputStream(font).close();
		new FileOutputStream(new File(fonts, "notes.txt")).close();

		RefillsPreferenceActivity settings = settingsScreen();
		String key = settings.getString(R.string.key_preference_calendar_list_base_font_primary);
		StartApp.clickPreference(settings, key);
		// The preference starts the chooser for a result; the captured intent both builds the
		// chooser and pairs the result with this request.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		FontSettingActivity chooser = Robolectric.buildActivity(FontSettingActivity.class, request.intent).setup().get();
		ListView list = chooser.getListView();
		int folder = position(list, "fonts");
		list.performItemClick(null, folder, folder);
		// Inside the folder only one of the two files is listed, so notes.txt is left out and
		// index 0 is Handwriting.ttf.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);

		assertTrue(chooser.isFinishing());
		// The path is stored as soon as the item is picked, before the result reaches the settings
		// screen.
		assertEquals(font.getAbsolutePath(), AppSettings.getInstance(settings).getPrimaryFontPath());
		// Passes the chooser's result code and intent back to the settings screen, which then
		// shows the path as the preference summary.
		shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		assertEquals(font.getAbsolutePath(), settings.findPreference(key).getSummary().toString());
	}

	@Test
	public void fontChooserClosesAtTheFilesystemRoot() {
		// A font kept under an older storage path: going up from its folder reaches "/", not the storage root.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(host).edit()
				.putString(host.getString(R.string.key_preference_calendar_list_base_font_primary), "/sdcard/fonts/Handwriting.ttf")
				.commit();
		FontSettingActivity chooser = Robolectric.buildActivity(FontSettingActivity.class).setup().get();
		// Three steps up from /sdcard/fonts: to /sdcard, then to /, then out of the chooser.
		for (int i = 0; i < 3; i++) {
			chooser.onBackPressed();
		}
		assertTrue(chooser.isFinishing());
		// Leaving by going up returns no font.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter items are FileItem objects, and the match on their name is exact and
			// case-sensitive.
			if (name.equals(((FontSettingActivity.FileItem) list.getAdapter().getItem(i)).name)) {
				return i;
			}
		}
		throw new AssertionError("no " + name);
	}

	@Test
	public void helpAboutAndWebPagesShowTheirContent() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarHelper.openEvent(host, HelpActivity.class.getName(), 0L);
		HelpActivity help = (HelpActivity) StartApp.follow(host);
		assertEquals(help.getString(R.string.help_title), help.titleText.getText().toString());
		String page = shadowOf(help.webView).getLastLoadedUrl();
		assertAssetPage(help, page);
		// A link from a bundled page out to the web is confirmed before it loads.
		shadowOf(help.webView).getWebViewClient().shouldOverrideUrlLoading(help.webView, "https://example.com/");
		// shouldOverrideUrlLoading opens a confirmation dialog instead of loading, so the WebView
		// still shows the bundled page.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertEquals(page, shadowOf(help.webView).getLastLoadedUrl());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the positive button queued on the main looper before the loaded URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://example.com/", shadowOf(help.webView).getLastLoadedUrl());

		CalendarHelper.openEvent(host, AboutActivity.class.getName(), 0L);
		AboutActivity about = (AboutActivity) StartApp.follow(host);
		String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		// The version line is the current_version string formatted with the package's versionName.
		assertEquals(about.getString(R.string.current_version, version),
				((TextView) about.findViewById(R.id.current_version)).getText().toString());
		about.findViewById(R.id.license).performClick();
		assertTrue(about.isFinishing());
		// The first about screen finished on the license tap, so a new one is opened to test the
		// OK button.
		CalendarHelper.openEvent(host, AboutActivity.class.getName(), 0L);
		about = (AboutActivity) StartApp.follow(host);
		about.findViewById(R.id.action_ok).performClick();
		assertTrue(about.isFinishing());

		RefillsPreferenceActivity settings = settingsScreen();
		StartApp.clickPreference(settings, settings.getString(R.string.key_preference_general_opensource_license_));
		WebViewActivity web = (WebViewActivity) StartApp.follow(settings);
		assertNotNull(web);
		// Lets queued main-looper work finish before the header, title and close button are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, web.headerView.getVisibility());
		assertEquals(web.getString(R.string.opensource_license_title), web.titleView.getText().toString());
		// The license page shows its title in a header, with the close button hidden.
		assertEquals(View.GONE, web.closeButton.getVisibility());
		assertAssetPage(web, shadowOf(web.webView).getLastLoadedUrl());
	}
}
