/*
 * Runs one UI-thread follow-up chosen by kind, with two untyped arguments. Kinds 0 to 2 finish
 * updater steps posted by worker code: an install failure, a verified download ready to install,
 * and a newly found release. The other kinds forward engine callbacks or schedule deferred profile
 * work.
 */
package app.updates;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.dorlatra.updates.FarShoreUpdates;

import java.util.Random;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;

public final class DeferredTask implements Runnable {
	public final int kind;
	public final Object first;
	public final Object second;

	public DeferredTask(Object first, int kind, Object second) {
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				((FarShoreUpdates) first).onInstallFailed((Exception) second);
				break;
			case 1:
				FarShoreUpdates plugin = (FarShoreUpdates) first;
				// The installing flag is cleared and the download stored before the ready status,
				// so advanceInstall continues with this download.
				plugin.installing = false;
				plugin.pendingUpdate = (DownloadedApk) second;
				plugin.emitStatus(100, "ready");
				plugin.advanceInstall();
				break;
			case 2:
				Release available = (Release) second;
				FarShoreUpdates updates = (FarShoreUpdates) first;
				updates.installing = false;
				// The release is stored first; if the update was already approved the download
				// starts at once, otherwise only the available status is emitted.
				updates.setAvailableRelease(available);
				if (!updates.approved) {
					updates.emitStatus(0, "available");
				} else {
					updates.approveAndDownload();
				}
				break;
			case 3:
				Godot.z((Godot) first, (GodotHost) second);
				break;
			case 4:
				String[] permissions = (String[]) first;
				int[] results = (int[]) second;
				Godot.p(permissions, results);
				break;
			case 5:
				Godot godot = (Godot) first;
				String inputDevices = (String) second;
				Godot.s(godot, inputDevices);
				break;
			default:
				ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) first;
				initializer.getClass();
				Context appContext = (Context) second;
				// On API level 28 and above the main-looper handler is asynchronous; lower levels use
				// a plain Handler on the main looper.
				Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
				// The jitter is 0 to 999 ms, so the write is scheduled 5000 to 5999 ms later; a
				// draw of 250 gives 5250.
				int randomDelay = new Random().nextInt(1000);
				// Start the background work after a base delay plus random jitter
				handler.postDelayed(new ContextTask(appContext, 1), randomDelay + 5000);
				break;
		}
	}
}
