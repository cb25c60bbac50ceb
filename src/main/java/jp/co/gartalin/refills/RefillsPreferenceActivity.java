/*
 * Runs the app's settings screen. onCreate inflates the preference XML, gives each preference a
 * click handler that opens a dialog, a sub-activity or a worker thread, and fills summaries from
 * AppSettings and stored values. Sub-activities report back through onActivityResult, keyed by the
 * request code their click handler passed, which refreshes the matching summary and then reapplies
 * settings. While the activity is resumed it listens for shared preference changes, rewrites the
 * changed entry's summary, sets flags in the AppSettings instance held in mSettings, and for some
 * keys starts the widget update or notification service. Backup, restore and EXIF date repair each
 * run on their own Thread and report back on the UI thread.
 */
package jp.co.gartalin.refills;

import app.ui.AlphaPreference;
import app.ui.NotificationUtil;
import app.ui.TextPercentPreference;
import app.ui.WidgetUpdateService;

import ui.ColorChangeListener;
import ui.ColorDialogOkListener;
import ui.ColorPreviewHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.gartalin.refills.notification.NotifyStatusBarService;
import jp.co.gartalin.refills.setting.SelectTimeZoneActivity;
import jp.co.gartalin.refills.util.WebViewActivity;
import jp.co.gartalin.refills.view.ColorPickerView;

public class RefillsPreferenceActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Start value and empty-result test for the backup file count in RestoreBackupThread.
	 */
	public static final int zeroValue = 0;

	/**
	 * AppSettings instance fetched in onCreate before any click listener is set and before
	 * onResume registers the change listener; every handler and worker thread below reads and
	 * flags settings through it.
	 */
	public AppSettings mSettings						= null;
	/**
	 * Preference handles kept as fields so onActivityResult can rewrite their summaries.
	 * findPreference returns null for a key missing from the inflated XML, which is why onCreate
	 * null-checks syncCalendarPref, rateAppPref, listStylePref and timeZonePref before using them.
	 */
	public PreferenceScreen calendarPrefPrimary			= null;
	public PreferenceScreen calendarPrefSecondary		= null;
	public PreferenceScreen syncCalendarPref			= null;
	public PreferenceScreen rateAppPref					= null;
	public PreferenceScreen featurePref					= null;
	public PreferenceScreen fontPref					= null;
	public PreferenceScreen fontFallbackPref			= null;
	public PreferenceScreen listStylePref				= null;
	public PreferenceScreen timeZonePref				= null;
	/**
	 * Summaries of these two show AppSettings transparency values with a percent sign, so a stored
	 * 40 is shown as 40%; onCreate sets them once and the change listener does not rewrite them.
	 */
	public AlphaPreference percentPrefFirst				= null;
	public TextPercentPreference percentPrefSecond		= null;

	/**
	 * Copies src to target in a single FileChannel.transferTo call from offset 0 for in.size()
	 * bytes; FileOutputStream creates target or truncates an existing one. Returns false when
	 * either file can't be opened or the transfer throws, true otherwise. Each channel is closed
	 * in its own try inside finally, so a close that throws on one still lets the other close, and
	 * the input channel is closed even when opening the target fails.
	 */
	public static boolean copyFile(RefillsPreferenceActivity parent, String src, String target) {

		FileChannel out = null;
		FileChannel in = null;
		try {
			in = new FileInputStream(src).getChannel();
			out = new FileOutputStream(target).getChannel();

			in.transferTo(0, in.size(), out);

			return true;

		} catch (FileNotFoundException fex) {
			fex.printStackTrace();
			return false;
		} catch (IOException iex) {
			iex.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Appends the absolute path of every entry below path to list, depth first, adding each
	 * directory before recursing into it, so a caller walking the list meets a folder before the
	 * files inside it. The starting path itself is not added. A missing path, a plain file, or a
	 * directory whose listFiles returns null because it can't be read leaves list unchanged.
	 */
	public static void listFilesRecursive(String path, ArrayList<String> list) {

		File f = new File(path);
		if (f.exists() && f.isDirectory()) {
			File[] content = f.listFiles();
			if (content == null) {
				return;
			}
			for (int cn = 0; cn< content.length; cn++) {
				list.add(content[cn].getAbsolutePath());
				if (content[cn].isDirectory()) {
					listFilesRecursive(
							content[cn].getAbsolutePath(), list);
				}
			}
		}
	}

	@Override
    public final boolean dispatchKeyEvent(KeyEvent event) {

		// Consumes only the release of the search key; its press and every other key event still
		// go through the default dispatch.
		if ((event.getAction() == KeyEvent.ACTION_UP) &&
				(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes match the ones the click handlers in onCreate pass to
		// startActivityForResult: 2 and 3 for the primary and secondary calendar pickers, 5 and 6
		// for the two font pickers, 9 for the sync calendar and 11 for the time zone. A code with
		// no case, such as 1, 4 or 8, skips the switch but still reaches applySettings at the end.
		switch(requestCode) {

		case 2:

			// Only a RESULT_OK return reads the calendar_name extra and changes the summary, so
			// backing out of the picker keeps the old text.
			if (resultCode == RESULT_OK) {

				String calendarName = data.getStringExtra("calendar_name");
				calendarPrefPrimary.setSummary(calendarName);
			}

			break;

		case 3:

			if (resultCode == RESULT_OK) {

				String calendarName = data.getStringExtra("calendar_name");
				calendarPrefSecondary.setSummary(calendarName);
			}
			break;

		case 5:

			if (resultCode == RESULT_OK) {

				String fontFilePath = data.getStringExtra("font_file_path");
				String name;
				// An empty or missing path means the default font, shown by its resource name
				// rather than a blank summary.
				if (TextUtils.isEmpty(fontFilePath)){
					name = getString(R.string.default_font_name);
				} else {
					name = fontFilePath;
				}
				fontPref.setSummary(name);
				// Marks four flags in AppSettings; case 6 sets the same four for the fallback
				// font.
				mSettings.addFlag(8388608);
				mSettings.addFlag(16777216);
				mSettings.addFlag(33554432);
				mSettings.addFlag(67108864);
			}

			break;


		case 6:

			if (resultCode == RESULT_OK) {

				String fontFilePath = data.getStringExtra("font_file_path");
				String name;
				if (TextUtils.isEmpty(fontFilePath)){
					name = getString(R.string.default_font_name);
				} else {
					name = fontFilePath;
				}
				fontFallbackPref.setSummary(name);
				mSettings.addFlag(8388608);
				mSettings.addFlag(16777216);
				mSettings.addFlag(33554432);
				mSettings.addFlag(67108864);
			}

			break;

		case 7:
			// Runs whatever the result code and re-reads the list style from AppSettings, using
			// getTaskSource as an index into listStyleList, so a task source of 1 shows the second
			// entry.
			if (listStylePref != null) {

				final String[] listStyleList = getResources().getStringArray(R.array.listStyleList);

				listStylePref.setSummary(listStyleList[mSettings.getTaskSource()]);
			}
			break;

		case 9:

			if (resultCode == RESULT_OK) {

				String calendarName = data.getStringExtra("calendar_name");
				// This preference can be missing from the XML, hence the null check; case 10
				// guards rateAppPref the same way.
				if (syncCalendarPref != null) {
					syncCalendarPref.setSummary(calendarName);
				}
			}

			break;


		case 10:

			if (resultCode == RESULT_OK) {

				String calendarName = data.getStringExtra("calendar_name");
				if (rateAppPref != null) {
					rateAppPref.setSummary(calendarName);
				}
			}

			break;

		case 11:

				// Reads the time zone name back from AppSettings rather than from data, so the
				// summary refreshes whatever the result code and even when the picker returns no
				// extras.
				Context context = getApplicationContext();
				String baseName = mSettings.getTimeZoneDisplayName(context);
				timeZonePref.setSummary(baseName);

				break;
		}

		// Reached after every request code, handled or not, so settings are reapplied each time a
		// sub-activity returns.
		RefillsApplication application = (RefillsApplication)getApplication();
		application.applySettings(getApplicationContext());
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setTitle(R.string.title_refills_settings);

		// Must come before every findPreference below, since until the XML is inflated those
		// lookups find nothing.
		addPreferencesFromResource(R.xml.refills_all_preferences);

		// From API 34 the decor view gets InsetsPaddingListener so the content is padded by the
		// window insets.
		if (Build.VERSION.SDK_INT >= 34) {
			View rootView = getWindow().getDecorView();
			ViewCompat.setOnApplyWindowInsetsListener(rootView, new InsetsPaddingListener());
		}

		// Runtime permissions exist from API 23; without READ_CALENDAR a non-cancelable dialog
		// explains the need, OK requests it with request code 1 and Cancel just closes it. show()
		// does not block, so the rest of onCreate runs while the dialog is still up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (ContextCompat.checkSelfPermission(
					RefillsPreferenceActivity.this, Manifest.permission.READ_CALENDAR) !=
							PackageManager.PERMISSION_GRANTED) {

				final AlertDialog.Builder dlg = new AlertDialog.Builder(RefillsPreferenceActivity.this);
				dlg.setTitle(R.string.permission_title);
				dlg.setMessage(R.string.permission_desc);
				dlg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int witch) {
						ActivityCompat.requestPermissions(
								RefillsPreferenceActivity.this,
								new String[]{Manifest.permission.READ_CALENDAR},
								1
							);
					}
				});
				dlg.setNegativeButton(R.string.button_cancel, null);
				dlg.setCancelable(false);
				dlg.show();

			}
		}

		mSettings = AppSettings.getInstance(this);


		// -1 means no calendar has been selected, so the user is told to pick a target calendar
		// before anything else.
		if (mSettings.getSelectedCalendarId() == -1L) {
			final AlertDialog.Builder warningSelectTarget = new AlertDialog.Builder(RefillsPreferenceActivity.this);
			warningSelectTarget.setTitle(R.string.dialog_title_information);
			warningSelectTarget.setMessage(R.string.dialog_message_select_target_calendar);
			warningSelectTarget.setPositiveButton(R.string.button_confirm, null);
			warningSelectTarget.show();
		}

		// Every calendar picker launch sends a request_calendar extra and its own request code to
		// SelectCalendarActivity: 0 with code 1 here, 1 with 2, 2 with 3, 4 with 9 and 3 with 4
		// for featurePref. onActivityResult tells the results apart by the code, not by the extra.
		PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(getString(R.string.key_preference_calendar_list_default_list));
		preferenceScreen.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("request_calendar", 0);
						intent.setClassName(RefillsPreferenceActivity.this, SelectCalendarActivity.class.getName());
						startActivityForResult(intent, 1);

						return true;
					}
				}
				);

		calendarPrefPrimary = (PreferenceScreen)findPreference(getString(R.string.key_preference_calendar_list_base_list_downloaded));
		calendarPrefPrimary.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("request_calendar", 1);
						intent.setClassName(RefillsPreferenceActivity.this, SelectCalendarActivity.class.getName());
						startActivityForResult(intent, 2);

						return true;
					}
				}
				);

		calendarPrefSecondary = (PreferenceScreen)findPreference(getString(R.string.key_preference_calendar_list_import_calendar_list));
		calendarPrefSecondary.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("request_calendar", 2);
						intent.setClassName(RefillsPreferenceActivity.this, SelectCalendarActivity.class.getName());
						startActivityForResult(intent, 3);

						return true;
					}
				}
				);

		syncCalendarPref = (PreferenceScreen)findPreference(getString(R.string.key_preference_sync_sync_calendar));
		if (syncCalendarPref != null) {
			syncCalendarPref.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {


							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.putExtra("request_calendar", 4);
							intent.setClassName(RefillsPreferenceActivity.this, SelectCalendarActivity.class.getName());
							startActivityForResult(intent, 9);

							return true;
						}
					}
					);
		}

		rateAppPref = (PreferenceScreen)findPreference(getString(R.string.key_preference_general_rate_app));
		if (rateAppPref != null) {
			// Non-cancelable dialog with a single confirm button, which also starts a VIEW intent
			// for the app's market: details page; listStylePref and widgetSettings below show the
			// same dialog. Returning true marks the click handled.
			rateAppPref.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {

							final AlertDialog.Builder dlg = new AlertDialog.Builder(RefillsPreferenceActivity.this);
							dlg.setTitle(R.string.dialog_title_information);
							dlg.setMessage(R.string.description_rate_app);
							dlg.setPositiveButton(R.string.button_confirm
									, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											Intent intent = new Intent(Intent.ACTION_VIEW,
													Uri.parse("market://details?id=jp.co.gartalin.refills"));
											startActivity(intent);
										}
	                              });
							dlg.setCancelable(false);
							dlg.show();
							return true;
						}
					}
					);
		}

		featurePref = (PreferenceScreen)findPreference(getString(R.string.key_preference_view_hide_24_hours_display));
		featurePref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("request_calendar", 3);
						intent.setClassName(RefillsPreferenceActivity.this, SelectCalendarActivity.class.getName());
						startActivityForResult(intent, 4);

						return true;
					}
				}
				);

		// featurePref is usable only while the calendar color mode is 1; the time format branch of
		// onSharedPreferenceChanged applies the same rule again after a change.
		if (mSettings.getCalendarColorMode() == 1) {
			featurePref.setEnabled(true);
		} else {
			featurePref.setEnabled(false);
		}

		fontPref = (PreferenceScreen)findPreference(getString(R.string.key_preference_calendar_list_base_font_primary));
		fontPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						// font_setting_type 10 goes with fontPref and 11 with fontFallbackPref
						// below; their results return as request codes 5 and 6.
						intent.putExtra("font_setting_type", 10);
						intent.setClassName(RefillsPreferenceActivity.this, FontSettingActivity.class.getName());
						startActivityForResult(intent, 5);
						return true;
					}
				}
				);

		fontFallbackPref = (PreferenceScreen)findPreference(getString(R.string.key_preference_calendar_list_base_font_fallback));
		fontFallbackPref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("font_setting_type", 11);
						intent.setClassName(RefillsPreferenceActivity.this, FontSettingActivity.class.getName());
						startActivityForResult(intent, 6);
						return true;
					}
				}
				);

		listStylePref = (PreferenceScreen)findPreference(getString(R.string.key_preference_calendar_list_default_list_style));
		if (listStylePref != null) {
			// A click here shows the same market dialog as rateAppPref; the summary itself comes
			// from AppSettings in onCreate and from the stored value in onSharedPreferenceChanged.
			listStylePref.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {

							final AlertDialog.Builder dlg = new AlertDialog.Builder(RefillsPreferenceActivity.this);
							dlg.setTitle(R.string.dialog_title_information);
							dlg.setMessage(R.string.description_rate_app);
							dlg.setPositiveButton(R.string.button_confirm
									, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											Intent intent = new Intent(Intent.ACTION_VIEW,
													Uri.parse("market://details?id=jp.co.gartalin.refills"));
											startActivity(intent);
										}
	                              });
							dlg.setCancelable(false);
							dlg.show();
							return true;
						}
					}
					);
		}

		timeZonePref = (PreferenceScreen)findPreference(getString(R.string.key_preference_calendar_list_time_zone_selection));
		if (timeZonePref != null) {
			timeZonePref.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							// Re-checks READ_CALENDAR at click time because the prompt in onCreate
							// can be declined; without it a toast is shown and the picker is not
							// opened. Both paths return true, marking the click handled.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								Context context = getApplicationContext();
						        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) !=
						        		PackageManager.PERMISSION_GRANTED) {
						        	Toast.makeText(
						        			context,
						        			R.string.permission_title,
						        			Toast.LENGTH_LONG
						        		).show();
						        	return true;
						        }
							}

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setClassName(RefillsPreferenceActivity.this, SelectTimeZoneActivity.class.getName());
							startActivityForResult(intent, 11);

							return true;
						}
					}
					);
			timeZonePref.setEnabled(true);
		}

		PreferenceScreen backupTarget = (PreferenceScreen) findPreference(getString(R.string.key_preference_backup_selected_target));
		// The folder chooser uses request code 8, which has no case in onActivityResult, so its
		// return only triggers applySettings.
		backupTarget.setOnPreferenceClickListener(

				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClassName(RefillsPreferenceActivity.this, AddTargetFoldersActivity.class.getName());
						startActivityForResult(intent, 8);
						return true;
					}
				}
		);

		PreferenceScreen widgetSettings = (PreferenceScreen) findPreference(getString(R.string.key_preference_widget_settings));
		if (widgetSettings != null) {
			widgetSettings.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {

							final AlertDialog.Builder dlg = new AlertDialog.Builder(RefillsPreferenceActivity.this);
							dlg.setTitle(R.string.dialog_title_information);
							dlg.setMessage(R.string.description_rate_app);
							dlg.setPositiveButton(R.string.button_confirm
									, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											Intent intent = new Intent(Intent.ACTION_VIEW,
													Uri.parse("market://details?id=jp.co.gartalin.refills"));
											startActivity(intent);
										}
	                              });
							dlg.setCancelable(false);
							dlg.show();
							return true;
						}
					}
					);
		}

		percentPrefFirst = (AlphaPreference) findPreference(getString(R.string.key_preference_calendar_list_event_limit_seekbar));
		percentPrefSecond = (TextPercentPreference) findPreference(getString(R.string.key_preference_calendar_list_refresh_interval_seekbar));

		// Same key as widgetSettings above: the click listener set there stays, while removeAll
		// drops every child preference under that screen.
		PreferenceGroup widgetGroup = (PreferenceScreen) findPreference(getString(R.string.key_preference_widget_settings));
		if (widgetGroup != null) {
			widgetGroup.removeAll();
		}

		PreferenceScreen referScreen = (PreferenceScreen) findPreference(getString(R.string.key_preference_restore_restore_target_apps));
		// The informational handlers here return false, leaving the click unconsumed so the
		// Preference's default click handling still runs after the dialog is shown.
		referScreen.setOnPreferenceClickListener(

				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						final AlertDialog.Builder dlg = new AlertDialog.Builder(RefillsPreferenceActivity.this);
						dlg.setTitle(R.string.dialog_title_information);
						dlg.setMessage(R.string.restore_target_apps_description);
						dlg.setPositiveButton(R.string.button_confirm, null);
						dlg.setCancelable(false);
						dlg.show();
						return false;
					}
				}
		);

		PreferenceScreen exifRestore = (PreferenceScreen)findPreference(getString(R.string.key_preference_restore_exif));
		exifRestore.setOnPreferenceClickListener(

				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						final AlertDialog.Builder dlg = new AlertDialog.Builder(RefillsPreferenceActivity.this);
						dlg.setTitle(R.string.exif_restore_datetime_dialog_title);
						dlg.setMessage(R.string.exif_restore_datetime_time_dialog_message);
						// OK hands off to ExifRestoreClickListener, which builds the progress
						// dialog and starts ExifDateRestoreThread; Cancel starts nothing.
						dlg.setPositiveButton(R.string.button_ok, new ExifRestoreClickListener());
						dlg.setNegativeButton(R.string.button_cancel, null);
						dlg.setCancelable(false);
						dlg.show();
						return false;
					}
				}
		);

		PreferenceScreen reflectCalendarTarget = (PreferenceScreen)findPreference(getString(R.string.key_preference_general_reflect_calendar_backup));
		reflectCalendarTarget.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						final AlertDialog.Builder dlg = new AlertDialog.Builder(RefillsPreferenceActivity.this);
						dlg.setTitle(R.string.backup_restore_dialog_title);
						dlg.setMessage(R.string.backup_restore_dialog_message);
						dlg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int witch) {
								// Backup and restore walk and copy whole directory trees, so each
								// runs on its own thread and reports with a toast posted through
								// runOnUiThread.
								new BackupThread().start();
							}
						});
						dlg.setNegativeButton(R.string.button_cancel, null);
						dlg.setCancelable(false);
						dlg.show();
						return false;
					}
				}
		);

		PreferenceScreen calendarRestore = (PreferenceScreen)findPreference(getString(R.string.key_preference_general_calendar_backup));
		calendarRestore.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						final AlertDialog.Builder dlg = new AlertDialog.Builder(RefillsPreferenceActivity.this);
						dlg.setTitle(R.string.restore_calendar_dialog_title);
						dlg.setMessage(R.string.restore_calendar_dialog_message);
						dlg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int witch) {
								new RestoreBackupThread().start();
							}
						});
						dlg.setNegativeButton(R.string.button_cancel, null);
						dlg.setCancelable(false);
						dlg.show();
						return false;
					}
				}
		);

		PreferenceScreen fontSelectRadio = (PreferenceScreen)findPreference(getString(R.string.key_preference_calendar_list_color_month_header));
		fontSelectRadio.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						// Starting color is the int stored under this key, black when nothing has
						// been saved; it seeds both the preview text views and the picker.
						int defaultColor = PreferenceManager.getDefaultSharedPreferences(
								RefillsPreferenceActivity.this).getInt(
								getString(R.string.key_preference_calendar_list_color_month_header), Color.BLACK);

						final Object listener = new Object() {};

						final AlertDialog.Builder dlg = new AlertDialog.Builder(RefillsPreferenceActivity.this);
						dlg.setTitle(getString(R.string.menu_text_calendar_color_setting));

						View dlgView = View.inflate(RefillsPreferenceActivity.this, R.layout.dialog_color_picker, null);
						dlg.setView(dlgView);
						ColorPickerView colorPickerView = (ColorPickerView)dlgView.findViewById(R.id.color_picker_view);
						TextView textViewColor = (TextView)dlgView.findViewById(R.id.textViewColor);
						TextView testTextView = (TextView)dlgView.findViewById(R.id.textViewTestColor);

						ColorPreviewHelper.updatePreview(
								RefillsPreferenceActivity.this,
								textViewColor,
								testTextView,
								defaultColor
								);

						ColorChangeListener onCpChangedListener =
								new ColorChangeListener(
										RefillsPreferenceActivity.this,
										textViewColor,
										testTextView
									);

						// Set up the picker's color, hue ring and center area.
						colorPickerView.listener = onCpChangedListener;
						colorPickerView.selectedColor = defaultColor;
						float[] hsv = new float[3];
						// Only the hue is kept from the HSV split; hsv[1] and hsv[2] are not
						// passed to the picker.
						Color.colorToHSV(defaultColor, hsv);
						colorPickerView.hue = hsv[0];
						// All three sizes come from the color_picker_size dimension with integer
						// division: for a 240 px size, radius and centerY are 120 and the ring is
						// 30 wide.
						colorPickerView.radius = colorPickerView.getResources().getDimensionPixelSize(R.dimen.color_picker_size) / 2;
						colorPickerView.centerY = colorPickerView.getResources().getDimensionPixelSize(R.dimen.color_picker_size) / 2;
						colorPickerView.ringWidth = colorPickerView.getResources().getDimensionPixelSize(R.dimen.color_picker_size) / 8;
						SweepGradient gradient = new SweepGradient(0.0f, 0.0f, colorPickerView.hueColors, null);
						colorPickerView.ovalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						colorPickerView.ovalPaint.setStyle(Paint.Style.STROKE);
						colorPickerView.ovalPaint.setShader(gradient);
						colorPickerView.ovalPaint.setStrokeWidth(colorPickerView.ringWidth);
						// A stroke is centered on its path, so the ring's path sits half a stroke
						// inside the radius: 120 - 30 * 0.5 = 105, giving an oval from -105 to 105
						// around the origin, the same point the sweep gradient is centered on.
						float radius = colorPickerView.radius - colorPickerView.ovalPaint.getStrokeWidth() * 0.5f;
						colorPickerView.ovalRect = new RectF(-radius, -radius, radius, radius);
						colorPickerView.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						colorPickerView.linePaint.setStyle(Paint.Style.FILL);
						// The center square spans half the radius each way from the origin; with
						// radius and centerY both 120 it runs from -60 to 60 on both axes.
						colorPickerView.squareRect = new RectF(
								-colorPickerView.radius / 2,
								-colorPickerView.centerY / 2,
								colorPickerView.radius / 2,
								colorPickerView.centerY / 2);
						// The OK listener gets the picker view itself and so reads the chosen
						// color at click time; Cancel, or back since the dialog is cancelable,
						// leaves the stored color as it was.
						dlg.setPositiveButton(R.string.button_ok, new ColorDialogOkListener(listener, colorPickerView));
						dlg.setNegativeButton(R.string.button_cancel, null);

						dlg.setCancelable(true);
						dlg.create().show();

						return false;
					}
				}
		);

		PreferenceScreen privacyPolicy = (PreferenceScreen)findPreference(getString(R.string.key_preference_general_privacy_policy));
		privacyPolicy.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						String url = "file:///android_asset/PrivacyPolicy/app-policy-abst-refills.html";
						// Locale.JAPAN is ja_JP, so only an exact ja_JP default gets the Japanese
						// page; plain ja or any other locale gets the default one.
						if (Locale.getDefault().equals(Locale.JAPAN)) {
							url = "file:///android_asset/PrivacyPolicy/app-policy-abst-refills_ja.html";
						}

						// The same four extras, with a different asset and title, are sent for the
						// license page below.
						Intent intent = new Intent(RefillsPreferenceActivity.this, WebViewActivity.class);
						intent.putExtra("intent_extra_key_initial_url", url);
						intent.putExtra("intent_extra_key_show_header", true);
						intent.putExtra("intent_extra_key_header_title", getString(R.string.contact_privacy_policy_title));
						intent.putExtra("intent_extra_key_show_btn_close", false);
						startActivity(intent);
						return false;
					}
				}
		);

		PreferenceScreen agreement = (PreferenceScreen)findPreference(getString(R.string.key_preference_general_agreement));
		agreement.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						AlertDialog.Builder dialog = new AlertDialog.Builder(RefillsPreferenceActivity.this);
						dialog.setTitle(R.string.url_and_permission_settings);
						dialog.setMessage(R.string.uri_permission_sttings_description);
						dialog.setPositiveButton(R.string.button_ok, null);
						dialog.create().show();

						return false;
					}
				}
		);

		PreferenceScreen opensourceLicense = (PreferenceScreen)findPreference(getString(R.string.key_preference_general_opensource_license_));
		opensourceLicense.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						String url = "file:///android_asset/OpenSourceLicense/OpenSourceLicense.html";

						Intent intent = new Intent(RefillsPreferenceActivity.this, WebViewActivity.class);
						intent.putExtra("intent_extra_key_initial_url", url);
						intent.putExtra("intent_extra_key_show_header", true);
						intent.putExtra("intent_extra_key_header_title", getString(R.string.opensource_license_title));
						intent.putExtra("intent_extra_key_show_btn_close", false);
						startActivity(intent);

						return false;
					}
				}
		);


		long defaultCalendarId = mSettings.getDefaultCalendarId();

		String primaryCalendarName = "";
		String secondaryCalendarName = "";
		String syncCalendarName = "";


		// Each calendar is compared with three settings without breaking out early, so for each
		// name the last match wins and a name stays empty when nothing matches. The sync name is
		// matched by owner account against getSavedPathSetting, not by calendar id.
		ArrayList<AppSettings.CalendarInfo> calendars = AppSettings.getCalendars(this, -1L);
		for (Iterator<AppSettings.CalendarInfo> it = calendars.iterator(); it.hasNext();) {
			AppSettings.CalendarInfo ce = it.next();
			String name = ce.calendarName;

			if ((mSettings.getSelectedCalendarId() == ce.calendarId)) {
				primaryCalendarName = name;
			}

			if ((defaultCalendarId == ce.calendarId)) {
				secondaryCalendarName = name;
			}

			String ownerAccount = mSettings.getSavedPathSetting();
			if (TextUtils.equals(ownerAccount, ce.ownerAccount)) {
				syncCalendarName = name;
			}
		}

		// Negative ids stand for the built-in base calendars.
		if (defaultCalendarId < 0) {
			// Worked example: an id of -2 gives offset 2 and so the third baseCalendarList entry,
			// replacing any name the loop found.
			long baseLineOffset = Math.abs(defaultCalendarId);
			String[] list = getResources().getStringArray(R.array.baseCalendarList);
			secondaryCalendarName = list[(int)baseLineOffset];
		}

		calendarPrefPrimary.setSummary(primaryCalendarName);
		calendarPrefSecondary.setSummary(secondaryCalendarName);

		if (syncCalendarPref != null) {
			syncCalendarPref.setSummary(syncCalendarName);
		}

		if (rateAppPref != null) {
			// Starts blank; only a RESULT_OK return with request code 10 gives it text.
			rateAppPref.setSummary("");
		}

		String fontPath = mSettings.getPrimaryFontPath();
		String name;

		// Same rule as cases 5 and 6 of onActivityResult: no stored path shows the default font
		// name.
		if (TextUtils.isEmpty(fontPath)) {
			name = getString(R.string.default_font_name);
		} else {
			name = fontPath;
		}
		fontPref.setSummary(name);

		fontPath = mSettings.getSecondaryFontPath();

		if (TextUtils.isEmpty(fontPath)) {
			name = getString(R.string.default_font_name);
		} else {
			name = fontPath;
		}
		fontFallbackPref.setSummary(name);

		// Visits only keys that already hold a stored value, so a ListPreference never written
		// keeps its summary from the XML; a stored key with no preference on this screen makes
		// findPreference return null, which fails the instanceof test.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Map<String, ?> mapAllData = preferences.getAll();
		Set<String> keySet = mapAllData.keySet();
		for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
			String key = it.next();
			Preference pref = findPreference(key);
			if (pref instanceof ListPreference) {
				ListPreference listPref = (ListPreference) pref;
				listPref.setSummary(listPref.getEntry());
			}
		}

		if (listStylePref != null) {

			final String[] listStyleList = getResources().getStringArray(R.array.listStyleList);

			// getTaskSource is used directly as the array index, as in case 7 of onActivityResult.
			listStylePref.setSummary(listStyleList[mSettings.getTaskSource()]);
		}

		if (percentPrefFirst != null) {
			percentPrefFirst.setSummary(
						String.valueOf(mSettings.getWidgetBackgroundTransparency())
							+ "%");
		}

		if (percentPrefSecond != null) {
			percentPrefSecond.setSummary(
						String.valueOf(mSettings.getWidgetTextTransparency())
							+ "%");
		}

		if (timeZonePref != null) {
			Context context = getApplicationContext();
			String baseName = mSettings.getTimeZoneDisplayName(context);

			timeZonePref.setSummary(baseName);
		}
	}

    @Override
    public final void onPause() {
    	super.onPause();
	    // Paired with registration in onResume so the listener is attached only while the screen
	    // is in front; a change made while paused gets no summary update or flag from this
	    // activity.
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(
    		SharedPreferences preferences,
    		String key ) {

		// Runs first for every key, including the ones whose branches return early below.
		RefillsApplication.applySettings(getApplicationContext());

    	// Generic summary refresh for any ListPreference; several branches below then overwrite it
    	// with an entry picked from a string array.
    	Preference pref = findPreference(key);

    	if (pref instanceof ListPreference) {
    		ListPreference listPref = (ListPreference) pref;
    		listPref.setSummary(listPref.getEntry());
    	}

		// The stored value is a calendar id in string form, "-1" when absent, and Long.parseLong
		// throws on anything non-numeric. It is pushed into AppSettings before the name lookup so
		// getSelectedCalendarId already returns the new id.
		if (getString(R.string.key_preference_calendar_list_base_list_downloaded).equals(key)) {
			Preference listPref = findPreference(key);

			String defaultValue = "-1";
			String calendarIdStr = preferences.getString(key, defaultValue);

			mSettings.setSelectedCalendarId(Long.parseLong(calendarIdStr));

			String calendarName = "";

			ArrayList<AppSettings.CalendarInfo> calendars = AppSettings.getCalendars(this, -1L);
			for (Iterator<AppSettings.CalendarInfo> it = calendars.iterator(); it.hasNext();) {

				AppSettings.CalendarInfo ce = it.next();
				if (mSettings.getSelectedCalendarId() == ce.calendarId) {
					calendarName = ce.calendarName;
					break;
				}
			}

			listPref.setSummary(calendarName);

			// The same stored string is used as a preference key to find a CheckBoxPreference to
			// tick, so a checkbox keyed by that id has to exist on this screen; flag 512 then
			// records the change.
			String str = preferences.getString(key, "");
			CheckBoxPreference cPref = (CheckBoxPreference) findPreference(str);
			cPref.setChecked(true);

			mSettings.getCheckedCalendarIds();

			mSettings.addFlag(512);

			return;
		}

		// The name comes from getDefaultCalendarId, which this branch does not set itself. The
		// rest mirrors the branch above with flag 1024, then tells the application the default
		// calendar changed and asks WidgetUpdateService to refresh all widgets.
		if (getString(R.string.key_preference_calendar_list_import_calendar_list).equals(key)) {

			Preference listPref = findPreference(key);

			String calendarName = "";

			ArrayList<AppSettings.CalendarInfo> calendars = AppSettings.getCalendars(this, -1L);
			for (Iterator<AppSettings.CalendarInfo> it = calendars.iterator(); it.hasNext();) {

				AppSettings.CalendarInfo ce = it.next();
				if (mSettings.getDefaultCalendarId() == ce.calendarId) {
					calendarName = ce.calendarName;
					break;
				}
			}

			listPref.setSummary(calendarName);

			String str = preferences.getString(key, "");
			CheckBoxPreference cPref = (CheckBoxPreference) findPreference(str);
			cPref.setChecked(true);

			mSettings.getCheckedCalendarIds();

			mSettings.addFlag(1024);

			RefillsApplication application = (RefillsApplication)getApplication();
			application.onDefaultCalendarChanged();

			Intent serviceIntent = new Intent(this, WidgetUpdateService.class);
			serviceIntent.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
			startService(serviceIntent);

			return;
		}

		// Pattern for the list branches below: the stored string, "0" when unset, is parsed as an
		// index into that key's string array and the entry at that index becomes the summary, so a
		// value of "2" shows the third entry. A non-numeric value throws NumberFormatException and
		// an index past the array end throws as well. Many of these branches then set a single
		// flag in AppSettings.
		if (getString(R.string.key_preference_calendar_list_time_format).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.timeFormatList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

	        // Re-applies the color mode rule from onCreate so featurePref tracks the current mode
	        // after this change.
	        if (mSettings.getCalendarColorMode() == 1) {
	    		featurePref.setEnabled(true);
	        } else {
	    		featurePref.setEnabled(false);
	        }

			Intent serviceIntent = new Intent(this, WidgetUpdateService.class);
			serviceIntent.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
			startService(serviceIntent);

			return;
		}

		if (getString(R.string.key_preference_calendar_list_popup_font_size).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.colorList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(1);
			return;
		}

		if (getString(R.string.key_preference_calendar_list_font_color_daily_base_text).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.dailyFontColorList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(2);
			return;
		}

		if (getString(R.string.key_preference_calendar_list_font_color_daily_event_text).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.dailyEventFontColorList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(4);
			return;
		}

		if (getString(R.string.key_preference_calendar_list_font_color_weekly_base_text).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.weeklyFontColorList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(8);
			return;
		}

		if (getString(R.string.key_preference_calendar_list_font_color_weekly_event_text).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.colorList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(16);
			return;
		}

		if (getString(R.string.key_preference_calendar_list_font_color_today).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.iconColorList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(32);

			return;
		}

		// Returns with no flag and no widget update; without this early return the key would reach
		// the catch-all at the end and set flag 256.
		if (getString(R.string.key_preference_calendar_list_color_month_base_header).equals(key)) {
			return;
		}

		if (getString(R.string.key_preference_calendar_list_color_saturday).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.colorList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(64);

			return;
		}

		// The only color key in this method that also asks WidgetUpdateService to refresh every
		// widget.
		if (getString(R.string.key_preference_calendar_list_color_menu_icons).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.iconColorList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(128);

			Intent serviceIntent = new Intent(this, WidgetUpdateService.class);
			serviceIntent.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
			startService(serviceIntent);

			return;
		}

		if (getString(R.string.key_preference_calendar_list_color_holiday).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.colorList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(131072);

			return;
		}

		if (getString(R.string.key_preference_calendar_list_default_scroll_animation_speed).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.scrollAnimationSpeedList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(262144);

			return;
		}

		if (getString(R.string.key_preference_calendar_list_default_list_style).equals(key)) {
			// This key belongs to a PreferenceScreen, not a ListPreference, so the generic refresh
			// at the top skipped it and the summary is set here from listStyleList.
			Preference listPref = (PreferenceScreen) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.listStyleList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(524288);

			return;
		}

		if (getString(R.string.key_preference_calendar_list_color_default_list_cursor).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.colorList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(4194304);

			return;
		}

		// Its default is "1" rather than "0", so an unset value shows the second enableDisableList
		// entry.
		if (getString(R.string.key_preference_calendar_list_show_daily_view_progress_dialog).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "1";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.enableDisableList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(134217728);

			return;
		}

		// The language branch and the hide, all-day, weekday, send-target, display-rule,
		// contact-section and deleted-events branches below only rewrite their summary: no flag
		// and no service call.
		if (getString(R.string.key_preference_general_language_select).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.selectLanguageList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			return;
		}

		if (getString(R.string.key_preference_view_default_done_task_strike_thru).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.textStyleList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			mSettings.addFlag(2048);

			return;
		}

		if (getString(R.string.key_preference_calendar_list_hide_undefined_calendars).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.hideingUdefiendCalendarsList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			return;
		}

		if (getString(R.string.key_preference_view_separate_all_day_event).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.textWeeklyTimeZones)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			return;
		}

		if (getString(R.string.key_preference_calendar_base_calendar_weekday).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.weekDays)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			return;
		}

		if (getString(R.string.key_preference_calendar_send_target_calendar).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.textSendTargetCalendar)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			return;
		}

		// Both font keys return early since onActivityResult cases 5 and 6 already set their
		// summaries and flags; falling through would add flag 256 and a widget refresh.
		if (getString(R.string.key_preference_calendar_list_base_font_primary).equals(key)
				|| getString(R.string.key_preference_calendar_list_base_font_fallback).equals(key)) {
			return;
		}

		if (getString(R.string.key_preference_calendar_list_default_display_notification_status_bar).equals(key)) {

        	// Defaults to false when unset; true sends the START action and false the STOP action
        	// to NotifyStatusBarService.
        	boolean isEnableStatusBar = preferences.getBoolean(key, false);

        	if (isEnableStatusBar == true) {
        		Intent serviceIntent = new Intent(this, NotifyStatusBarService.class);
				serviceIntent.setAction("jp.co.gartalin.refills.notification.NotifyStatusBarService.action.ACTION_NOTIFY_STATUS_BAR_START");
				this.startService(serviceIntent);
			} else {
        		Intent serviceIntent = new Intent(this, NotifyStatusBarService.class);
				serviceIntent.setAction("jp.co.gartalin.refills.notification.NotifyStatusBarService.action.ACTION_NOTIFY_STATUS_BAR_STOP");
				this.startService(serviceIntent);
			}

        	return;
        }

		if (getString(R.string.key_preference_calendar_list_general_default_font_size).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.defaultFontSizeList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			// The two font size keys and the notification font color key ask NotificationUtil to
			// update rather than setting a flag.
			NotificationUtil.startUpdate(this);
			return;
		}

		if (getString(R.string.key_preference_calendar_list_general_new_event_font_size).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.newEventFontSizeList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			NotificationUtil.startUpdate(this);
			return;
		}

		if (getString(R.string.key_preference_calendar_list_general_font_color_notification).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.notificationFontColorList)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			NotificationUtil.startUpdate(this);
			return;
		}

		// Both seek bar keys only refresh the widgets; their percent summaries are left as
		// onCreate set them.
		if (getString(R.string.key_preference_calendar_list_event_limit_seekbar).equals(key)) {

			Intent serviceIntent = new Intent(this, WidgetUpdateService.class);
			serviceIntent.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
			startService(serviceIntent);


			return;
		}

		if (getString(R.string.key_preference_calendar_list_refresh_interval_seekbar).equals(key)) {

			Intent serviceIntent = new Intent(this, WidgetUpdateService.class);
			serviceIntent.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
			startService(serviceIntent);

			return;
		}

		if (getString(R.string.key_preference_restore_restore_display_rule).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);

			int defaultValueNum = 0;
			String defaultValue = String.valueOf(defaultValueNum);
			String value = preferences.getString(key, defaultValue);
			int valueNum = Integer.parseInt(value);

			String entry = getResources().getStringArray(R.array.textRestoreDisplayRule)[valueNum];
			listPref.setSummary(entry);

			return;
		}

		if (getString(R.string.key_preference_contact_contact_section).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.contactSections)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			return;
		}

		if (getString(R.string.key_preference_general_restore_deleted_events).equals(key)) {
			ListPreference listPref = (ListPreference) findPreference(key);
			String defaultValue = "0";
			String value = preferences.getString(key, defaultValue);

			String entry = getResources().getStringArray(R.array.webviewUseragentMode)[Integer.parseInt(value)];
			listPref.setSummary(entry);

			return;
		}

		// These two toggles end here with applySettings as their only effect.
		if (getString(R.string.key_preference_general_debug_mode).equals(key)
				|| getString(R.string.key_preference_view_enable_swipe_animation).equals(key)) {
			return;
		}

		// Catch-all for every key not matched above, checkboxes included: flag 256 plus a refresh
		// of all widgets.
		mSettings.getCheckedCalendarIds();
		mSettings.addFlag(256);

		Intent serviceIntent = new Intent(this, WidgetUpdateService.class);
		serviceIntent.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
		startService(serviceIntent);

		return;
	}

    @Override
    public final void onStart() {
    	super.onStart();
		RefillsApplication application = (RefillsApplication)getApplication();
		// Tells the application each time this activity becomes visible.
		application.notifyActivityStarted(this);
    }

	// Restores each JPEG's date taken from its EXIF DateTime.
	public final class ExifDateRestoreThread extends Thread {
		/**
		 * Owned by ExifRestoreClickListener and assigned before start(); run() calls it without a
		 * null check and dismisses it in finally.
		 */
		public ProgressDialog dlg = null;
		/**
		 * Set from the dialog's cancel callback and read once per row; run() resets it to false as
		 * it begins, so a cancel that lands before the thread starts has no effect.
		 */
		public boolean abort = false;

		@Override
		public final void run() {

			abort = false;

            ContentResolver resolver = getContentResolver();

            // Only two columns are needed: the id builds the row URI for the update and the file
            // path opens the EXIF data.
            String[] szColumns = new String[] {
                	MediaStore.Images.ImageColumns._ID,
                	MediaStore.Images.ImageColumns.DATA
                };
            StringBuffer szSelectBuffer = new StringBuffer();
            List<String> selectValues = new ArrayList<String>();

            // With target folders A and B the selection becomes mime_type = ? AND ( _data LIKE ?
            // OR _data LIKE ? ) with arguments image/jpeg, A/% and B/%; with no folders every JPEG
            // row matches. LIKE's % matches any suffix, so images in subfolders of a target are
            // included, and a _ in a folder path acts as a single-character wildcard.
            szSelectBuffer.append(" " + MediaStore.Images.Media.MIME_TYPE + " = ? ");
            selectValues.add("image/jpeg");

            List<String> listTaget = mSettings.getImageTargetFolders();
            if ((listTaget != null) && (listTaget.size() > 0)) {
            	szSelectBuffer.append(" AND ( ");

    			for (int  cn = 0; cn  < listTaget.size(); cn++) {

    				String path = listTaget.get(cn);

    				if (cn > 0) {
    					szSelectBuffer.append(" OR ");
    				}

    				szSelectBuffer.append(" ").append(
    						MediaStore.Images.Media.DATA).append(" LIKE ? ");

    				selectValues.add(path + "/%");

    			}
    			szSelectBuffer.append(" ) ");
            }

            Cursor cursor = null;
            try {
            cursor = resolver.query(
            		MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            		szColumns,
            		szSelectBuffer.toString(),
            		selectValues.toArray(new String[]{}),
            		null);
            if(cursor != null) {

            	// Max is the row count and progress the 0-based position, so the bar shows count -
            	// 1 while the last row is handled; an empty result leaves the loop at once.
            	dlg.setMax(cursor.getCount());

            	while(cursor.moveToNext() ) {

            		dlg.setProgress(cursor.getPosition());


        			// Checked after the progress update and before any work on the row, so the row
        			// that sees the cancel is not updated.
        			if (abort) {
            			break;
        			}

            		long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));

       			 	String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));


       			 	// A file that can't be read leaves exif null and its row is skipped, as is an
       			 	// image with an empty or missing DateTime tag.
       			 	ExifInterface exif = null;
       			 	try {
       			 		exif = new ExifInterface(path);
       			 	} catch (IOException ex) {
       			 		ex.printStackTrace();
       			 	}

       			 	String szDateTimeValue = null;
       			 	if (exif != null) {
       			 		szDateTimeValue = exif.getAttribute(ExifInterface.TAG_DATETIME);

       			 	}

       			 	if (TextUtils.isEmpty(szDateTimeValue)) {
       			 		continue;
       			 	}

   			 		Date exifDateTime = null;
   			 		DateFormat df = null;
   			 		// The pattern matches the colon-separated EXIF form year:month:day
   			 		// hour:minute:second; it carries no zone, so the value is read in the device's
   			 		// default time zone, and a string that fails to parse leaves the row
   			 		// unchanged.
   			 		df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
   			 		try {
   			 			exifDateTime = df.parse(szDateTimeValue);
   			 		} catch (ParseException ex) {
   			 			ex.printStackTrace();
   			 		}

   			 		if (exifDateTime == null) {
   			 			continue;
   			 		}

       			 	ContentValues values = new ContentValues();
       			 	// getTime returns milliseconds since the epoch, the unit DATE_TAKEN holds.
       			 	values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, exifDateTime.getTime());

       			 	Uri rowUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

       			 	getContentResolver().update(rowUri, values, null, null);
            	}
            }
            } finally {
            	// Runs on every way out of the loop, whether finished, aborted or thrown by the
            	// query or an update, so in each case the cursor is closed and the progress dialog
            	// goes away.
            	if (cursor != null) {
            		cursor.close();
            	}
            	dlg.dismiss();
            }
		}
	}

	public final class ExifRestoreClickListener implements DialogInterface.OnClickListener {
		@Override
		public final void onClick(DialogInterface dialog, int which) {

			// The thread is created first so the cancel listener can hold it; the max of 100 set
			// below is only a placeholder until run() replaces it with the row count.
			ExifDateRestoreThread th = new ExifDateRestoreThread();

			ProgressDialog dlg = new ProgressDialog(RefillsPreferenceActivity.this);
	        dlg.setTitle(R.string.exif_restore_datetime_progress_dialog_title);
	        dlg.setMessage(getResources().getString(R.string.exif_restore_datetime_progress_dialog_message));
	        dlg.setIndeterminate(false);
	        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        dlg.setMax(100);
	        dlg.incrementProgressBy(0);
	        dlg.incrementSecondaryProgressBy(0);
	        dlg.setOnCancelListener(new ExifRestoreCancelListener(th));
	        dlg.show();
	        // Assigned before start() so the worker never reads a null dialog.
	        th.dlg = dlg;
	        th.start();
		}
	}

	public final class RestoreBackupThread extends Thread {

		@Override
		public final void run() {

			ArrayList<String> list = new ArrayList<>();

			// Trimming a trailing slash keeps backupRoot free of a double slash, so it matches the
			// prefix of the absolute paths listFilesRecursive returns and the replace further down
			// finds it.
			String str = Environment.getExternalStorageDirectory().getPath();

			if (str.endsWith("/")) {
				str = str.substring(0, str.length() -1);
			}

			String backupRoot = str + "/refills/backup/";

			// Counts regular files only, so a backup tree holding nothing but empty folders counts
			// as none and ends with the not-found toast.
			int backupFiles = zeroValue;
			listFilesRecursive(backupRoot, list);
			for (Iterator<String> it = list.iterator(); it.hasNext();) {

				String fileName = it.next();
				File f = new File(fileName);
				if (f.exists() && f.isFile()) {
					backupFiles++;
				}
			}

			if (backupFiles == zeroValue) {

				RefillsPreferenceActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								getApplicationContext(),
								R.string.refill_backup_folder_not_found,
								Toast.LENGTH_LONG
								).show();
					}
				});

				return;
			}

			boolean success = true;
			for (Iterator<String> it = list.iterator(); it.hasNext();) {

				String fileName = it.next();
				// Moves each path from the backup tree onto the app's data directory by swapping
				// the prefix, so backupRoot followed by databases/a.db becomes the data directory
				// followed by databases/a.db. Because listFilesRecursive lists a folder before its
				// contents, each folder is created before its files are copied.
				String restoreName = fileName.replace(
						backupRoot,
						"/data/data/jp.co.gartalin.refills/");
				File fs = new File(fileName);
				File restoreFile = new File(restoreName);
				if (fs.isDirectory()) {
					// An existing folder leaves success as it was, which is true, because any
					// false has already ended the loop.
					if (!restoreFile.exists()) {
						success = restoreFile.mkdirs();
					}
				} else {
					success = copyFile(
							RefillsPreferenceActivity.this,
							fileName,
							restoreName);
				}

				// Stops at the first failure; files restored before it stay in place.
				if (!success) {
					break;
				}

			}
			final boolean result = success;
			runOnUiThread(new Runnable() {
					public void run() {

						if (result) {
							Toast.makeText(
									getApplicationContext(),
									R.string.restore_calendar_progress_dialog_message,
									Toast.LENGTH_LONG
									).show();
						} else {
							Toast.makeText(
									getApplicationContext(),
									R.string.restore_calendar_failed,
									Toast.LENGTH_LONG
									).show();
						}

						// Settings are reapplied on the UI thread whether the restore succeeded or
						// not.
						RefillsApplication.applySettings(getApplicationContext());
					}
				});
		}
	}

	public final class BackupThread extends Thread {

		@Override
		public final void run() {

			ArrayList<String> list = new ArrayList<String>();
			// Reverse of RestoreBackupThread: the app data directory is listed and mirrored under
			// the same backupRoot. There is no empty check here, so with nothing listed the loop
			// is skipped and the success toast is shown.
			listFilesRecursive("/data/data/jp.co.gartalin.refills/", list);

			String str = Environment.getExternalStorageDirectory().getPath();

			if (str.endsWith("/")) {
				str = str.substring(0, str.length() -1);
			}

			String backupRoot = str + "/refills/backup/";

			boolean success = true;
			for (Iterator<String> it = list.iterator(); it.hasNext();) {

				String fileName = it.next();
				// Swaps the data directory prefix for backupRoot, so a folder is created under the
				// backup tree before its files are copied into it, in list order.
				String exportName = fileName.replace(
						"/data/data/jp.co.gartalin.refills/",
						backupRoot);

				File fs = new File(fileName);
				File exportFile = new File(exportName);
				if (fs.isDirectory()) {
					if (!exportFile.exists()) {
						success = exportFile.mkdirs();
					}
				} else {
					success = copyFile(
							RefillsPreferenceActivity.this,
							fileName,
							exportName
							);
				}

				// Stops at the first failed mkdirs or copy, leaving a partial backup; the toast
				// then reports failure.
				if (!success) {
					break;
				}

			}
			final boolean result = success;
			runOnUiThread(new Runnable() {
					public void run() {
						if (result) {
							Toast.makeText(
								getApplicationContext(),
								R.string.backup_restore_progress_dialog_message,
								Toast.LENGTH_LONG
								).show();
						} else {
							Toast.makeText(
								getApplicationContext(),
								R.string.backup_restore_failed,
								Toast.LENGTH_LONG
								).show();
						}
					}
				}
			);
		}
	}
}
