package jp.co.gartalin.refills.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Place picker: a long press on the map looks the point up; with an address found a marker with
 * its name opens, and tapping the marker's window returns the name; with none found nothing
 * happens and the picker stays open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsActivityTest {

	@Test
	public void longPressPicksPlace() throws Exception {
		// As the event editor's map button opens it (OpenMapClickListener), with no place yet
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class);
		intent.putExtra("INTENT_EXTRA_KEY_LOCATION_NAME", "");
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
		StartApp.waitFor(() -> maps.map != null);
		View mapView = maps.findViewById(R.id.map);

		// The Geocoder finds nothing: no marker, the picker stays
		longPress(mapView);
		StartApp.waitFor(() -> maps.task != null && maps.task.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(maps.marker);

		Address address = new Address(Locale.getDefault());
		address.setLatitude(35.0);
		address.setLongitude(139.0);
		address.setAddressLine(0, "1 Harbour Road");
		shadowOf(maps.geocoder).setFromLocation(Collections.singletonList(address));
		longPress(mapView);
		StartApp.waitFor(() -> maps.marker != null);
		assertEquals("1 Harbour Road", maps.marker.getTitle());

		// A frame is drawn, then the marker's window (just above the marker, now in the middle) is tapped
		mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		float density = mapView.getResources().getDisplayMetrics().density;
		touch(mapView, MotionEvent.ACTION_DOWN, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 20 * density);
		touch(mapView, MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 20 * density);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, maps.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
		assertEquals("1 Harbour Road", shadowOf(maps).getResultIntent().getStringExtra("INTENT_EXTRA_KEY_LOCATION_NAME"));
	}

	private static void longPress(View view) {
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 3f, view.getHeight() / 3f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 3f, view.getHeight() / 3f);
	}

	private static long downTime;

	private static void touch(View view, int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
