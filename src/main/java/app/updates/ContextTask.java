/*
 * Runs context-bound work by kind: pruning the updater cache, or handing a profile write to a
 * single-thread executor that then performs it as kind 2.
 */
package app.updates;

import android.content.Context;

import androidx.activity.G_2;

import com.dorlatra.updates.FarShoreUpdates;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import profiles.ProfileWriter;
import profiles.WriteCallback;

public final class ContextTask implements Runnable {
	public final int kind;
	public final Context context;

	public ContextTask(Context context, int kind) {
		this.kind = kind;
		this.context = context;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				FarShoreUpdates.pruneCache(context, null);
				break;
			case 1:
				// Core size 0, maximum 1 and an unbounded queue give at most one thread, and the 0
				// ms keep-alive lets it end once idle; the write thus runs off the caller's
				// thread.
				ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
				executor.execute(new ContextTask(context, 2));
				break;
			default:
				WriteCallback callback = new WriteCallback();
				G_2 directExecutor = ProfileWriter.directExecutor;
				// The write reports through a fresh callback on the direct executor, with false as
				// the last argument.
				ProfileWriter.writeProfile(context, callback, directExecutor, false);
				break;
		}
	}
}
