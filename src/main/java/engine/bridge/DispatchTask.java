/*
 * Runs one deferred UI or engine action, chosen by an integer kind, with a single payload cast to
 * the type that kind expects. A payload of the wrong type fails with ClassCastException only when
 * run, not when the task is built.
 */
package engine.bridge;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.l_2;
import androidx.fragment.app.E_2;

import com.godot.game.GodotApp;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.AndroidRuntimePlugin;
import org.godotengine.godot.service.GodotService;
import org.godotengine.godot.variant.Callable;

public final class DispatchTask implements Runnable {
	public final int kind;
	public final Object payload;

	public DispatchTask(int kind, Object payload) {
		this.kind = kind;
		this.payload = payload;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				GodotApp app = (GodotApp) payload;
				Godot instance = app.getGodot();
				if (instance != null) {
					// Re-applies the current immersive and edge-to-edge states, with true forcing
					// them to be applied again; nothing happens while the app has no engine.
					instance.enableImmersiveMode(instance.isInImmersiveMode(), true);
					instance.enableEdgeToEdge(instance.isInEdgeToEdgeMode(), true);
					instance.setSystemBarsAppearance();
				}
				break;
			case 1:
				Callable callable = (Callable) payload;
				AndroidRuntimePlugin.b(callable);
				break;
			case 2:
				E_2 host = (E_2) payload;
				host.invalidateMenu();
				break;
			case 3:
				l_2 holder = (l_2) payload;
				// The stored runnable runs at most once, because it is cleared after running, so
				// dispatching the same holder again does nothing.
				if (holder.b != null) {
					holder.b.run();
					holder.b = null;
				}
				break;
			case 4:
				View view = (View) payload;
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, 0);
				break;
			// Every kind outside 0 to 4 lands here, so its payload must be a GodotService.
			default:
				GodotService service = (GodotService) payload;
				GodotService.a(service);
				break;
		}
	}
}
