/* Stand-in for the game's Godot activity: godot is its engine, null before the engine starts. */
package com.godot.game;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;

public class GodotApp extends GodotActivity {
	public Godot godot;

	public Godot getGodot() {
		return godot;
	}
}
