package util;

/**
 * The one shared instance that every MetadataReader sets up when it is first constructed.
 */
public final class PermissionCheck {

	/** Created by the first MetadataReader; null until then. */
	public static PermissionCheck instance;

	public PermissionCheck() {
	}
}
