/*
 * Runnable that LastLocationRunnable posts to the main thread. It moves the map camera to the
 * given location and keeps the current zoom. When no location was obtained, it geocodes the
 * default locale's country name instead.
 */
package jp.co.gartalin.refills.map;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

// Centers the map on the location, or on the default country when none is known
public final class CameraMoveRunnable implements Runnable
{
	public final LastLocationRunnable owner;
	public final Location location;

	public CameraMoveRunnable(LastLocationRunnable owner, Location location)
	{
		this.owner = owner;
		this.location = location;
	}

	@Override public final void run()
	{
		final LastLocationRunnable owner = this.owner;
		final Location location = this.location;
		// The location is null when the last location was unavailable or the permission check
		// threw SecurityException.
		if (null != location)
		{
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			final LatLng latLng = new LatLng(latitude, longitude);
			final CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
			owner.activity.map.moveCamera(update);
		}
		else
		{
			final Locale locale = Locale.getDefault();
			final String displayName = locale.getDisplayCountry();
			final MapsActivity activity = owner.activity;
			final int start = MapsActivity.ZERO;
			// One result without animation, so the camera jumps straight to the country's marker.
			activity.startGeocoding(displayName, 1, false);
		}
	}
}
