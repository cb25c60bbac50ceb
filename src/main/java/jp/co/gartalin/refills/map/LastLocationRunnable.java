package jp.co.gartalin.refills.map;

import android.location.Location;

import com.google.android.gms.location.LocationServices;

// Reads the last known location off the main thread and hands it back to the main thread
public final class LastLocationRunnable implements Runnable
{
	public final MapsActivity activity;

	public LastLocationRunnable(MapsActivity activity)
	{
		this.activity = activity;
	}

	@Override public final void run()
	{
		final MapsActivity activity = this.activity;
		Location location;
		// Without location permission the read throws SecurityException. That is treated as no
		// location, so the country fallback applies.
		try
		{
			location = LocationServices.FusedLocationApi.getLastLocation(activity.apiClient);
		}
		catch (SecurityException e)
		{
			location = null;
		}
		// Camera moves must run on the main thread, so the result is posted there.
		activity.uiHandler.post(new CameraMoveRunnable(this, location));
	}
}
