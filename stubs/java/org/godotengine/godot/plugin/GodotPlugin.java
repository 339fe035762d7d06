/*
 * Stand-in for the Godot engine's plugin base class. Like the engine, emitSignal passes on only a
 * signal that getPluginSignals() registered, with that many arguments of those types, and drops
 * any other with a warning; a passes it to the game, which here means keeping it in
 * Godot.received.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
	private final Godot godot;

	public GodotPlugin(Godot godot) {
		this.godot = godot;
	}

	public Activity getActivity() {
		return godot.getActivity();
	}

	public abstract String getPluginName();

	public Set<SignalInfo> getPluginSignals() {
		return Collections.emptySet();
	}

	public void onMainResume() {
	}

	public void onMainPause() {
	}

	public void onMainDestroy() {
	}

	protected void emitSignal(String name, Object... args) {
		for (SignalInfo info : getPluginSignals()) {
			if (info.name.equals(name) && info.paramTypes.length == args.length) {
				for (int i = 0; i < args.length; ++i) {
					if (!info.paramTypes[i].isInstance(args[i])) {
						Log.w("godot", "Signal " + name + " argument " + i + " has the wrong type");
						return;
					}
				}
				a(getPluginName(), info, args);
				return;
			}
		}
		Log.w("godot", "Signal " + name + " is not registered with these arguments");
	}

	public static void a(String pluginName, SignalInfo info, Object[] args) {
		Godot.record("GodotPlugin.a", pluginName, info, args);
	}
}
