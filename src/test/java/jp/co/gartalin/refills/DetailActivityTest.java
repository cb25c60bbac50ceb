/*
 * Exercises the event detail screen against calendar providers set up before each test. Helpers
 * insert single or daily events, and open starts the detail with the extras the editor passes
 * after a save, then drains the main looper. Occurrence begin times are read back through
 * instances to check what a delete removed. The tests cover the shown fields, the two activities
 * the edit button starts and the escaped map query. They also check that an attendee answer is
 * saved once, that a picked colour reaches the month page, and that each delete choice works with
 * and without a sync id.
 */
package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

import jp.co.gartalin.refills.calendar.MonthActivity;
import jp.co.gartalin.refills.calendar.event.SelectEventColorActivity;
import jp.co.gartalin.refills.calendar.event.SelectEventColorFragment;
import jp.co.gartalin.refills.calendar.view.CalendarEventView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The event detail as the editor opens it after a save: what it shows, its edit button, its
 * colour and its delete choices.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * One day in milliseconds; occurrence begins are compared as START plus whole multiples of it.
     */
    static final long DAY = 86400000L;
    static final long START = 1893492000000L; // 2030-01-01 10:00 UTC
    /**
     * Id of the calendar made in setUp; every event these tests add belongs to it.
     */
    long calendar;

    @Before
    public void setUp() {
        StartApp.registerProviders();
        StartApp.grantPermissions();
        // Runs before each test, so each test gets a fresh "Personal" calendar whose id the
        // helpers use.
        calendar = StartApp.addCalendar("Personal", 0xff3f51b5);
    }

    /** A daily event of five occurrences (1 to 5 January 2030); a sync id makes "only this event" possible. */
    long addDaily(String title, String syncId) {
        // The event is added with a one-hour end and then turned into a series: DTEND is cleared
        // and DURATION set, as the calendar provider expects a duration rather than an end for a
        // repeating event.
        long id = StartApp.addEvent(calendar, title, START, START + 3600000L);
        ContentValues values = new ContentValues();
        values.putNull(CalendarContract.Events.DTEND);
        values.put(CalendarContract.Events.DURATION, "P3600S");
        // Daily from START until the end of 5 January UTC gives five occurrences, START through
        // START + 4 * DAY.
        values.put(CalendarContract.Events.RRULE, "FREQ=DAILY;UNTIL=20300105T235959Z");
        // The sync id column is written by name; a null syncId leaves the event without one, which
        // changes the delete choices offered.
        values.put("_sync_id", syncId);
        resolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), values, null, null);
        return id;
    }

    /**
     * The application's content resolver, used by every helper and test here.
     */
    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Opens the detail the way the editor does after saving (EventEditView). */
    static DetailActivity open(long id, long time) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The component comes from index 3 of the app's activity class name list, and the time
        // extra picks which occurrence is shown.
        intent.setClassName(RuntimeEnvironment.getApplication(), RefillsApplication.activityClassNames[3]);
        intent.putExtra("time", time);
        intent.putExtra("id", id);
        // With this flag set, closing the detail starts the last screen, as
        // showsEventAndEditOpensEditor expects.
        intent.putExtra("INTENT_EXTRA_KEY_FINISH_TO_LAST_SCREEN", true);
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Runs the work posted during setup so the views are filled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Begin times of the event's occurrences in the first ten days. */
    static List<Long> instances(long id) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The window runs from a day before START to ten days after, covering every occurrence of
        // an addDaily series.
        ContentUris.appendId(builder, START - DAY);
        ContentUris.appendId(builder, START + 10 * DAY);
        List<Long> begins = new ArrayList<>();
        // Reads only the begin column for this event, sorted by begin, so the list compares
        // directly with List.of expectations; the id is concatenated into the selection as a
        // number.
        try (Cursor cursor = resolver().query(builder.build(), new String[]{"begin"}, "event_id=" + id, null, "begin")) {
            while (cursor.moveToNext()) {
                begins.add(cursor.getLong(0));
            }
        }
        return begins;
    }

    /** Taps delete, confirms, and picks the given entry of the repeat choices. */
    static void deleteWithChoice(DetailActivity activity, int choice) {
        // Two dialogs follow each other, a confirmation and then the repeat choices, and the
        // looper is idled between them so the second one exists.
        activity.deleteButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if no choice dialog was shown, since the latest dialog would still be the
        // confirmation.
        assertNotEquals(confirm, choices);
        // choice is an index into the shown items, whose list depends on whether the event has a
        // sync id.
        shadowOf(choices).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsEventAndEditOpensEditor() {
        long id = StartApp.addEvent(calendar, "Dentist", START, START + 3600000L);
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.EVENT_LOCATION, "Main Street 5");
        values.put(CalendarContract.Events.DESCRIPTION, "Bring the card");
        resolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), values, null, null);

        DetailActivity activity = open(id, START);
        assertEquals("Dentist", activity.titleView.getText().toString());
        assertEquals("Main Street 5", activity.locationView.getText().toString());
        assertEquals("Bring the card", activity.descriptionView.getText().toString());
        // A single event with no rule shows the app's does-not-repeat string.
        assertEquals(activity.getString(R.string.does_not_repeat), activity.repeatView.getText().toString());
        assertEquals("Personal", activity.calendarView.getText().toString());
        assertTrue(activity.deleteButton.isEnabled());

        activity.editButton.performClick();
        // The edit button starts the editor and closes the detail, which (opened from the
        // editor) returns to the last page.
        Intent last = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity pops started intents oldest first, so the last screen comes
        // before the editor.
        assertEquals(AppSettings.getInstance(activity).getLastScreenClassName(), last.getComponent().getClassName());
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the event id and the occurrence start taken from the time extra
        // given to open.
        assertEquals(2, editor.getIntExtra("edit_mode", -1));
        assertEquals(id, editor.getLongExtra("original_event_id", -1));
        assertEquals(START, editor.getLongExtra("original_event_start_time", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapButtonSearchesTheWholeAddress() {
        long id = StartApp.addEvent(calendar, "Lunch", START, START + 3600000L);
        ContentValues values = new ContentValues();
        // A location holding a space, "&" and "#" checks that the whole string is percent-encoded
        // into the geo query.
        values.put(CalendarContract.Events.EVENT_LOCATION, "Rose & Crown #3");
        resolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), values, null, null);

        DetailActivity activity = open(id, START);
        activity.mapButton.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Each space becomes %20, "&" becomes %26 and "#" becomes %23, so the query is not cut at
        // the ampersand or the fragment mark.
        assertEquals("geo:0,0?q=Rose%20%26%20Crown%20%233", map.getData().toString());
    }

    @Test
    public void answerToAnOccurrenceIsSavedOnce() {
        // s4 is looked up later as original_sync_id, so the answer must be stored as an exception
        // row of this series.
        long id = addDaily("Party", "s4");
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.ORGANIZER, "host@example.com");
        resolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), values, null, null);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(RuntimeEnvironment.getApplication(), RefillsApplication.activityClassNames[3]);
        // Opens the third occurrence, START + 2 * DAY, without the finish-to-last-screen flag that
        // open adds.
        intent.putExtra("time", START + 2 * DAY);
        intent.putExtra("id", id);
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        DetailActivity activity = controller.get();

        // The pause right after declining is the first time the screen is left with an answer
        // pending.
        activity.findViewById(R.id.declineLabel).performClick();
        controller.pause();
        // Back from picking photos the detail is not reloaded; leaving it again adds no second answer.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent());
        // Resume and then pause leave the screen a second time, and the query below must still
        // find one row.
        controller.resume().pause();
        // Exception rows of a series carry the parent's sync id in original_sync_id, so one row
        // here means exactly one stored answer.
        try (Cursor cursor = resolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"selfAttendeeStatus"},
                "original_sync_id=?", new String[]{"s4"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED, cursor.getInt(0));
        }
    }

    /** A colour picked on the detail (Color) is the event's colour on the month page. */
    @Test
    public void pickedColourShowsOnThePage() throws Exception {
        // The account's event colours, as its sync adapter keeps them.
        int red = 0xffd50000;
        // Inserts two event colours, keys 1 and 2, for the local "phone" account; key 2 is red,
        // which the month page is expected to show.
        for (int key = 1; key <= 2; key++) {
            ContentValues colour = new ContentValues();
            colour.put(CalendarContract.Colors.ACCOUNT_NAME, "phone");
            colour.put(CalendarContract.Colors.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            colour.put(CalendarContract.Colors.COLOR_TYPE, CalendarContract.Colors.TYPE_EVENT);
            colour.put(CalendarContract.Colors.COLOR_KEY, String.valueOf(key));
            colour.put(CalendarContract.Colors.COLOR, key == 1 ? 0xff0b8043 : red);
            resolver().insert(CalendarContract.Colors.CONTENT_URI, colour);
        }
        StartApp.chooseCalendar("Personal");
        long id = StartApp.addEvent(calendar, "Dentist", START, START + 3600000L);

        DetailActivity detail = open(id, START);
        // photosButton, which here opens the colour picker, is clicked only once it is visible.
        StartApp.waitFor(() -> detail.photosButton.getVisibility() == View.VISIBLE);
        detail.photosButton.performClick();
        // The started screen is cast to the colour picker, so any other target fails the test
        // here.
        SelectEventColorActivity picker = (SelectEventColorActivity) StartApp.follow(detail);
        ListView colours = ((SelectEventColorFragment) picker.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).listView;
        StartApp.waitFor(() -> colours.getChildCount() == 2);
        // The second row must be the red colour, since red is what the month page is checked for.
        colours.getChildAt(1).performClick();
        assertTrue(picker.isFinishing());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonthActivity.class);
        // The month page is opened at START so the event's day is on screen.
        intent.putExtra("intent_key_display_time", START);
        MonthActivity month = Robolectric.buildActivity(MonthActivity.class, intent).setup().get();
        StartApp.waitFor(() -> StartApp.textView(month, "Dentist") != null);
        // The event's view must use the picked red, not the calendar's own colour.
        assertEquals(red, ((CalendarEventView) StartApp.textView(month, "Dentist")).getTextColor());
    }

    @Test
    public void deleteChoicesRemoveTheRightOccurrences() {
        // A single event is deleted after the confirmation, and the screen closes.
        long single = StartApp.addEvent(calendar, "Once", START, START + 3600000L);
        DetailActivity activity = open(single, START);
        // A repeating choice is never offered for a non-repeating event: after the confirmation
        // alone no occurrence remains and the detail closes.
        activity.deleteButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(instances(single).isEmpty());
        assertTrue(activity.isFinishing());

        // With a sync id: only this event, this and following, all events.
        long thisOne = addDaily("This", "s1");
        // Opening at START + 2 * DAY targets the 3 January occurrence.
        activity = open(thisOne, START + 2 * DAY);
        assertEquals("Daily", activity.repeatView.getText().toString());
        deleteWithChoice(activity, 0);
        // With a sync id, index 0 removes only the opened occurrence, so just the third begin is
        // gone.
        assertEquals(List.of(START, START + DAY, START + 3 * DAY, START + 4 * DAY), instances(thisOne));

        long following = addDaily("Following", "s2");
        deleteWithChoice(open(following, START + 2 * DAY), 1);
        // Index 1 ends the series before the opened occurrence, leaving 1 and 2 January.
        assertEquals(List.of(START, START + DAY), instances(following));

        long all = addDaily("All", "s3");
        deleteWithChoice(open(all, START + 2 * DAY), 2);
        // Index 2 removes the whole series.
        assertTrue(instances(all).isEmpty());

        // Without a sync id the list starts at "this and following".
        long noSync = addDaily("No sync", null);
        activity = open(noSync, START + 2 * DAY);
        // Without a sync id, index 0 already cuts the series at 3 January, like index 1 with a
        // sync id.
        deleteWithChoice(activity, 0);
        assertEquals(List.of(START, START + DAY), instances(noSync));
        // Deleting the series without a sync id leaves the remaining occurrences of the "This"
        // series in place.
        assertFalse(instances(thisOne).isEmpty());
        // Opened at 2 January, index 1 in this shorter list removes every remaining occurrence.
        activity = open(noSync, START + DAY);
        deleteWithChoice(activity, 1);
        assertTrue(instances(noSync).isEmpty());
    }
}
