/* Stand-in for the Godot engine's dialog helpers; Companion.a keeps what it was given in Godot.received. */
package org.godotengine.godot.utils;

import android.app.Activity;
import android.widget.EditText;

import org.godotengine.godot.Godot;

public final class DialogUtils {
	public static final Companion Companion = new Companion();

	public static final class Companion {
		public void a(Activity activity, String title, String message, EditText input) {
			Godot.record("DialogUtils.a", activity, title, message, input);
		}
	}
}
