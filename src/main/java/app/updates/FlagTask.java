/*
 * Applies one boolean to a target on the UI thread, chosen by kind; the two-argument constructor
 * always builds kind 3 for an engine target.
 */
package app.updates;

import com.dorlatra.updates.FarShoreUpdates;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.nativeapi.GodotNativeBridge;

public final class FlagTask implements Runnable {
	public final int kind;
	public final Object target;
	public final boolean flag;

	public FlagTask(Object target, boolean flag, int kind) {
		this.kind = kind;
		this.target = target;
		this.flag = flag;
	}

	public FlagTask(boolean flag, Godot target) {
		kind = 3;
		this.flag = flag;
		this.target = target;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				FarShoreUpdates instance = (FarShoreUpdates) target;
				// The ready flag is set before advanceInstall so the next install step sees the
				// new value.
				instance.ready = flag;
				instance.advanceInstall();
				break;
			case 1:
				GodotNativeBridge.d((GodotNativeBridge) target, flag);
				break;
			case 2:
				GodotNativeBridge.b((GodotActivity) target, flag);
				break;
			// Any kind other than 0 to 2 passes the flag to the engine.
			default:
				Godot.r(flag, (Godot) target);
				break;
		}
	}
}
