/*
 * Stand-in for the profile installer's writer: installing the app's ART profile can't be done on
 * this host, so writeProfile keeps what it was given in writes, with the thread it ran on.
 */
package profiles;

import android.content.Context;

import androidx.activity.G_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProfileWriter {
	public static final G_2 directExecutor = new G_2();
	public static final List<Object[]> writes = new CopyOnWriteArrayList<>();

	public static void writeProfile(Context context, WriteCallback callback, G_2 executor, boolean force) {
		writes.add(new Object[] {context, callback, executor, force, Thread.currentThread()});
	}
}
