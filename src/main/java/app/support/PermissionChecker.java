/*
 * Reports whether the app holds every permission it needs. Calendar read, calendar write and
 * contacts read are always required, and the storage permissions depend on the platform level.
 * Each check uses ContextCompat.checkSelfPermission, and the method returns true only if every
 * result equals PERMISSION_GRANTED.
 */
package app.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class PermissionChecker {
	/**
	 * Check if the application has all required permissions
	 *
	 * @param context the context to be checked
	 *
	 * @return true if all required permissions are granted, otherwise false.
	 */
	public static boolean hasRequiredPermissions(Context context) {
		int permissionCheckCalendar = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
		int permissionCheckPostCalendar = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR);
		int permissionCheckContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);

		boolean hasPermissions = permissionCheckCalendar == PackageManager.PERMISSION_GRANTED
				&& permissionCheckPostCalendar == PackageManager.PERMISSION_GRANTED
				&& permissionCheckContacts == PackageManager.PERMISSION_GRANTED;

		// Below API 33 (TIRAMISU), both legacy external-storage permissions must be granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			int permissionCheckStorageRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
			int permissionCheckStorageWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			hasPermissions = hasPermissions && permissionCheckStorageRead == PackageManager.PERMISSION_GRANTED
					&& permissionCheckStorageWrite == PackageManager.PERMISSION_GRANTED;
		} else {
			// From API 33 on, READ_MEDIA_IMAGES is the only storage-related permission checked; if
			// it is denied, the method returns false.
			int permissionCheckStorageRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES);

			hasPermissions = hasPermissions && permissionCheckStorageRead == PackageManager.PERMISSION_GRANTED;
		}

		return hasPermissions;
	}
}
