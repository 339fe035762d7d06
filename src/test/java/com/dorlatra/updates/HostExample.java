/*
 * The start: plays the Godot host for FarShoreUpdates under Robolectric, against the release
 * server of stubs/ (see the README). As the engine does, it loads the plugin named in the app's
 * manifest meta-data on a GodotApp activity, reads its name and signals and prints every signal it
 * emits. It plays the device (the installed app's version code and signer, whether installs may be
 * requested) and the game: each call of -Dcalls is a plugin method called by name (its argument
 * "last" is the release id of the last signal) or a host event: resume, pause, destroy, restart,
 * and the installer's answers success, failure and pending. The tests drive the plugin through it.
 */
package com.dorlatra.updates;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.godot.game.GodotApp;

import host.ReleaseServer;
import host.ShadowInstallerSession;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
	public static final String HOST = System.getProperty("host.dir");

	public final Context app = RuntimeEnvironment.getApplication();
	public GodotApp activity;
	public GodotPlugin plugin;
	/** The arguments of every signal the plugin emitted, in order. */
	public final List<Object[]> signals = new ArrayList<>();
	private int seen = Godot.received.size();

	@Test
	public void run() throws Exception {
		ReleaseServer.serve(Paths.get(System.getProperty("releases", HOST + "/releases")));
		installApp(Long.getLong("installed", 1), System.getProperty("cert", HOST + "/release-key.p12.der"),
				Boolean.parseBoolean(System.getProperty("installs", "true")));
		start();
		print("plugin " + plugin.getPluginName());
		for (SignalInfo signal : plugin.getPluginSignals()) {
			print("signal " + signal.name + " " + Arrays.toString(signal.paramTypes));
		}
		for (String call : System.getProperty("calls", "").split(",")) {
			print("> " + call.trim());
			step(call.trim());
		}
	}

	public void installApp(long versionCode, String certificate, boolean installsAllowed) throws Exception {
		PackageManager packageManager = app.getPackageManager();
		PackageInfo info = packageManager.getPackageInfo(app.getPackageName(), 0);
		info.setLongVersionCode(versionCode);
		info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
		shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(Files.readAllBytes(Paths.get(certificate)))});
		shadowOf(packageManager).installPackage(info);
		shadowOf(packageManager).setCanRequestPackageInstalls(installsAllowed);
	}

	/** A new activity with its engine and the plugin from the manifest, resumed, as at start-up. */
	public void start() throws Exception {
		activity = Robolectric.buildActivity(GodotApp.class).setup().get();
		activity.godot = new Godot(activity);
		ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
		for (String key : info.metaData.keySet()) {
			if (key.startsWith("org.godotengine.plugin.v2.")) {
				plugin = (GodotPlugin) Class.forName(info.metaData.getString(key))
						.getConstructor(Godot.class).newInstance(activity.godot);
			}
		}
		plugin.onMainResume();
	}

	public void step(String call) throws Exception {
		String[] words = call.split(" ");
		switch (words[0]) {
			case "resume" -> plugin.onMainResume();
			case "pause" -> plugin.onMainPause();
			case "destroy" -> plugin.onMainDestroy();
			case "restart" -> {
				worker().shutdownNow();
				start();
			}
			case "success" -> ShadowInstallerSession.answer(PackageInstaller.STATUS_SUCCESS, null, null);
			case "failure" -> ShadowInstallerSession.answer(PackageInstaller.STATUS_FAILURE, "failed", null);
			case "pending" -> ShadowInstallerSession.answer(PackageInstaller.STATUS_PENDING_USER_ACTION, null,
					new Intent("android.content.pm.action.CONFIRM_INSTALL"));
			default -> call(words[0], words.length > 1 && words[1].equals("last") ? lastReleaseId() : words[words.length - 1]);
		}
		settle();
	}

	private void call(String name, String argument) throws Exception {
		for (Method method : plugin.getClass().getMethods()) {
			if (method.getName().equals(name) && method.isAnnotationPresent(UsedByGodot.class)) {
				Class<?> type = method.getParameterTypes()[0];
				method.invoke(plugin, type == int.class ? Integer.valueOf(argument)
						: type == boolean.class ? Boolean.valueOf(argument) : argument);
				return;
			}
		}
		throw new IllegalArgumentException("No such call: " + name);
	}

	/** Only the start prints; the tests run quietly. */
	private static void print(String line) {
		if (System.getProperty("calls") != null) {
			System.out.println(line);
		}
	}

	public String lastReleaseId() {
		return (String) signals.get(signals.size() - 1)[4];
	}

	private ExecutorService worker() {
		return ((FarShoreUpdates) plugin).executor;
	}

	/** Runs the main looper and the plugin's worker until neither has anything left. */
	public void settle() throws Exception {
		while (true) {
			if (!worker().isShutdown()) {
				worker().submit(() -> { }).get();
			}
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				break;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (; seen < Godot.received.size(); ++seen) {
			Object[] call = Godot.received.get(seen);
			if (call[0].equals("GodotPlugin.a")) {
				signals.add((Object[]) call[3]);
				print(((SignalInfo) call[2]).name + " " + Arrays.toString((Object[]) call[3]));
			}
		}
	}
}
