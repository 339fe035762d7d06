/*
 * Drives FarShoreUpdates end to end through HostExample. Each test plays plugin calls and host
 * events with step, then checks the statuses signalled, the plugin's fields, its shared
 * preferences, the update cache and the installer shadows. setUp copies the stable channel's
 * published files into a temporary folder that ReleaseServer serves, installs version 1 signed
 * with the release key, and starts the host, so every test begins with a newer release on offer.
 * publish rewrites latest.json from the manifest first read in published, and step reads plugin
 * again because a restart replaces it.
 */
package com.dorlatra.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import app.updates.Release;

import host.ReleaseServer;
import host.ShadowInstallerSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.plugin.SignalInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FarShoreUpdatesTest {
	/**
	 * JUnit deletes this folder after each test, so changes to latest.json or to the APK last only
	 * for that test.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private final HostExample host = new HostExample();
	private FarShoreUpdates plugin;
	private Path channel;
	private JSONObject published;
	/**
	 * Index in host.signals where the last step's batch begins; tests add an offset to it to pick
	 * one signal of that batch.
	 */
	private int mark;

	@Before
	public void setUp() throws Exception {
		channel = served.newFolder("far-shore-updates", "android", "stable").toPath();
		for (File file : new File(HostExample.HOST + "/releases/far-shore-updates/android/stable").listFiles()) {
			Files.copy(file.toPath(), channel.resolve(file.getName()));
		}
		published = new JSONObject(Files.readString(channel.resolve("latest.json")));
		ReleaseServer.serve(served.getRoot().toPath());
		host.installApp(1, HostExample.HOST + "/release-key.p12.der", true);
		host.start();
		plugin = (FarShoreUpdates) host.plugin;
	}

	/** The statuses signalled by these calls. */
	private List<String> step(String... calls) throws Exception {
		// mark is taken before the calls, so the returned list holds only the statuses, signal[0],
		// of this batch.
		mark = host.signals.size();
		for (String call : calls) {
			host.step(call);
		}
		plugin = (FarShoreUpdates) host.plugin;
		List<String> statuses = new ArrayList<>();
		for (Object[] signal : host.signals.subList(mark, host.signals.size())) {
			statuses.add((String) signal[0]);
		}
		return statuses;
	}

	private Object[] last() {
		// The newest signal's arguments, read by the tests as status, progress, version name,
		// size, release id and the unseen-notice flag.
		return host.signals.get(host.signals.size() - 1);
	}

	private interface Edit {
		void apply(JSONObject manifest) throws Exception;
	}

	private void publish(Edit edit) throws Exception {
		// Copying published rather than the file on disk undoes earlier edits, so publish(m -> {
		// }) restores the original manifest.
		JSONObject manifest = new JSONObject(published.toString());
		edit.apply(manifest);
		Files.writeString(channel.resolve("latest.json"), manifest.toString());
	}

	private static JSONObject release(JSONObject manifest) {
		// optJSONObject gives null when release is missing or JSON null, so edits made through it
		// need the release object to be present.
		return manifest.optJSONObject("release");
	}

	private SharedPreferences prefs() {
		// The plugin's preferences file, opened with mode 0, which is MODE_PRIVATE.
		return host.app.getSharedPreferences("far_shore_updates", 0);
	}

	private void downloadToReady() throws Exception {
		// Approves the release id of the last signal from a day-1 check, so the download starts
		// and must end ready.
		assertEquals("ready", lastOf(step("checkForUpdate 1", "startUpdateDownload last")));
	}

	private static String lastOf(List<String> statuses) {
		// Gives null for a batch with no signals, so an expected status then fails the equality.
		return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
	}

	@Test
	public void engineLoadsThePluginNamedInTheManifest() {
		// The host loaded the plugin named in the manifest; its single signal carries six values,
		// and instance holds the live plugin.
		assertEquals("FarShoreUpdates", plugin.getPluginName());
		SignalInfo signal = plugin.getPluginSignals().iterator().next();
		assertEquals("update_status_changed", signal.name);
		assertArrayEquals(new Class<?>[] {String.class, Integer.class, String.class, Integer.class, String.class,
				Boolean.class}, signal.paramTypes);
		assertSame(plugin, FarShoreUpdates.instance.get());
	}

	@Test
	public void explicitCheckFindsTheNewerRelease() throws Exception {
		assertEquals(List.of("checking", "available"), step("checkForUpdate 1"));
		Release release = plugin.availableRelease;
		// The size goes out as an int, and the unseen flag is true for a release not yet marked as
		// shown.
		assertArrayEquals(new Object[] {"available", 0, "2.0", (int) release.size, release.releaseId(), true}, last());
		assertEquals(published.getJSONObject("release").getString("sha256"), release.sha256);
	}

	@Test
	public void manifestAndCompatibilityRulesDecideTheCheck() throws Exception {
		// Each case edits a fresh copy of the shipped manifest. A wrong schema, package or
		// channel, a missing release, an unmet minSdk, no matching ABI, another certificate or a
		// missing hash gives error; a null release, or one no newer than installed version 1,
		// gives current.
		check("error", m -> m.put("schemaVersion", 2));
		check("error", m -> m.put("packageName", "com.dorlatra.flight.v0182"));
		check("error", m -> m.put("channel", "coinstall"));
		check("error", m -> m.remove("release"));
		check("current", m -> m.put("release", JSONObject.NULL));
		check("current", m -> release(m).put("versionCode", 1));
		check("error", m -> release(m).put("minSdk", 99));
		check("error", m -> release(m).put("abis", new JSONArray().put("mips")));
		check("error", m -> release(m).put("certificateSha256", "00"));
		check("error", m -> release(m).remove("sha256"));
		// The pad adds nine characters, ,"pad":"", plus its value, so these manifests come to
		// exactly 32768 and 32769 characters: from a 1000-character manifest the pad is 31759 x's
		// and the total 32768. The first passes, the second fails.
		check("available", m -> m.put("pad", "x".repeat(32768 - m.toString().length() - 9)));
		check("error", m -> m.put("pad", "x".repeat(32769 - m.toString().length() - 9)));
		// A missing manifest is an error, not current.
		Files.delete(channel.resolve("latest.json"));
		assertEquals(List.of("checking", "error"), step("checkForUpdate 1"));
	}

	private void check(String expected, Edit edit) throws Exception {
		publish(edit);
		assertEquals(List.of("checking", expected), step("checkForUpdate 1"));
	}

	@Test
	public void dailyCheckRunsOncePerGrowingTokenAndReplaysOnce() throws Exception {
		// A repeated day, or a lower one, signals nothing.
		assertEquals(List.of("checking", "available"), step("checkForDailyUpdate 5"));
		assertEquals(List.of(), step("checkForDailyUpdate 5", "checkForDailyUpdate 4"));
		// After a restart the same day replays the stored result once, as available without
		// checking, and then stays quiet.
		step("restart");
		assertEquals(List.of("available"), step("checkForDailyUpdate 5"));
		assertEquals(List.of(), step("checkForDailyUpdate 5"));
		Files.delete(channel.resolve("latest.json"));
		// A failed fetch still stores its day in checked_day.
		assertEquals(List.of("checking", "error"), step("checkForDailyUpdate 6"));
		assertEquals(6, prefs().getInt("checked_day", 0));
	}

	@Test
	public void noticeShownClearsTheUnseenFlagForItsDay() throws Exception {
		// Marking another id leaves the flag set; marking the signalled id clears it for that day
		// only, and a check on day 2 sets it again.
		step("checkForUpdate 1", "markUpdateNoticeShown other", "checkForUpdate 1");
		assertEquals(true, last()[5]);
		step("markUpdateNoticeShown last", "checkForUpdate 1");
		assertEquals(false, last()[5]);
		step("checkForUpdate 2");
		assertEquals(true, last()[5]);
	}

	@Test
	public void approvedDownloadIsVerifiedAndReady() throws Exception {
		step("checkForUpdate 1");
		// An id other than the signalled one is ignored and signals nothing.
		assertEquals(List.of(), step("startUpdateDownload other"));
		List<String> statuses = step("startUpdateDownload last");
		// Downloading can be signalled many times as progress grows, so repeats are folded; the
		// third signal from the end is the last downloading one and must show 100.
		assertEquals(List.of("downloading", "verifying", "ready"), statuses.stream().distinct().toList());
		assertEquals(100, host.signals.get(host.signals.size() - 3)[1]);
		// Approval is stored as the release id, and the ready file has exactly the declared size.
		assertEquals(plugin.availableRelease.releaseId(), prefs().getString("approved_release", null));
		assertEquals(plugin.availableRelease.size, plugin.pendingUpdate.file.length());
	}

	@Test
	public void downloadResumesRestartsAndRejectsBadTransfers() throws Exception {
		step("checkForUpdate 1");
		Release release = plugin.availableRelease;
		File apk = FarShoreUpdates.cachedApkFile(host.app, release);
		byte[] real = Files.readAllBytes(channel.resolve("flight-2.apk"));
		// A partial file resumes with a byte range, from its share of the size.
		Files.write(apk.toPath(), Arrays.copyOf(real, 4238));
		assertEquals("ready", lastOf(step("startUpdateDownload last")));
		// The second signal of the batch starts at the partial file's share in whole percent: for
		// a 10000-byte APK, 4238 bytes would give 42.
		assertEquals(4238 * 100 / real.length, host.signals.get(mark + 1)[1]);
		assertArrayEquals(real, Files.readAllBytes(apk.toPath()));
		// A file longer than the release is fetched again from its start.
		plugin.pendingUpdate = null;
		Files.write(apk.toPath(), Arrays.copyOf(real, real.length + 5));
		assertEquals("ready", lastOf(step("checkForUpdate 1")));
		assertArrayEquals(real, Files.readAllBytes(apk.toPath()));
		// A declared size that the server's range or length does not match fails.
		publish(m -> release(m).put("size", real.length + 10));
		// Each pass clears pendingUpdate so that the check downloads again, once resuming from
		// 1000 bytes and once from none.
		for (int partial : new int[] {1000, 0}) {
			plugin.pendingUpdate = null;
			Files.write(apk.toPath(), Arrays.copyOf(real, partial));
			assertEquals("download_error", lastOf(step("checkForUpdate 1")));
		}
		// A flipped byte or another version name fails verification and leaves no file.
		real[100] ^= 1;
		Files.write(channel.resolve("flight-2.apk"), real);
		// An empty edit republishes the original manifest and so drops the size change, leaving
		// the flipped byte as the only difference.
		publish(m -> { });
		assertEquals("download_error", lastOf(step("checkForUpdate 1")));
		// The failure signal reports progress 0, and the bad file is deleted.
		assertEquals(0, last()[1]);
		assertFalse(apk.exists());
		real[100] ^= 1;
		Files.write(channel.resolve("flight-2.apk"), real);
		// The APK is whole again and the release id leaves out the version name, so the approval
		// still applies and only the name disagrees with the file.
		publish(m -> release(m).put("versionName", "2.1"));
		assertEquals("download_error", lastOf(step("checkForUpdate 1")));
		assertFalse(apk.exists());
	}

	@Test
	public void anotherReleaseDropsTheDownloadAndApproval() throws Exception {
		downloadToReady();
		JSONObject json = new JSONObject(plugin.availableRelease.json);
		// A release with the same channel, version code and hash keeps both the download and the
		// approval.
		plugin.setAvailableRelease(new Release(json, "stable"));
		assertNotNull(plugin.pendingUpdate);
		assertTrue(plugin.approved);
		// put changes json in place; a new version code makes a new release id, which drops the
		// pending file, the approval in memory and in prefs, and stores the new release's text.
		Release other = new Release(json.put("versionCode", 3), "stable");
		plugin.setAvailableRelease(other);
		assertNull(plugin.pendingUpdate);
		assertFalse(plugin.approved);
		assertNull(prefs().getString("approved_release", null));
		assertEquals(other.json, prefs().getString("available_release", null));
	}

	@Test
	public void installAtMenuAsksPermissionOncePerApprovalThenCommits() throws Exception {
		// With installs not permitted, the first arrival at the menu opens the unknown-sources
		// settings for this package; the second signals permission again but opens nothing.
		shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
		downloadToReady();
		assertEquals(List.of("permission"), step("setAtMenu true"));
		Intent settings = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:com.dorlatra.flight", settings.getDataString());
		assertEquals(List.of("permission"), step("setAtMenu true"));
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		// Held while paused or away from the menu.
		shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
		// Being paused, or leaving the menu before the resume, holds the install back, so none of
		// these steps signals.
		assertEquals(List.of(), step("pause", "setAtMenu true", "setAtMenu false", "resume"));
		// After installing, ready, installing, the committed session leaves installPending set and
		// pendingSessionId back at -1.
		assertEquals(List.of("installing", "ready", "installing"), step("setAtMenu true"));
		assertTrue(plugin.installPending);
		assertEquals(-1, plugin.pendingSessionId);
		int committed = ShadowInstallerSession.committedId;
		assertTrue(committed >= 0);
		// A later resume at the menu neither signals nor commits another session.
		assertEquals(List.of(), step("resume", "setAtMenu true"));
		assertEquals(committed, ShadowInstallerSession.committedId);
	}

	@Test
	public void installerAnswersGiveConfirmationErrorOrCurrent() throws Exception {
		downloadToReady();
		// The installer's pending answer opens its confirmation screen.
		step("setAtMenu true", "pending");
		assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(host.activity).getNextStartedActivity().getAction());
		// A failure drops the approval, so being at the menu no longer starts an install.
		assertEquals(List.of("install_error"), step("failure"));
		assertFalse(plugin.approved);
		assertNull(prefs().getString("approved_release", null));
		assertEquals(List.of(), step("setAtMenu true"));
		// Approving again installs from the kept file; success clears the available release and
		// signals current.
		assertEquals(List.of("installing", "ready", "installing", "current"), step("startUpdateDownload last", "success"));
		assertNull(plugin.availableRelease);
	}

	@Test
	public void lifecycleHoldsResumesAndDestroys() throws Exception {
		downloadToReady();
		// A pending answer that arrives while paused is kept in confirmationIntent and started
		// only on resume.
		step("setAtMenu true", "pause", "pending");
		assertNotNull(plugin.confirmationIntent);
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		step("resume");
		assertNotNull(shadowOf(host.activity).getNextStartedActivity());
		// A session written while paused waits uncommitted, and destroy abandons it.
		step("restart", "checkForDailyUpdate 0");
		plugin.setAtMenu(true);
		step("pause");
		// The session stays open until destroy abandons it, shuts the worker down and clears
		// instance.
		int written = plugin.pendingSessionId;
		assertNotNull(host.app.getPackageManager().getPackageInstaller().getSessionInfo(written));
		step("destroy");
		assertNull(host.app.getPackageManager().getPackageInstaller().getSessionInfo(written));
		assertTrue(plugin.executor.isShutdown());
		assertNull(FarShoreUpdates.instance.get());
	}

	@Test
	public void restartRestoresReleaseApprovalOrClearsInstalled() throws Exception {
		downloadToReady();
		step("restart");
		// After a restart, day 0 restores the stored release and approval straight to ready.
		assertEquals("ready", lastOf(step("checkForDailyUpdate 0")));
		step("restart");
		// With version 2 installed the stored release is no longer newer, so the check signals
		// current, removes the release from prefs and empties the cache.
		host.installApp(2, HostExample.HOST + "/release-key.p12.der", true);
		assertEquals(List.of("current"), step("checkForDailyUpdate 0"));
		assertNull(prefs().getString("available_release", null));
		assertEquals(0, new File(host.app.getCacheDir(), "far-shore-updates").listFiles().length);
	}

	@Test
	public void pruneCacheDeletesOnlyOtherCachedApks() throws Exception {
		File directory = new File(host.app.getCacheDir(), "far-shore-updates");
		directory.mkdirs();
		// A 64-character lowercase hex hash. Of the files beside kept, only old, named with a
		// version and this lowercase hash, is deleted; the upper-case copy and notes.apk stay.
		String hash = "0123456789abcdef".repeat(4);
		File kept = new File(directory, "2-" + hash + ".apk");
		File[] others = {new File(directory, "2-" + hash.toUpperCase() + ".apk"), new File(directory, "notes.apk")};
		File old = new File(directory, "1-" + hash + ".apk");
		for (File file : new File[] {kept, old, others[0], others[1]}) {
			file.createNewFile();
		}
		FarShoreUpdates.pruneCache(host.app, kept);
		assertFalse(old.exists());
		assertTrue(kept.exists() && others[0].exists() && others[1].exists());
	}
}
