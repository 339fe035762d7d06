/* Stand-in for the Godot engine's activity; h keeps what it was given in Godot.received. */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GodotActivity extends Activity {
	public static void h(GodotActivity activity, Bundle savedInstanceState, Intent intent) {
		Godot.record("GodotActivity.h", activity, savedInstanceState, intent);
	}
}
