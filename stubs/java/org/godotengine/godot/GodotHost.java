/* Stand-in for the Godot engine's host interface. */
package org.godotengine.godot;

public interface GodotHost {
}
