/*
 * Runs in-app updates as a Godot plugin: it picks an update channel from the running package name,
 * fetches release metadata, downloads the APK with resume support, verifies it against the
 * installed app and installs it through a PackageInstaller session. Godot-facing methods post
 * tasks to the UI thread, and network and file work runs on the single-thread executor; both sides
 * share the public state fields, and every change is reported through one signal. The install path
 * goes check, available, approve, download and verify, then advanceInstall, which needs ready,
 * resumed and approved before it writes or commits a session. InstallReceiver then delivers the
 * system's result.
 */
package com.dorlatra.updates;

import app.updates.ContextTask;
import app.updates.FlagTask;
import app.updates.InstallTask;
import app.updates.MultiTask;
import app.updates.NoticeTask;
import app.updates.DownloadedApk;
import app.updates.ProgressTask;
import app.updates.Release;
import app.updates.ResultTask;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONException;
import org.json.JSONObject;

public final class FarShoreUpdates extends GodotPlugin {
	/**
	 * checkForUpdates maps the running package name to one of these channels; under any other
	 * package name it returns without doing anything.
	 */
	private static final String CHANNEL_STABLE = "stable";
	private static final String CHANNEL_COINSTALL = "coinstall";
	private static final String PACKAGE_STABLE = "com.dorlatra.flight";
	private static final String PACKAGE_COINSTALL = "com.dorlatra.flight.v0182";

	/**
	 * Static and weak so that InstallReceiver, which the system instantiates, can reach the live
	 * plugin without keeping it alive; onMainDestroy clears it only while it still points at this
	 * instance.
	 */
	public static WeakReference<FarShoreUpdates> instance = new WeakReference<>(null);

	/**
	 * One thread serialises checks, downloads and installs so they never overlap; onMainDestroy
	 * interrupts it with shutdownNow.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Stays null until the first checkForUpdates; emitStatus, setAvailableRelease,
	 * approveAndDownload and onInstallFailed all dereference it.
	 */
	public SharedPreferences prefs;
	/**
	 * The token of the latest check, joined with the release id to build the "shown_notice"
	 * comparison key in emitStatus.
	 */
	public int checkDay;
	public Release availableRelease;
	public DownloadedApk pendingUpdate;
	/**
	 * Confirmation activity supplied by the installer when user action is needed; advanceInstall
	 * consumes it at most once.
	 */
	public Intent confirmationIntent;
	public boolean ready;
	public boolean resumed;
	public boolean approved;
	/**
	 * installing marks background work in flight, installPending marks a committed session
	 * awaiting InstallReceiver; either one blocks new downloads and installs.
	 */
	public boolean installing;
	public boolean installPending;
	/**
	 * Limits opening the unknown-sources settings screen to once per approval; approveAndDownload
	 * resets it.
	 */
	public boolean permissionRequested;
	/**
	 * -1 means no session; a value of 0 or more is a written session waiting for its commit on the
	 * UI thread, and onMainDestroy abandons it if it is still uncommitted.
	 */
	public int pendingSessionId = -1;

	public FarShoreUpdates(Godot godot) {
		super(godot);
		instance = new WeakReference<>(this);
	}

	/**
	 * Receives the broadcast from the committed session's PendingIntent; results are ignored when
	 * the plugin is gone or no commit is pending.
	 */
	public static final class InstallReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
			Log.i("FarShoreUpdates", "INSTALL_RESULT status=" + status);
			FarShoreUpdates plugin = instance.get();
			if (plugin == null || !plugin.installPending) {
				return;
			}
			// The confirmation is stored and launched by advanceInstall only while resumed;
			// otherwise onMainResume launches it later.
			if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
				plugin.confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				if (plugin.confirmationIntent == null) {
					plugin.onInstallFailed(new IOException("Missing Android installation confirmation."));
				} else {
					plugin.advanceInstall();
				}
			} else if (status == PackageInstaller.STATUS_SUCCESS) {
				plugin.installPending = false;
				plugin.setAvailableRelease(null);
				plugin.emitStatus(0, "current");
			} else {
				plugin.onInstallFailed(new IOException("Android installer status " + status + ": "
						+ intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
			}
		}
	}

	@Override
	public final Set<SignalInfo> getPluginSignals() {
		// Argument order is status, progress, version name, size, release id, unseen-notice flag,
		// matching the emitSignal call in emitStatus.
		return Collections.singleton(new SignalInfo("update_status_changed", String.class,
				Integer.class, String.class, Integer.class, String.class, Boolean.class));
	}

	@Override
	public final String getPluginName() {
		return "FarShoreUpdates";
	}

	@UsedByGodot
	public final void checkForUpdate(int checkToken) {
		postToUi(new ProgressTask(this, checkToken, 3));
	}

	@UsedByGodot
	public final void checkForDailyUpdate(int checkToken) {
		postToUi(new ProgressTask(this, checkToken, 2));
	}

	@UsedByGodot
	public final void setAtMenu(boolean atMenu) {
		postToUi(new FlagTask(this, atMenu, 0));
	}

	/**
	 * Returns false and drops the task when the activity is missing, finishing or destroyed; the
	 * callers here ignore the result.
	 */
	public final boolean postToUi(Runnable task) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			return false;
		}
		activity.runOnUiThread(task);
		return true;
	}

	@UsedByGodot
	public final void startUpdateDownload(String releaseId) {
		postToUi(new NoticeTask(this, releaseId, 0));
	}

	@UsedByGodot
	public final void markUpdateNoticeShown(String releaseId) {
		postToUi(new NoticeTask(this, releaseId, 1));
	}

	/**
	 * On the first call per instance it restores the stored release; it can resume an install,
	 * answer a silent check from cached state, or mark the check and fetch metadata in the
	 * background.
	 */
	public final void checkForUpdates(int checkToken, boolean silent) {
		Context context = getActivity().getApplicationContext();
		String channel;
		switch (context.getPackageName()) {
			case PACKAGE_STABLE:
				channel = CHANNEL_STABLE;
				break;
			case PACKAGE_COINSTALL:
				channel = CHANNEL_COINSTALL;
				break;
			default:
				channel = null;
		}
		if (channel == null) {
			return;
		}
		checkDay = checkToken;
		// prefs is null only before the first call, so stored metadata is restored once per plugin
		// instance.
		boolean firstCheck = prefs == null;
		boolean upToDate = false;
		if (firstCheck) {
			prefs = context.getSharedPreferences("far_shore_updates", Context.MODE_PRIVATE);
			String stored = prefs.getString("available_release", null);
			if (stored != null) {
				try {
					Release release = new Release(new JSONObject(stored), channel);
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
							context.getPackageName(), installFlags());
					// A stored release no newer than the installed build means it is already
					// installed, so the release is cleared and a ContextTask runs on the executor.
					if (release.versionCode <= versionCodeOf(packageInfo)) {
						setAvailableRelease(null);
						executor.execute(new ContextTask(context, 0));
						upToDate = true;
					} else {
						// Throws when the device or signer no longer matches; the catch then
						// discards the stored release.
						verifyCompatibility(release, packageInfo);
						availableRelease = release;
						approved = release.releaseId().equals(prefs.getString("approved_release", ""));
					}
				} catch (Exception e) {
					Log.w("FarShoreUpdates", "Discarding stored update metadata", e);
					setAvailableRelease(null);
				}
			}
		}
		// An install in progress, or an approved download waiting to install, is continued instead
		// of starting a new check.
		if (installing || installPending || (pendingUpdate != null && approved)) {
			advanceInstall();
			return;
		}
		// Silent checks run at most once per token, and the token must grow: with checked_day 5,
		// token 5 only replays cached state (and only on the first check), while token 6 fetches.
		if (silent && prefs.getInt("checked_day", 0) >= checkToken) {
			if (firstCheck && approved) {
				approveAndDownload();
			} else if (firstCheck && availableRelease != null) {
				emitStatus(0, "available");
			} else if (upToDate) {
				emitStatus(0, "current");
			}
			return;
		}
		// commit writes synchronously, so a failed write reports "error" and no network request is
		// made.
		if (silent && !prefs.edit().putInt("checked_day", checkToken).commit()) {
			emitStatus(0, "error");
			return;
		}
		// Set before queueing so that approveAndDownload and advanceInstall do nothing while the
		// check runs.
		installing = true;
		emitStatus(0, "checking");
		executor.execute(new MultiTask(this, context, channel, 1));
	}

	public final void approveAndDownload() {
		if (availableRelease == null || installing || installPending) {
			return;
		}
		// Approval is persisted synchronously before downloading so that a restarted app can
		// resume; if the write fails nothing is downloaded.
		if (!approved && !prefs.edit().putString("approved_release", availableRelease.releaseId()).commit()) {
			emitStatus(0, "download_error");
			return;
		}
		approved = true;
		permissionRequested = false;
		// An APK that is already downloaded and verified skips straight to installing.
		if (pendingUpdate != null) {
			advanceInstall();
			return;
		}
		// Captured locally so the background task works on this release even if availableRelease
		// changes meanwhile.
		Release release = availableRelease;
		Context context = getActivity().getApplicationContext();
		installing = true;
		emitStatus(0, "downloading");
		executor.execute(new MultiTask(this, context, release, 0));
	}

	@Override
	public final void onMainResume() {
		// Resuming is how the confirmation and permission flows continue after the user returns
		// from system screens.
		resumed = true;
		advanceInstall();
	}

	@Override
	public final void onMainPause() {
		resumed = false;
	}

	@Override
	public final void onMainDestroy() {
		executor.shutdownNow();
		Activity activity = getActivity();
		// An uncommitted session is abandoned so the installer does not keep the staged APK.
		if (pendingSessionId >= 0 && activity != null) {
			abandonSession(activity.getPackageManager().getPackageInstaller(), pendingSessionId);
			pendingSessionId = -1;
		}
		if (instance.get() == this) {
			instance.clear();
		}
	}

	public final void emitStatus(int progress, String status) {
		// True only for an unapproved "available" release whose key is unseen: with checkDay 12
		// and id r the key is "12:r", so a stored "11:r" counts as unseen again.
		boolean unseenNotice = "available".equals(status) && availableRelease != null
				&& !approved && !(checkDay + ":" + availableRelease.releaseId()).equals(prefs.getString("shown_notice", ""));
		emitSignal("update_status_changed", status, progress,
				availableRelease == null ? "" : availableRelease.versionName,
				availableRelease == null ? 0 : (int) availableRelease.size,
				availableRelease == null ? "" : availableRelease.releaseId(), unseenNotice);
	}

	/**
	 * Drops a pendingUpdate that belongs to a different release, recomputes approved from prefs
	 * and saves or removes the stored release asynchronously; removing approved_release when not
	 * approved keeps an approval from carrying over to another release.
	 */
	public final void setAvailableRelease(Release release) {
		if (pendingUpdate != null && (release == null
				|| !pendingUpdate.release.releaseId().equals(release.releaseId()))) {
			pendingUpdate = null;
		}
		availableRelease = release;
		approved = release != null && release.releaseId().equals(prefs.getString("approved_release", ""));
		SharedPreferences.Editor edit = prefs.edit();
		if (release == null) {
			edit.remove("available_release");
		} else {
			edit.putString("available_release", release.json);
		}
		if (!approved) {
			edit.remove("approved_release");
		}
		edit.apply();
	}

	/**
	 * getLongVersionCode exists from API 28 onward; earlier platforms only have the int field.
	 */
	public static long versionCodeOf(PackageInfo packageInfo) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? packageInfo.getLongVersionCode()
				: packageInfo.versionCode;
	}

	/**
	 * Each call takes one step: launch a pending confirmation, then wait for a download and idle
	 * state, then ask for permission, then commit a written session, and otherwise start
	 * InstallTask to write one.
	 */
	public final void advanceInstall() {
		if (!ready || !resumed || !approved) {
			return;
		}
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (confirmationIntent != null) {
			// Cleared before launching so repeated resumes never start the same confirmation
			// twice.
			Intent intent = confirmationIntent;
			confirmationIntent = null;
			try {
				activity.startActivity(intent);
			} catch (RuntimeException e) {
				onInstallFailed(e);
			}
			return;
		}
		if (pendingUpdate == null || installing || installPending) {
			return;
		}
		PackageManager packageManager = activity.getPackageManager();
		// From Android 8 the app needs the per-app install permission; the status is sent on every
		// call, but settings open only once per approval.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& !packageManager.canRequestPackageInstalls()) {
			emitStatus(100, "permission");
			if (!permissionRequested) {
				permissionRequested = true;
				Log.i("FarShoreUpdates", "INSTALL_PERMISSION_REQUIRED");
				try {
					activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
							Uri.fromParts("package", activity.getPackageName(), null)));
				} catch (RuntimeException e) {
					onInstallFailed(e);
				}
			}
			return;
		}

		PackageInstaller packageInstaller = packageManager.getPackageInstaller();
		if (pendingSessionId >= 0) {
			// A session was already written by the background task; commit it now.
			int sessionId = pendingSessionId;
			// Reset before committing so a failure never retries the same id; the catch abandons
			// the session.
			pendingSessionId = -1;
			try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
				// From Android 12 the mutability flag is required, and the installer needs a
				// mutable intent to add its status extras.
				int mutability = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
						? PendingIntent.FLAG_MUTABLE : 0;
				PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, sessionId,
						new Intent(activity, InstallReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | mutability);
				// Must be set before commit, because InstallReceiver ignores results while it is
				// false.
				installPending = true;
				emitStatus(100, "installing");
				Log.i("FarShoreUpdates", "COMMIT code=" + pendingUpdate.release.versionCode
						+ " session=" + sessionId);
				session.commit(pendingIntent.getIntentSender());
			} catch (Exception e) {
				abandonSession(packageInstaller, sessionId);
				onInstallFailed(e);
			}
			return;
		}
		installing = true;
		emitStatus(100, "installing");
		executor.execute(new InstallTask(this, packageInstaller, activity.getPackageName(), pendingUpdate));
	}

	/**
	 * Revokes approval in memory and in prefs so the user must approve again; pendingUpdate is
	 * kept, so re-approving goes straight to installing.
	 */
	public final void onInstallFailed(Exception e) {
		installing = false;
		installPending = false;
		approved = false;
		prefs.edit().remove("approved_release").apply();
		Log.w("FarShoreUpdates", "INSTALL_FAILED", e);
		emitStatus(100, "install_error");
	}

	/**
	 * Negative ids are ignored and runtime errors are only logged, so cleanup never throws.
	 */
	public static void abandonSession(PackageInstaller packageInstaller, int sessionId) {
		if (sessionId < 0) {
			return;
		}
		try {
			packageInstaller.abandonSession(sessionId);
		} catch (RuntimeException e) {
			Log.w("FarShoreUpdates", "Could not abandon update session", e);
		}
	}

	public static int installFlags() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
	}

	/**
	 * Rejects a release that is not newer, needs a higher SDK, shares no ABI with the device or
	 * names a certificate hash the installed app lacks. For example, device ABIs arm64-v8a and
	 * armeabi-v7a match release abis ["x86_64","armeabi-v7a"] on the second entry. It returns the
	 * installed hashes for verifyApk.
	 */
	public static HashSet<String> verifyCompatibility(Release release, PackageInfo packageInfo)
			throws IOException, NoSuchAlgorithmException {
		if (release.versionCode <= versionCodeOf(packageInfo) || release.minSdk > Build.VERSION.SDK_INT) {
			throw new IOException("Update version or Android device is incompatible.");
		}
		Set<String> accepted = new HashSet<>(Arrays.asList(Build.SUPPORTED_ABIS));
		boolean abiMatches = false;
		for (int i = 0; i < release.abis.length(); ++i) {
			if (accepted.contains(release.abis.optString(i))) {
				abiMatches = true;
				break;
			}
		}
		if (!abiMatches) {
			throw new IOException("Update version or Android device is incompatible.");
		}
		HashSet<String> installedCertificates = signingCertificateHashes(packageInfo);
		if (!installedCertificates.contains(release.certificateSha256)) {
			throw new IOException("Manifest signing certificate does not match the installed application.");
		}
		return installedCertificates;
	}

	public static HashSet<String> signingCertificateHashes(PackageInfo packageInfo)
			throws IOException, NoSuchAlgorithmException {
		// From API 28 signers come from signingInfo, which can be null; earlier platforms use the
		// deprecated signatures array.
		Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				? packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners()
				: packageInfo.signatures;
		if (signers == null || signers.length == 0) {
			throw new IOException("Missing APK signing certificates.");
		}
		HashSet<String> hashes = new HashSet<>();
		for (Signature signature : signers) {
			hashes.add(toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
		}
		return hashes;
	}

	/**
	 * Checks the file's size and SHA-256 first, then requires the archive's package name, version
	 * code, version name and exact signer set to equal what was expected, not just contain the
	 * manifest certificate.
	 */
	public static void verifyApk(PackageManager packageManager, String packageName,
			HashSet<String> installedCertificates, Release release, File file)
			throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream stream = new FileInputStream(file)) {
			byte[] buffer = new byte[131072];
			for (int read; (read = stream.read(buffer)) != -1;) {
				digest.update(buffer, 0, read);
			}
		}
		// release.sha256 must be lowercase hex to equal toHex output.
		if (file.length() != release.size || !release.sha256.equals(toHex(digest.digest()))) {
			throw new IOException("APK failed its SHA-256 or size check.");
		}
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), installFlags());
		if (packageInfo == null || !packageName.equals(packageInfo.packageName)
				|| release.versionCode != versionCodeOf(packageInfo)
				|| !release.versionName.equals(packageInfo.versionName)
				|| !installedCertificates.equals(signingCertificateHashes(packageInfo))) {
			throw new IOException("APK package, version or signing certificate is unexpected.");
		}
	}

	public static String toHex(byte[] value) {
		StringBuilder output = new StringBuilder(value.length * 2);
		for (byte item : value) {
			// A byte is sign-extended to int before the shift, so the mask is needed: byte -1
			// becomes 0xFFFFFFFF, and shifting then masking with 15 gives 15, producing "ff".
			output.append(Character.forDigit((item >>> 4) & 15, 16));
			output.append(Character.forDigit(item & 15, 16));
		}
		return output.toString();
	}

	/**
	 * Redirects are refused, so the response must come from the given URI, and identity encoding
	 * keeps Content-Length and byte ranges in raw bytes; a non-HTTPS URI fails the cast.
	 */
	public static HttpsURLConnection openConnection(URI uri) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(12000);
		connection.setReadTimeout(25000);
		connection.setRequestProperty("Accept-Encoding", "identity");
		return connection;
	}

	public static JSONObject fetchVersionInfo(String channel) throws IOException, JSONException {
		HttpsURLConnection connection = openConnection(URI.create(
				"https://updates.example/far-shore-updates/android/" + channel + "/latest.json"));
		try {
			connection.setUseCaches(false);
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Accept", "application/json");
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				throw new IOException("Version endpoint returned HTTP " + connection.getResponseCode());
			}
			try (InputStream input = connection.getInputStream();
					ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[4096];
				for (int read; (read = input.read(buffer)) != -1;) {
					// Checked before writing, so a body of exactly 32768 bytes is accepted and
					// 32769 is rejected.
					if (output.size() + read > 32768) {
						throw new IOException("Version response is too large.");
					}
					output.write(buffer, 0, read);
				}
				return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * A file already at release size returns at once. With size 1000 and 400 bytes cached, it
	 * sends "bytes=400-" and needs a 206 with "bytes 400-999/1000" and a length of 600 before
	 * appending. A 200 restarts from zero, and a file larger than the release size is rewritten.
	 */
	public final void downloadApk(Release release, File outputFile) throws IOException {
		if (outputFile.length() == release.size) {
			return;
		}
		long offset = outputFile.length();
		if (offset > release.size) {
			offset = 0;
		}
		HttpsURLConnection connection = openConnection(release.downloadUri);
		try {
			// Resume a partial download with a byte range request.
			if (offset > 0) {
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int response = connection.getResponseCode();
			if (response == HttpsURLConnection.HTTP_OK) {
				offset = 0;
			} else if (response != HttpsURLConnection.HTTP_PARTIAL || offset == 0 || !("bytes " + offset + "-"
					+ (release.size - 1) + "/" + release.size).equals(connection.getHeaderField("Content-Range"))) {
				throw new IOException("Invalid APK HTTP response or byte range: " + response);
			}
			// A missing Content-Length is taken to mean exactly the remaining bytes.
			long expectedBytes = connection.getContentLengthLong() >= 0
					? connection.getContentLengthLong() : release.size - offset;
			if (expectedBytes != release.size - offset) {
				throw new IOException("Content length does not match the release.");
			}
			Log.i("FarShoreUpdates", "DOWNLOAD code=" + release.versionCode + " http=" + response + " offset=" + offset);
			// Progress starts from the resumed share: 400 of 1000 bytes reports 40.
			int lastPercent = (int) (offset * 100 / release.size);
			postToUi(new ResultTask(this, "downloading", lastPercent));
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(outputFile, offset > 0)) {
				byte[] buffer = new byte[131072];
				long downloaded = offset;
				for (int read; (read = in.read(buffer)) != -1;) {
					// Stops on interruption from shutdownNow, or when a chunk would write past the
					// release size.
					if (Thread.currentThread().isInterrupted() || read > release.size - downloaded) {
						throw new IOException("APK download was interrupted or exceeded its release size.");
					}
					out.write(buffer, 0, read);
					downloaded += read;
					int percent = (int) (downloaded * 100 / release.size);
					if (percent != lastPercent) {
						postToUi(new ResultTask(this, "downloading", percent));
						lastPercent = percent;
					}
				}
				if (downloaded != release.size) {
					throw new IOException("APK transfer ended before completion.");
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	public static File cachedApkFile(Context context, Release release) throws IOException {
		File directory = new File(context.getCacheDir(), "far-shore-updates");
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Could not create the update cache.");
		}
		// Naming by version code and hash gives a changed release a new file; a partial file of
		// the same release is kept so the download can resume.
		File apkFile = new File(directory, release.versionCode + "-" + release.sha256 + ".apk");
		pruneCache(context, apkFile);
		return apkFile;
	}

	public static void pruneCache(Context context, File verifiedApk) {
		File[] files = new File(context.getCacheDir(), "far-shore-updates").listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Only files matching the cache naming pattern are deleted; other files in the
			// directory are left alone.
			if (file.getName().matches("[0-9]+-[0-9a-f]{64}\\.apk") && !file.equals(verifiedApk)
					&& !file.delete()) {
				Log.w("FarShoreUpdates", "Could not remove obsolete update from cache");
			}
		}
	}
}
