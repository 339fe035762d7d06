/*
 * Host fix for Robolectric: its committed session reports at once, with no status, so every
 * install read as failed. Here commit only keeps the status receiver, and answer reports the last
 * committed session as the system installer does.
 */
package host;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession {
	public static int committedId = -1;
	private static IntentSender committed;

	@Implementation
	@Override
	protected void commit(IntentSender statusReceiver) {
		if (ReflectionHelpers.<Boolean>getField(this, "outputStreamOpen")) {
			throw new SecurityException("OutputStream still open");
		}
		committedId = ReflectionHelpers.getField(this, "sessionId");
		committed = statusReceiver;
	}

	/** confirmation goes with STATUS_PENDING_USER_ACTION, as the installer's EXTRA_INTENT. */
	public static void answer(int status, String message, Intent confirmation) throws IntentSender.SendIntentException {
		Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, committedId)
				.putExtra(PackageInstaller.EXTRA_STATUS, status)
				.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
				.putExtra(Intent.EXTRA_INTENT, confirmation);
		committed.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
	}
}
