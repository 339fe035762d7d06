/*
 * Runs one of several actions selected by kind, with three untyped arguments cast per kind. Kind 1
 * checks the remote manifest for a newer release and kind 0 downloads and verifies one; both
 * report back only by posting ResultTask, DeferredTask, ProgressTask or StatusTask through
 * postToUi, which is why they can run on a worker thread. The remaining kinds forward engine,
 * plugin and fragment callbacks.
 */
package app.updates;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.T_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.e_2;
import androidx.fragment.app.m_2;
import androidx.fragment.app.t0;

import com.dorlatra.updates.FarShoreUpdates;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.json.JSONObject;

public final class MultiTask implements Runnable {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;

	public MultiTask(Object first, Object second, Object third, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				Context context = (Context) second;
				Release release = (Release) third;
				FarShoreUpdates instance = (FarShoreUpdates) first;
				File apk = null;
				try {
					String packageName = context.getPackageName();
					PackageManager packageManager = context.getPackageManager();
					// Reads the installed package with the updater's flags so that its version
					// code and signing certificates can be compared with the release.
					PackageInfo installed = packageManager.getPackageInfo(packageName, FarShoreUpdates.installFlags());
					// Throws if the release does not fit the installed app; the returned
					// certificates are kept for checking the downloaded file.
					HashSet<String> installedCertificates = FarShoreUpdates.verifyCompatibility(release, installed);
					apk = FarShoreUpdates.cachedApkFile(context, release);
					instance.downloadApk(release, apk);
					// Reports 100 with the verifying stage once the download has finished and
					// before verification starts.
					instance.postToUi(new ResultTask(instance, "verifying", 100));
					try {
						FarShoreUpdates.verifyApk(packageManager, packageName, installedCertificates, release, apk);
					} catch (Exception e) {
						// A file that fails verification is removed so it cannot be reused from
						// the cache; the exception is then rethrown to the outer handler.
						if (!apk.delete()) {
							Log.w("FarShoreUpdates", "Could not remove invalid update from cache");
						}
						throw e;
					}
					Log.i("FarShoreUpdates", "VERIFIED code=" + release.versionCode + " bytes=" + release.size);
					DownloadedApk ready = new DownloadedApk(release, apk);
					instance.postToUi(new DeferredTask(instance, 1, ready));
				} catch (Exception e) {
					Log.w("FarShoreUpdates", "DOWNLOAD_FAILED", e);
					int progress = 0;
					if (apk != null) {
						// Progress at failure is the share of the expected size already on disk,
						// capped at 100; 30000 of 120000 bytes gives 25. It stays 0 if the failure
						// came before the file was chosen.
						progress = (int) Math.min(100L, apk.length() * 100L / release.size);
					}
					// ProgressTask kind 1 clears the installing flag and emits download_error with
					// this progress.
					instance.postToUi(new ProgressTask(instance, progress, 1));
				}
				break;
			case 1:
				Context checkContext = (Context) second;
				String channel = (String) third;
				FarShoreUpdates checkInstance = (FarShoreUpdates) first;
				try {
					String packageName = checkContext.getPackageName();
					PackageInfo installed = checkContext.getPackageManager().getPackageInfo(packageName, FarShoreUpdates.installFlags());
					long installedCode = FarShoreUpdates.versionCodeOf(installed);
					Log.i("FarShoreUpdates", "CHECK channel=" + channel + " installed=" + installedCode);
					JSONObject info = FarShoreUpdates.fetchVersionInfo(channel);
					// The manifest is rejected unless it is schema 1 and names this package and
					// channel; the release key must exist even when its value is null.
					if (info.getInt("schemaVersion") != 1 || !packageName.equals(info.getString("packageName")) || !channel.equals(info.getString("channel")) || !info.has("release")) {
						throw new IOException("Update manifest does not match this application.");
					}
					JSONObject manifestRelease = info.isNull("release") ? null : info.getJSONObject("release");
					// Only a strictly higher version code counts as an update; a null release or
					// an equal or lower code takes the current branch.
					if (manifestRelease != null && manifestRelease.getLong("versionCode") > installedCode) {
						Release available = new Release(manifestRelease, channel);
						FarShoreUpdates.verifyCompatibility(available, installed);
						Log.i("FarShoreUpdates", "AVAILABLE version=" + available.versionName + " code=" + available.versionCode);
						checkInstance.postToUi(new DeferredTask(checkInstance, 2, available));
					} else {
						// With nothing newer, cached update files are pruned and StatusTask kind 0
						// reports the app as current.
						FarShoreUpdates.pruneCache(checkContext, null);
						Log.i("FarShoreUpdates", "CURRENT installed=" + installedCode + " remote=" + (manifestRelease == null ? "none" : manifestRelease.getLong("versionCode")));
						checkInstance.postToUi(new StatusTask(checkInstance, 0));
					}
				} catch (Exception e) {
					Log.w("FarShoreUpdates", "CHECK_FAILED", e);
					// Any exception from the fetch or the checks above, including the mismatch,
					// reports error through StatusTask kind 1.
					checkInstance.postToUi(new StatusTask(checkInstance, 1));
				}
				break;
			case 2:
				SignalInfo info = (SignalInfo) second;
				Object[] args = (Object[]) third;
				GodotPlugin.a((String) first, info, args);
				break;
			case 3:
				ViewGroup container = (ViewGroup) first;
				View animatingView = (View) second;
				e_2 fragmentStore = (e_2) third;
				// The container's transition on the view is ended before the stored object is
				// passed on.
				container.endViewTransition(animatingView);
				fragmentStore.c.a.c(fragmentStore);
				break;
			case 4:
				Fragment inFragment = ((t0) first).c;
				Fragment outFragment = ((t0) second).c;
				m_2 operation = (m_2) third;
				// The incoming fragment is queried when the operation's o flag is false, the
				// outgoing one when it is true.
				if (!operation.o) {
					inFragment.getEnterTransitionCallback();
				} else {
					outFragment.getEnterTransitionCallback();
				}
				break;
			case 5:
				T_2 sharedElements = (T_2) second;
				View fragmentView = (View) third;
				Godot.o((Godot) first, fragmentView, sharedElements);
				break;
			default:
				// Any kind above 5 is treated as this activity case.
				Bundle savedInstanceState = (Bundle) second;
				Intent currentIntent = (Intent) third;
				GodotActivity.h((GodotActivity) first, savedInstanceState, currentIntent);
				break;
		}
	}
}
