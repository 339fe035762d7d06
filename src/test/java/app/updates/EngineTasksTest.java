/*
 * Checks a set of task classes, each built from its targets and a selector number, by running it
 * and looking at what it reached. Most tasks are checked through Godot.received, the list of calls
 * the engine got; the rest are checked through the Android objects they changed, such as the
 * options menu, the soft keyboard, a view's parent or a fragment callback. Robolectric supplies
 * the application, the main looper and the system services. Other tests cover the deferred profile
 * write, the engine run check and the builders in the platform helpers.
 */
package app.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.activity.l_2;
import androidx.core.view.T_2;
import androidx.fragment.app.E_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.e_2;
import androidx.fragment.app.m_2;
import androidx.fragment.app.t0;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.godot.game.GodotApp;

import engine.bridge.DispatchTask;
import engine.bridge.EngineStateCheck;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.nativeapi.GodotNativeBridge;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.service.GodotService;
import org.godotengine.godot.variant.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import profiles.ProfileWriter;
import profiles.ResultDispatch;

@RunWith(RobolectricTestRunner.class)
public class EngineTasksTest {
	/**
	 * The Robolectric application, used to build views and reach system services such as the input
	 * method manager.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Compares only the newest entry of Godot.received, name first and then the arguments in
	 * order, so each task must leave its own call last; earlier entries from the same run are not
	 * checked.
	 */
	private static void assertReaches(Runnable task, Object... call) {
		task.run();
		assertArrayEquals(call, Godot.received.get(Godot.received.size() - 1));
	}

	@Test
	public void engineCallbacksReachTheEngine() {
		Godot godot = new Godot(null);
		GodotActivity activity = new GodotActivity();
		GodotHost host = new GodotHost() { };
		String[] permissions = {"android.permission.CAMERA"};
		int[] results = {0};
		GodotNativeBridge bridge = new GodotNativeBridge();
		Runnable action = () -> { };
		EditText input = new EditText(app);
		SignalInfo signal = new SignalInfo("done");
		Object[] args = {};
		View view = new View(app);
		T_2 shared = new T_2();
		Bundle state = new Bundle();
		Intent intent = new Intent();
		Callable callable = new Callable();
		GodotService service = new GodotService();
		// The int argument picks which engine call a task makes, and the recorded order can differ
		// from the constructor's: FlagTask(godot, true, 3) records true before godot, and the
		// two-argument FlagTask(false, godot) reaches the same Godot.r.
		assertReaches(new DeferredTask(godot, 3, host), "Godot.z", godot, host);
		assertReaches(new DeferredTask(permissions, 4, results), "Godot.p", permissions, results);
		assertReaches(new DeferredTask(godot, 5, "pads"), "Godot.s", godot, "pads");
		assertReaches(new FlagTask(bridge, true, 1), "GodotNativeBridge.d", bridge, true);
		assertReaches(new FlagTask(activity, true, 2), "GodotNativeBridge.b", activity, true);
		assertReaches(new FlagTask(godot, true, 3), "Godot.r", true, godot);
		assertReaches(new FlagTask(false, godot), "Godot.r", false, godot);
		assertReaches(new InstallTask(activity, "title", "text", action, 1), "Godot.g", activity, "title", "text", action);
		assertReaches(new InstallTask(activity, "title", "text", input, 2), "DialogUtils.a", activity, "title", "text", input);
		assertReaches(new MultiTask("Game", signal, args, 2), "GodotPlugin.a", "Game", signal, args);
		assertReaches(new MultiTask(godot, shared, view, 5), "Godot.o", godot, view, shared);
		assertReaches(new MultiTask(activity, state, intent, 6), "GodotActivity.h", activity, state, intent);
		assertReaches(new ResultTask(view, 7, godot, 1), "Godot.a", view, 7, godot);
		// DispatchTask takes its selector first and its target second, the reverse of the other
		// tasks.
		assertReaches(new DispatchTask(1, callable), "AndroidRuntimePlugin.b", callable);
		assertReaches(new DispatchTask(5, service), "GodotService.a", service);
	}

	@Test
	public void windowModesAreReappliedOnlyWithAnEngine() {
		GodotApp game = new GodotApp();
		int before = Godot.received.size();
		// With godot still null the task must record nothing, which the unchanged size of received
		// proves.
		new DispatchTask(0, game).run();
		assertEquals(before, Godot.received.size());
		game.godot = new Godot(game);
		// Only immersive mode is set, so edge-to-edge stays false; the three entries show each
		// current flag reapplied with override true, immersive mode first, then the system bar
		// appearance.
		game.godot.immersiveMode = true;
		new DispatchTask(0, game).run();
		assertArrayEquals(new Object[] {"enableImmersiveMode", game.godot, true, true}, Godot.received.get(before));
		assertArrayEquals(new Object[] {"enableEdgeToEdge", game.godot, false, true}, Godot.received.get(before + 1));
		assertArrayEquals(new Object[] {"setSystemBarsAppearance", game.godot}, Godot.received.get(before + 2));
	}

	@Test
	public void androidxStepsActOnTheirTargets() {
		AtomicInteger count = new AtomicInteger();
		// Selector 2 reaches E_2.invalidateMenu, which must invalidate the activity's options menu
		// exactly once.
		new DispatchTask(2, new E_2(new Activity() {
			@Override
			public void invalidateOptionsMenu() {
				count.incrementAndGet();
			}
		})).run();
		assertEquals(1, count.get());
		l_2 holder = new l_2();
		holder.b = count::incrementAndGet;
		// Two dispatches with selector 3 raise the count only from 1 to 2, so the holder's
		// Runnable b runs once, not once per dispatch.
		new DispatchTask(3, holder).run();
		new DispatchTask(3, holder).run();
		assertEquals(2, count.get());
		View field = new View(app);
		// Selector 4 must leave the soft keyboard shown for the view, as Robolectric's input
		// method manager reports it.
		new DispatchTask(4, field).run();
		assertTrue(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		FrameLayout container = new FrameLayout(app);
		container.addView(field);
		// After startViewTransition the removed view keeps its parent until the transition ends,
		// so a null parent after MultiTask selector 3 shows that the task ended it; ended holding
		// the record shows that the controller was handed it.
		container.startViewTransition(field);
		container.removeView(field);
		e_2 store = new e_2();
		store.c = new e_2.Effect();
		store.c.a = new e_2.Controller();
		new MultiTask(container, field, store, 3).run();
		assertNull(field.getParent());
		assertSame(store, store.c.a.ended);
		t0 in = new t0();
		t0 out = new t0();
		in.c = new Fragment() {
			@Override
			public Object getEnterTransitionCallback() {
				return count.addAndGet(10);
			}
		};
		out.c = new Fragment() {
			@Override
			public Object getEnterTransitionCallback() {
				return count.addAndGet(100);
			}
		};
		// The count enters this part at 2 and must reach 112: the 110 added equals one read of
		// each fragment's enter transition callback over the two runs, the first with o false and
		// the second with o true.
		m_2 operation = new m_2();
		new MultiTask(in, out, operation, 4).run();
		operation.o = true;
		new MultiTask(in, out, operation, 4).run();
		assertEquals(112, count.get());
	}

	@Test
	public void profileWriteIsDeferredOffTheMainThread() throws Exception {
		// The write must be posted to the main looper between 5000 and 5999 ms after the task
		// runs, measured on the Robolectric clock read before the task.
		long start = SystemClock.uptimeMillis();
		new DeferredTask(new ProfileInstallerInitializer(), 6, app).run();
		long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - start;
		assertTrue(delay >= 5000 && delay < 6000);
		// Idling past the delay starts the write, which must finish on another thread, so the loop
		// polls up to 100 times at 50 ms, at most five seconds, before reading the first record.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
		for (int wait = 0; ProfileWriter.writes.isEmpty() && wait < 100; ++wait) {
			Thread.sleep(50);
		}
		Object[] write = ProfileWriter.writes.get(0);
		// The record keeps the context, the direct executor and a false flag as they were given,
		// and the thread the write ran on, which must not be the main thread.
		assertSame(app, write[0]);
		assertSame(ProfileWriter.directExecutor, write[2]);
		assertEquals(false, write[3]);
		assertFalse(write[4] == Looper.getMainLooper().getThread());
		Object[] result = new Object[2];
		// ResultTask with selector 2 must pass its code and data, 3 and "written", unchanged to
		// the dispatch callback.
		new ResultTask(new ResultDispatch((code, data) -> {
			result[0] = code;
			result[1] = data;
		}), 3, "written", 2).run();
		assertArrayEquals(new Object[] {3, "written"}, result);
	}

	@Test
	public void engineIsStoppedUnlessStarted() {
		Godot godot = new Godot(null);
		assertTrue(new EngineStateCheck(godot).isStopped());
		// The engine starts as STOPPED, so isStopped holds until runStatus becomes STARTED.
		godot.runStatus = Godot.RunStatus.STARTED;
		assertFalse(new EngineStateCheck(godot).isStopped());
	}

	@Test
	public void platformHelpersBuildWhatTheyName() {
		PictureInPictureParams.Builder builder = PlatformHelpers.newPipParamsBuilder();
		// disableSeamlessResize returns the builder it was given, so applyAutoEnter acts on that
		// same builder before build.
		PlatformSetters.applyAutoEnter(PlatformSetters.disableSeamlessResize(builder), true);
		PictureInPictureParams params = builder.build();
		assertFalse(params.isSeamlessResizeEnabled());
		assertTrue(params.isAutoEnterEnabled());
		// createAmplitudeVibration takes amplitude and then duration, the reverse of
		// createOneShot, so (128, 40) must equal a 40 ms one-shot at amplitude 128;
		// createVibration(40) uses the default amplitude.
		assertEquals(VibrationEffect.createOneShot(40, 128), PlatformHelpers.createAmplitudeVibration(128, 40));
		assertEquals(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE), PlatformHelpers.createVibration(40));
		// A null result from filter means the input is accepted unchanged, so the German listener
		// must take the minus sign and the comma decimal separator in "-1,5".
		assertNull(PlatformHelpers.createNumericKeyListener(Locale.GERMANY).filter("-1,5", 0, 4, new SpannableStringBuilder(), 0, 0));
		PackageInstaller.SessionParams session = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		// requireNoUserAction must set the session's requireUserAction to
		// USER_ACTION_NOT_REQUIRED.
		PlatformSetters.requireNoUserAction(session);
		assertEquals(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED, session.requireUserAction);
	}
}
