/* Stand-in for the Godot engine's native bridge; its statics keep what they were given in Godot.received. */
package org.godotengine.godot.nativeapi;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;

public class GodotNativeBridge {
	public static void d(GodotNativeBridge bridge, boolean flag) {
		Godot.record("GodotNativeBridge.d", bridge, flag);
	}

	public static void b(GodotActivity activity, boolean flag) {
		Godot.record("GodotNativeBridge.b", activity, flag);
	}
}
