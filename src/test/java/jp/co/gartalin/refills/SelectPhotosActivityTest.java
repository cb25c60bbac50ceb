/*
 * Exercises the photo picker under Robolectric. Each test seeds the calendar and media store
 * providers through StartApp, writes real JPEG files into the cache, and registers them as media
 * rows. It then starts SelectPhotosActivity with the event id and start extras. The grid is filled
 * off the main thread, so the tests sleep and drain the main looper until the check boxes appear,
 * and checkBoxes reads them back from the row and item nesting. The first test checks which photos
 * are listed, the stored choice and the close button; the second checks that a repeated focus gain
 * leaves one box per photo.
 */
package jp.co.gartalin.refills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.EventPhotoControl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Picking the photos shown with an event: the grid lists the media store's JPEG images taken
 * during the event, and a check box click stores the choice for the event.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectPhotosActivityTest {

    static final long START = 1893492000000L; // 2030-01-01 10:00 UTC
    /**
     * Milliseconds per hour; every event and photo time below is START plus or minus a multiple of
     * it.
     */
    static final long HOUR = 3600000L;

    /**
     * Writes a 40×30 single-colour JPEG so the path points at a file that decodes, then inserts a
     * media row for it and returns that path. The mime type is stored as given, whatever the bytes
     * are, so any exclusion of a file rests on its row.
     */
    static String addImage(String name, long taken, String mimeType) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        values.put(MediaStore.Images.ImageColumns.TITLE, name);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    /**
     * Expects content to hold row groups, each holding FrameLayout items with the thumbnail at
     * child 0 and the check box at child 1; any other shape throws ClassCastException. Boxes come
     * back in row-major order, so index 0 is the first item of the first row.
     */
    static List<CheckBox> checkBoxes(ViewGroup content) {
        List<CheckBox> boxes = new ArrayList<>();
        for (int r = 0; r < content.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) content.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                FrameLayout item = (FrameLayout) row.getChildAt(c);
                boxes.add((CheckBox) item.getChildAt(1));
            }
        }
        return boxes;
    }

    @Test
    public void listsPhotosOfTheEventAndStoresTheChoice() throws Exception {
        // Must come before any insert: it resets the app's singletons and installs the providers
        // that the inserts below reach.
        StartApp.registerProviders();
        StartApp.grantPermissions();
        long calendar = StartApp.addCalendar("Personal", 0xff3f51b5);
        long eventId = StartApp.addEvent(calendar, "Picnic", START, START + 2 * HOUR);
        ContentValues values = new ContentValues();
        // The event's sync_data3 gets a URL whose eid is picnic1, the same key the isPhotoVisible
        // checks pass later.
        values.put("sync_data3", "https://www.google.com/calendar/event?eid=picnic1");
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values, null, null);
        // The event runs from START to START + 2 h. Two boxes are expected: before.jpg is taken 1
        // ms before the start, and screen.png falls in range but is typed image/png.
        String first = addImage("first.jpg", START + HOUR, "image/jpeg");
        addImage("second.jpg", START + 2 * HOUR, "image/jpeg");
        addImage("before.jpg", START - 1, "image/jpeg");
        addImage("screen.png", START + HOUR, "image/png");

        // As the event detail's select-photos button starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPhotosActivity.class);
        intent.putExtra("intent_key_event_id", eventId);
        intent.putExtra("intent_key_event_start", START);
        ActivityController<SelectPhotosActivity> controller =
                Robolectric.buildActivity(SelectPhotosActivity.class, intent).setup();
        // Window focus is what the second test repeats to start a second load, so the grid is
        // expected to load once focus is given here.
        controller.windowFocusChanged(true);
        SelectPhotosActivity activity = controller.get();
        LinearLayout content = activity.findViewById(R.id.selectphotos_content);

        // The loader runs on its own thread and posts the grid, then one bind per photo.
        List<CheckBox> boxes = checkBoxes(content);
        // Waits at most 100 × 50 ms = 5 s. It stops once two boxes exist and the second has a
        // click listener, which the test takes as the last bind being done. Each pass sleeps so
        // the loader thread can work, runs the posted grid and bind messages, and reads the boxes
        // again because the grid may have been rebuilt.
        for (int i = 0; i < 100 && (boxes.size() < 2 || !boxes.get(1).hasOnClickListeners()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            boxes = checkBoxes(content);
        }
        assertEquals(2, boxes.size());
        for (CheckBox box : boxes) {
            // Every listed photo starts out checked, and its thumbnail ImageView holds a decoded
            // drawable.
            assertTrue(box.isChecked());
            assertNotNull(((ImageView) ((ViewGroup) box.getParent()).getChildAt(0)).getDrawable());
        }

        // A new EventPhotoControl reads the stored choice rather than the activity's view state.
        // So the unchecked-then-rechecked result proves that each click was written at once.
        boxes.get(0).performClick();
        EventPhotoControl control = new EventPhotoControl(activity);
        assertFalse(control.isPhotoVisible(0, "picnic1", first));
        boxes.get(0).performClick();
        assertTrue(control.isPhotoVisible(0, "picnic1", first));

        // Closing finishes the activity while the save button stays invisible; the clicks above
        // already stored the choice.
        activity.findViewById(R.id.titlebar_close_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.titlebar_save_button).getVisibility());
    }

    @Test
    public void focusRegainedBeforeTheGridIsBuiltShowsEachPhotoOnce() throws Exception {
        StartApp.registerProviders();
        StartApp.grantPermissions();
        long calendar = StartApp.addCalendar("Personal", 0xff3f51b5);
        long eventId = StartApp.addEvent(calendar, "Picnic", START, START + 2 * HOUR);
        addImage("first.jpg", START + HOUR, "image/jpeg");
        addImage("second.jpg", START + 2 * HOUR, "image/jpeg");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPhotosActivity.class);
        intent.putExtra("intent_key_event_id", eventId);
        intent.putExtra("intent_key_event_start", START);
        ActivityController<SelectPhotosActivity> controller =
                Robolectric.buildActivity(SelectPhotosActivity.class, intent).setup();
        // Focus comes back (say after a dialog) while the first load is still running.
        controller.windowFocusChanged(true);
        // Two focus gains in a row start a second load while the first is still running.
        controller.windowFocusChanged(true);
        LinearLayout content = controller.get().findViewById(R.id.selectphotos_content);

        // Both loaders take well under two seconds; the grid is read once they are done.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<CheckBox> boxes = checkBoxes(content);
        // Exactly one box per photo, each bound with its listener.
        assertEquals(2, boxes.size());
        for (CheckBox box : boxes) {
            assertTrue(box.hasOnClickListeners());
        }
    }
}
