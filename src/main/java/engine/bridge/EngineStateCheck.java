/*
 * Reports the wrapped engine as stopped whenever its run status is anything other than STARTED.
 */
package engine.bridge;

import checks.RunCheck;

import org.godotengine.godot.Godot;

public final class EngineStateCheck implements RunCheck {
	public final Godot engine;

	public EngineStateCheck(Godot engine) {
		this.engine = engine;
	}

	@Override
	public boolean isStopped() {
		return engine.getRunStatus() != Godot.RunStatus.STARTED;
	}
}
