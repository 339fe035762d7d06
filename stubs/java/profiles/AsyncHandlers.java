/* Stand-in for the profile installer's handler helper: an asynchronous handler on a looper. */
package profiles;

import android.os.Handler;
import android.os.Looper;

public final class AsyncHandlers {
	public static Handler createAsync(Looper looper) {
		return Handler.createAsync(looper);
	}
}
