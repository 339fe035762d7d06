/* Stand-in for the Godot engine's Callable variant. */
package org.godotengine.godot.variant;

public class Callable {
}
