/* Stand-in for the Godot engine's service; a keeps what it was given in Godot.received. */
package org.godotengine.godot.service;

import org.godotengine.godot.Godot;

public class GodotService {
	public static void a(GodotService service) {
		Godot.record("GodotService.a", service);
	}
}
