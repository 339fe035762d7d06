/*
 * Delivers a code with an attached object on the UI thread: a status string and progress to the
 * updater, a view event to the engine, or a serializable result to a dispatcher's callback.
 */
package app.updates;

import android.view.View;

import com.dorlatra.updates.FarShoreUpdates;

import java.io.Serializable;

import org.godotengine.godot.Godot;

import profiles.ResultDispatch;

public final class ResultTask implements Runnable {
	public final int kind;
	public final Object target;
	public final Object data;
	public final int code;

	public ResultTask(Object target, int code, Object data, int kind) {
		this.kind = kind;
		this.target = target;
		this.code = code;
		this.data = data;
	}

	/**
	 * Shorthand for kind 0, used to emit an updater stage such as verifying with its progress
	 * value.
	 */
	public ResultTask(FarShoreUpdates target, String data, int code) {
		kind = 0;
		this.target = target;
		this.data = data;
		this.code = code;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				((FarShoreUpdates) target).emitStatus(code, (String) data);
				break;
			case 1:
				Godot.a((View) target, code, (Godot) data);
				break;
			default:
				ResultDispatch callbackContext = (ResultDispatch) target;
				Serializable payload = (Serializable) data;
				// Any kind other than 0 and 1 takes this path, so the target must be a
				// ResultDispatch.
				callbackContext.callback.onResult(code, payload);
				break;
		}
	}
}
