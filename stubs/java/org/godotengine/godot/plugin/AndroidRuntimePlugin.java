/* Stand-in for the Godot engine's runtime plugin; b keeps what it was given in Godot.received. */
package org.godotengine.godot.plugin;

import org.godotengine.godot.Godot;
import org.godotengine.godot.variant.Callable;

public class AndroidRuntimePlugin {
	public static void b(Callable callable) {
		Godot.record("AndroidRuntimePlugin.b", callable);
	}
}
