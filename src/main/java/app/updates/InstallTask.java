/*
 * Kind 0 copies a verified download into a new platform installer session on a worker thread and
 * hands the session id back to the updater on the UI thread. The other kinds forward dialog
 * actions to the engine. The second constructor reuses the package name and installer fields for
 * a dialog's title and message, and the extra field for any payload.
 */
package app.updates;

import android.app.Activity;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.EditText;

import com.dorlatra.updates.FarShoreUpdates;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.godotengine.godot.Godot;
import org.godotengine.godot.utils.DialogUtils;

public final class InstallTask implements Runnable {
	public final int kind;
	public final Object context;
	public final String packageName;
	public final Object installer;
	public final Object extra;

	public InstallTask(FarShoreUpdates context, PackageInstaller installer, String packageName, DownloadedApk extra) {
		kind = 0;
		this.context = context;
		this.installer = installer;
		this.packageName = packageName;
		this.extra = extra;
	}

	public InstallTask(Activity activity, String title, String message, Object payload, int kind) {
		this.kind = kind;
		this.context = activity;
		this.packageName = title;
		this.installer = message;
		this.extra = payload;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				PackageInstaller installer = (PackageInstaller) this.installer;
				DownloadedApk downloadedApk = (DownloadedApk) this.extra;
				FarShoreUpdates instance = (FarShoreUpdates) context;
				int sessionId = -1;
				try {
					// The session size and the write length both come from the release, so the
					// file is expected to match the size the release declares.
					PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
					params.setAppPackageName(packageName);
					params.setSize(downloadedApk.release.size);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						PlatformSetters.requireNoUserAction(params);
					}
					// sessionId stays -1 until this succeeds, so a failure before it passes -1 to
					// abandonSession.
					sessionId = installer.createSession(params);
					// Copy the downloaded APK into the installer session
					try (PackageInstaller.Session session = installer.openSession(sessionId);
					InputStream input = new FileInputStream(downloadedApk.file);
					OutputStream output = session.openWrite("base.apk", 0, downloadedApk.release.size)) {
						// Copies in 128 KiB chunks and checks for interruption between chunks, so
						// interrupting the worker stops the copy with an IOException.
						byte[] buffer = new byte[128 * 1024];
						int read;
						while ((read = input.read(buffer)) != -1) {
							if (Thread.currentThread().isInterrupted()) {
								throw new IOException("Installer preparation was interrupted.");
							}
							output.write(buffer, 0, read);
						}
						// fsync forces the written bytes to storage before the streams and session
						// close at the end of the block.
						session.fsync(output);
					}
					// If the ready step cannot be posted, the session is abandoned rather than
					// left open.
					if (!instance.postToUi(new ProgressTask(instance, sessionId, 0))) {
						FarShoreUpdates.abandonSession(installer, sessionId);
					}
				} catch (Exception e) {
					// Any failure abandons the session, and DeferredTask kind 0 passes the
					// exception to onInstallFailed.
					FarShoreUpdates.abandonSession(installer, sessionId);
					instance.postToUi(new DeferredTask(instance, 0, e));
				}
				break;
			case 1:
				Godot.g((Activity) context, packageName, (String) this.installer, (Runnable) extra);
				break;
			default:
				Activity activity = (Activity) context;
				EditText input = (EditText) extra;
				DialogUtils.Companion.a(activity, packageName, (String) this.installer, input);
				break;
		}
	}
}
