/* Stand-in for the Godot engine's signal description: a name and the types of its arguments. */
package org.godotengine.godot.plugin;

public final class SignalInfo {
	public final String name;
	public final Class<?>[] paramTypes;

	public SignalInfo(String name, Class<?>... paramTypes) {
		this.name = name;
		this.paramTypes = paramTypes;
	}
}
