/*
 * Wraps single setters on a picture-in-picture builder and on install session parameters;
 * InstallTask calls requireNoUserAction only on API level 31 and above.
 */
package app.updates;

import android.app.PictureInPictureParams;
import android.content.pm.PackageInstaller;

public abstract class PlatformSetters {
	public static PictureInPictureParams.Builder disableSeamlessResize(PictureInPictureParams.Builder builder) {
		return builder.setSeamlessResizeEnabled(false);
	}

	public static void applyAutoEnter(PictureInPictureParams.Builder builder, boolean enabled) {
		builder.setAutoEnterEnabled(enabled);
	}

	public static void requireNoUserAction(PackageInstaller.SessionParams params) {
		// Asks the installer to proceed without a user confirmation step when the platform allows
		// it.
		params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
	}
}
