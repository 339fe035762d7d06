/*
 * Stand-in for the Godot engine, which can't run here: it holds the activity it was started on,
 * its run status and its immersive and edge-to-edge flags, and keeps in received every call that
 * reaches the engine (its statics, the engine statics of the other stand-ins and the signals that
 * plugins deliver), so that a caller can see what arrived. It does nothing else.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.view.View;

import androidx.core.view.T_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Godot {
	public enum RunStatus { STOPPED, STARTED }

	/** Each call that reached the engine: its name, then what it was given. */
	public static final List<Object[]> received = new CopyOnWriteArrayList<>();

	public final Activity activity;
	public RunStatus runStatus = RunStatus.STOPPED;
	public boolean immersiveMode;
	public boolean edgeToEdge;

	public Godot(Activity activity) {
		this.activity = activity;
	}

	public static void record(Object... call) {
		received.add(call);
	}

	public Activity getActivity() {
		return activity;
	}

	public RunStatus getRunStatus() {
		return runStatus;
	}

	public void enableImmersiveMode(boolean enabled, boolean override) {
		immersiveMode = enabled;
		record("enableImmersiveMode", this, enabled, override);
	}

	public boolean isInImmersiveMode() {
		return immersiveMode;
	}

	public void enableEdgeToEdge(boolean enabled, boolean override) {
		edgeToEdge = enabled;
		record("enableEdgeToEdge", this, enabled, override);
	}

	public boolean isInEdgeToEdgeMode() {
		return edgeToEdge;
	}

	public void setSystemBarsAppearance() {
		record("setSystemBarsAppearance", this);
	}

	public static void z(Godot godot, GodotHost host) {
		record("Godot.z", godot, host);
	}

	public static void p(String[] permissions, int[] results) {
		record("Godot.p", permissions, results);
	}

	public static void s(Godot godot, String inputDevices) {
		record("Godot.s", godot, inputDevices);
	}

	public static void r(boolean flag, Godot godot) {
		record("Godot.r", flag, godot);
	}

	public static void a(View view, int code, Godot godot) {
		record("Godot.a", view, code, godot);
	}

	public static void o(Godot godot, View view, T_2 sharedElements) {
		record("Godot.o", godot, view, sharedElements);
	}

	public static void g(Activity activity, String title, String message, Runnable action) {
		record("Godot.g", activity, title, message, action);
	}
}
