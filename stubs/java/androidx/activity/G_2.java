/* Stand-in for AndroidX's direct executor: runs each command at once on the caller's thread. */
package androidx.activity;

import java.util.concurrent.Executor;

public final class G_2 implements Executor {
	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
